/*
 * Blocks the forecast report query when the yrpg_q_period filter is empty;
 * JyykForecastRptDataPlugin reads that period in both query and getColumns.
 */
package yrpg.slm.exp.plugin.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class JyykForecastRptFormPlugin extends AbstractReportFormPlugin implements Plugin {


    /**
     * 查询前
     *
     * @param queryParam
     * @return
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_q_period");     //期间

        // With no period, the method shows the message and returns false; otherwise the base class
        // check decides.
        if (period == null) {
            getView().showMessage(ResManager.loadKDString("请完善查询条件", "xxx", "pmpd_estwkreport"), "期间不能为空。", MessageTypes.Default);
            return false;
        }
        return super.verifyQuery(queryParam);
    }
}
