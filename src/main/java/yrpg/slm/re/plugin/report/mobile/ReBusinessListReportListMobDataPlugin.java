/*
 * Drives a mobile search form. The report panel is hidden after new data is created. A click on
 * the search button reads four multi-select filters from the model, shows the panel, and hands
 * those selections to a MyMobTablePackageDataHandler that fills the mobile table.
 */
package yrpg.slm.re.plugin.report.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;

public class ReBusinessListReportListMobDataPlugin extends AbstractMobBillPlugIn implements IBeforeCreateMobTableColumnsListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click below is never called for the search button.
        this.addClickListeners("yrpg_search_button");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if ("yrpg_search_button".equals(source.getKey())) {
            // Each value is cast to a collection, so these fields must hold multi-select base
            // data; their selections are captured at the moment of the click.
            DynamicObjectCollection yrpg_createorg = (DynamicObjectCollection) this.getModel().getValue("yrpg_createorg");
            DynamicObjectCollection yrpg_branchoffic = (DynamicObjectCollection) this.getModel().getValue("yrpg_branchoffic");
            DynamicObjectCollection yrpg_terminal = (DynamicObjectCollection) this.getModel().getValue("yrpg_terminal");
            DynamicObjectCollection yrpg_mainproductnew = (DynamicObjectCollection) this.getModel().getValue("yrpg_mainproductnew");
            this.trueVisible();
            this.setBodyRpt(yrpg_createorg, yrpg_branchoffic, yrpg_terminal, yrpg_mainproductnew);
        }
    }

    public void setBodyRpt(DynamicObjectCollection yrpg_createorg, DynamicObjectCollection yrpg_branchoffic, DynamicObjectCollection yrpg_terminal, DynamicObjectCollection yrpg_mainproductnew) {
        MobTable mobTable = this.getControl("yrpg_mobtableap");
        // The listener supplies a new handler carrying these selections whenever the table
        // packages its data, and updateView then refreshes the table so it loads rows through that
        // handler.
        mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> {
            mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler(yrpg_createorg, yrpg_branchoffic, yrpg_terminal, yrpg_mainproductnew));
        });
        this.getView().updateView("yrpg_mobtableap");
    }

    private void falseVisible() {
        this.getView().setVisible(false, "yrpg_flexpanelap2");
    }

    private void trueVisible() {
        this.getView().setVisible(true, "yrpg_flexpanelap2");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The panel stays hidden until the first search makes it visible.
        this.falseVisible();
    }
}
