/*
 * Rejects the report query with a message when the yrpg_period_q filter is empty, using the same
 * message text as the forecast report's form plugin.
 */
package yrpg.slm.exp.plugin.rpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class RepMonthReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period_q");
        // Only a query with a set period reaches super.verifyQuery, which then makes the final
        // decision.
        if (period == null) {
            this.getView().showMessage(ResManager.loadKDString("请完善查询条件", "xxx", "pmpd_estwkreport"), "期间不能为空。", MessageTypes.Default);
            return false;
        } else {
            return super.verifyQuery(queryParam);
        }
    }
}
