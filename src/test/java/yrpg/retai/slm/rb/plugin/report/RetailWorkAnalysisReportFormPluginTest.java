/*
 * Opens the desktop retail work analysis form on the example store and checks its entry rows, each
 * flattened by rows() into one pipe-joined string in FIELDS order. The store is cleared and
 * reloaded before every test, so the period that monthOneCountsTheCurrentPeriodAlone renumbers
 * does not leak into the other tests. The tests cover a full org row, orgs without targets or
 * sales, and a current period saved as month 1.
 */
package yrpg.retai.slm.rb.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormHost;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RetailWorkAnalysisReportFormPluginTest {
    /**
     * The order here fixes the column order of every flattened row, so each expected string in the
     * tests depends on it.
     */
    private static final String[] FIELDS = {"yrpg_name", "yrpg_avgmonthtarget", "yrpg_by_cx_complete", "yrpg_by_cx_rate",
            "yrpg_lj_cx_rate", "yrpg_last_year_lqxse", "yrpg_by_lq_cx_complete", "yrpg_by_cx_lq_rate", "yrpg_lj_cx_lq_rate",
            "yrpg_last_year_noxse", "yrpg_by_no_complete", "yrpg_by_no_increaserate", "yrpg_lj_no_increaserate"};

    @BeforeEach
    void load() {
        Store.clear(); // the examples' period 2026-12 ends today; their sales lie in it and earlier periods of 2026
        Store.load("examples/data/forms.json");
    }

    private static List<String> rows() {
        // Each call opens the form anew, so the rows reflect whatever was saved to the store
        // before the call.
        IDataModel model = FormHost.open("yrpg_retailworkanalysis", null).getModel();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < model.getEntryEntity("yrpg_entryentity").size(); i++) {
            StringBuilder sb = new StringBuilder();
            for (String f : FIELDS) {
                Object v = model.getValue(f, i);
                // BigDecimal values print with toPlainString, so their scale survives (10.00 stays
                // 10.00, a zero may show as 0.0). Other values go through append(Object), so a
                // missing value prints as null, as in the 西北 row.
                sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v).append('|');
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void openingFillsOneRowPerEnabledOrgConfigForTodaysPeriod() {
        List<String> rows = rows();
        assertEquals(3, rows.size());
        // this month 8 of target 10; year 8 + 10 earlier of 12 x 10; mileage 3 of last year's 40, 13 in the year
        assertEquals("华东底商|10.00|8|80%|15%|40.00|3.00|7.5%|2.71%|60.00|5.00|-91.67%|-99.31%|", rows.get(0));
    }

    @Test
    void orgsWithoutTargetsOrSalesShowZeros() {
        List<String> rows = rows();
        assertEquals("华南底商|5.00|2|40%|10%|20.00|0.0|0%|0%|30.00|2.00|-93.33%|-98.33%|", rows.get(1));
        assertEquals("西北底商|0.0|null|0%|0%|0.0|0.0|0%|0%|0.0|0.0|0%|0%|", rows.get(2));
    }

    @Test
    void monthOneCountsTheCurrentPeriodAlone() {
        // Loads the examples' current period 202612 and saves it with period number 1, which makes
        // the plug-in treat it as the first month of the year.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(202612L, EntityMetadataCache.getDataEntityType("bd_period"));
        period.set("periodnumber", 1);
        SaveServiceHelper.save(new DynamicObject[]{period});
        // target and cumulative target are month 1's 10; the 10 sold in period 2026-11 is left out
        assertEquals("华东底商|10.00|8|80%|80%|40.00|3.00|7.5%|7.5%|60.00|5.00|-91.67%|-91.67%|", rows().get(0));
    }
}
