/*
 * Stops the report query with a prompt when the period filter is empty, and otherwise defers to
 * the base check.
 */
package yrpg.slm.exp.plugin.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class InventorySummaryRptFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam){

        FilterInfo filter=queryParam.getFilter();

        //校验期间参数是否填入有值
        DynamicObject period = filter.getDynamicObject("yrpg_q_period");
        // Returning false keeps query in the data plugin from running; that method reads
        // periodyear and periodnumber from this period without a null check.
        if (period == null) {
            this.getView().showMessage(ResManager.loadKDString("请完善查询条件", "xxx", "pmpd_estwkreport"), "期间不能为空。", MessageTypes.Default);
            return false;
        }
        return super.verifyQuery(queryParam);
    }

}
