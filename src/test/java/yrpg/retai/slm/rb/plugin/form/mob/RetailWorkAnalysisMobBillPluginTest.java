package yrpg.retai.slm.rb.plugin.form.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;

class RetailWorkAnalysisMobBillPluginTest {

    @Test
    void openingFillsAllThreeTables() {
        // the plug-in reads today's period once, when its class loads: the data comes first
        Store.clear();
        Store.load("examples/data/forms.json");
        FormView view = FormHost.open("yrpg_retailworkanalysis_mob", null);
        List<MobTableRowData> rows = ((MobTable) view.getControl("yrpg_mobtableap")).getRows();
        assertEquals(3, rows.size());
        assertEquals("[0] yrpg_name=华东底商 yrpg_avgmonthtarget=10 yrpg_by_cx_complete=8 yrpg_by_cx_rate=0.8%"
                + " yrpg_lj_cx_rate=0.15%", rows.get(0).toString());
        // an org without targets or sales keeps its row
        assertEquals("[2] yrpg_name=西北底商 yrpg_avgmonthtarget=null yrpg_by_cx_complete=null yrpg_by_cx_rate=0%"
                + " yrpg_lj_cx_rate=0%", rows.get(2).toString());
        assertEquals("[0] yrpg_name1=华东底商 yrpg_last_year_lqxse=40 yrpg_by_lq_cx_complete=3 yrpg_by_cx_lq_rate=15%"
                + " yrpg_lj_cx_lq_rate=2.5%", ((MobTable) view.getControl("yrpg_mobtableap1")).getRows().get(0).toString());
        // the third table is not refreshed by the plug-in: it fills when the form is shown
        assertEquals("[0] yrpg_name2=华东底商 yrpg_last_year_noxse=6 yrpg_by_no_complete=5 yrpg_by_no_increaserate=-85%"
                + " yrpg_lj_no_increaserate=-97.5%", ((MobTable) view.getControl("yrpg_mobtableap2")).getRows().get(0).toString());
    }
}
