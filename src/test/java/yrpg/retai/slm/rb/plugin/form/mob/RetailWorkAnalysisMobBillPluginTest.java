package yrpg.retai.slm.rb.plugin.form.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RetailWorkAnalysisMobBillPluginTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.load("examples/data/forms.json");
    }

    @Test
    void openingFillsAllThreeTables() {
        // the rates are percentages, as on the desktop form: 8 of target 10, 18 of 120 to date;
        // mileage 3 and 13 to date against last year's 40; non-mileage 5 against last year's 60
        FormView view = FormHost.open("yrpg_retailworkanalysis_mob", null);
        List<MobTableRowData> rows = ((MobTable) view.getControl("yrpg_mobtableap")).getRows();
        assertEquals(3, rows.size());
        assertEquals("[0] yrpg_name=华东底商 yrpg_avgmonthtarget=10 yrpg_by_cx_complete=8 yrpg_by_cx_rate=80%"
                + " yrpg_lj_cx_rate=15%", rows.get(0).toString());
        // an org without targets or sales keeps its row
        assertEquals("[2] yrpg_name=西北底商 yrpg_avgmonthtarget=null yrpg_by_cx_complete=null yrpg_by_cx_rate=0%"
                + " yrpg_lj_cx_rate=0%", rows.get(2).toString());
        assertEquals("[0] yrpg_name1=华东底商 yrpg_last_year_lqxse=40 yrpg_by_lq_cx_complete=3 yrpg_by_cx_lq_rate=7.5%"
                + " yrpg_lj_cx_lq_rate=2.71%", ((MobTable) view.getControl("yrpg_mobtableap1")).getRows().get(0).toString());
        // the third table is not refreshed by the plug-in: it fills when the form is shown
        assertEquals("[0] yrpg_name2=华东底商 yrpg_last_year_noxse=60 yrpg_by_no_complete=5 yrpg_by_no_increaserate=-91.67%"
                + " yrpg_lj_no_increaserate=-99.31%", ((MobTable) view.getControl("yrpg_mobtableap2")).getRows().get(0).toString());
    }

    @Test
    void amountsKeepTheirDecimals() {
        DynamicObject sale = BusinessDataServiceHelper.loadSingle(2L, EntityMetadataCache.getDataEntityType("yrpg_re_rebusinesslis_rb"));
        sale.set("yrpg_examineamount", 54500); // 5.45 instead of 5 (ten thousands)
        SaveServiceHelper.save(new DynamicObject[]{sale});
        FormView view = FormHost.open("yrpg_retailworkanalysis_mob", null);
        assertEquals("[0] yrpg_name=华东底商 yrpg_avgmonthtarget=10 yrpg_by_cx_complete=8.45 yrpg_by_cx_rate=84.5%"
                + " yrpg_lj_cx_rate=15.38%", ((MobTable) view.getControl("yrpg_mobtableap")).getRows().get(0).toString());
    }

    @Test
    void eachOpeningReadsTheCurrentPeriodAgain() {
        FormHost.open("yrpg_retailworkanalysis_mob", null);
        DynamicObject period = BusinessDataServiceHelper.loadSingle(202612L, EntityMetadataCache.getDataEntityType("bd_period"));
        period.set("periodnumber", 1);
        SaveServiceHelper.save(new DynamicObject[]{period});
        // now month 1: the year to date is this month's 8 of month 1's target 10
        FormView view = FormHost.open("yrpg_retailworkanalysis_mob", null);
        assertEquals("[0] yrpg_name=华东底商 yrpg_avgmonthtarget=10 yrpg_by_cx_complete=8 yrpg_by_cx_rate=80%"
                + " yrpg_lj_cx_rate=80%", ((MobTable) view.getControl("yrpg_mobtableap")).getRows().get(0).toString());
    }
}
