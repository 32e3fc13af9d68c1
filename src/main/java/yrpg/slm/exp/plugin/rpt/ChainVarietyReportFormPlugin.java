/*
 * Guards the chain variety report's filter panel. A query is refused until a period is chosen, and
 * the key product picker only lists entries of that period. registerListener hooks this plugin
 * onto the key product control, which is how beforeF7Select gets called for it.
 */
package yrpg.slm.exp.plugin.rpt;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class ChainVarietyReportFormPlugin extends AbstractReportFormPlugin implements Plugin, BeforeF7SelectListener {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        DynamicObject period = filter.getDynamicObject("yrpg_period_q");
        // A missing period stops the query with a prompt and returns false before the parent check
        // runs.
        if (period == null) {
            this.getView().showMessage(ResManager.loadKDString("请完善查询条件", "xxx", "pmpd_estwkreport"), "期间不能为空。", MessageTypes.Default);
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Overridden with an empty body, so the column list passed in is left unchanged.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    @Override
    public void registerListener(EventObject event) {
        BasedataEdit product = this.getView().getControl("yrpg_key_product_q");
        product.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period_q");
        // 重点品种按期间过滤
        if ("yrpg_key_product_q".equals(name)) {
            if(period==null){
                this.getView().showMessage(ResManager.loadKDString("请完善查询条件", "xxx", "pmpd_estwkreport"), "期间不能为空。", MessageTypes.Default);
                beforeF7SelectEvent.setCancel(true);
            }else{
                //期间id
                QFilter qFilter = new QFilter("yrpg_period.id", "=", period.getLong("id"));
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // Sets the picker's list filter so that only key products whose yrpg_period id
                // equals the chosen period's id are offered.
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }
    }
}
