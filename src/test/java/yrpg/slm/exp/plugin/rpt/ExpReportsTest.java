/*
 * Runs each example report through ReportRun.run, sometimes with filter values or data changed. It
 * checks pickers, captions and row values, with amounts compared by value and rates compared as
 * formatted text. The last test clears each report's period filter and expects a refusal.
 */
package yrpg.slm.exp.plugin.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.ReportRun.assertNum;
import static yrpg.slm.ReportRun.run;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.ReportHost;

class ExpReportsTest {

    @Test
    void chainVarietyForPeriodAndDateRange() throws Exception {
        // No changes: the example's own filter and data.
        ReportHost r = run("chainvariety", null);
        assertEquals(Arrays.asList(33L, 34L), r.getPickerList("yrpg_key_product_q")); // key products of 2026-12
        List<Map<String, Object>> rows = r.getRows(); // 12-20 is out of range, 12-12's +6/-6 cancel out
        assertEquals(2, rows.size());
        assertNum("15", rows.get(0).get("yrpg_baseqty"));
        assertNum("183.456", rows.get(0).get("yrpg_examineamount"));
        // 183.456 / 15 = 12.2304, shown as 12.23.
        assertNum("12.23", rows.get(0).get("yrpg_examineprice"));
        assertNum("15", rows.get(0).get("yrpg_price"));
        // Clearing the end date brings back the out-of-range row.
        assertEquals(3, run("chainvariety", "{'filter': {'yrpg_enddate_q': null}}").getRows().size());
    }

    @Test
    void chainVarietyDay() throws Exception {
        List<Map<String, Object>> rows = run("chainvariety_day", null).getRows();
        assertEquals(2, rows.size());
        assertNum("24", rows.get(0).get("yrpg_baseqty"));
        assertNum("12.5", rows.get(0).get("yrpg_examineprice"));
        assertNum("10.33", rows.get(1).get("yrpg_examineprice"));
        assertEquals(3, run("chainvariety_day", "{'filter': {'yrpg_bizdate_q': null}}").getRows().size());
        // Narrowing to product 34 and org 2 leaves a single row with quantity 3.
        rows = run("chainvariety_day", "{'filter': {'yrpg_key_product_q': [34], 'yrpg_org': [2]}}").getRows();
        assertEquals(1, rows.size());
        assertNum("3", rows.get(0).get("yrpg_baseqty"));
    }

    @Test
    void inventorySummaryAgainstLastPeriod() throws Exception {
        ReportHost r = run("inventorysummary", null);
        assertEquals("11月统计连锁统计", r.getCaptions().get("yrpg_currentperiod"));
        assertEquals("10月统计连锁统计", r.getCaptions().get("yrpg_lastperiod"));
        Map<String, Object> row = r.getRows().get(0); // 华东: chains 22 and 21, sales of the org counted once
        assertNum("41", row.get("yrpg_qjls"));
        assertNum("170", row.get("yrpg_zb_inventory_c"));
        assertNum("120", row.get("yrpg_3mmd_actual_sales_c"));
        assertNum("1.92", row.get("yrpg_ir_c"));
        assertNum("80", row.get("yrpg_zb_inventory_l"));
        assertNum("50", row.get("yrpg_diff"));
        assertNum("2.3", row.get("yrpg_net_increase"));
        assertNum("2.25", row.get("yrpg_in_transit_ir"));
        row = r.getRows().get(1); // 华南 has no stock last period
        // A missing figure stays null instead of becoming zero.
        assertNull(row.get("yrpg_zb_inventory_l"));
        assertNum("2.5", row.get("yrpg_in_transit_ir"));
    }

    @Test
    void jyykForecastOneRowPerOrgConfig() throws Exception {
        ReportHost r = run("jyykforecast", null);
        assertEquals("2026年11月零售经营盈亏预测表", r.getCaptions().get("yrpg_totaltitle"));
        assertEquals("2025年一级商", r.getCaptions().get("yrpg_lastyear1st"));
        assertEquals("2026年账面", r.getCaptions().get("yrpg_curyearbal"));
        assertEquals("2025年经营实际盈亏测算（计提连锁库存）", r.getCaptions().get("yrpg_lastyear_jysjyk_jt"));
        List<Map<String, Object>> rows = r.getRows();
        assertEquals(2, rows.size());
        Map<String, Object> row = rows.get(0); // 华东's two chains: (120 + 50) * 0.1 and (70 + 25) * 0.2
        assertNum("17", row.get("yrpg_lastyearinvmkttar"));
        assertNum("19", row.get("yrpg_lastyearinvmgttar"));
        assertNum("1000", row.get("yrpg_mktsum"));
        assertNum("350", row.get("yrpg_lastyear_jysjyk_wt"));
        assertNum("314", row.get("yrpg_lastyear_jysjyk_jt"));
        row = rows.get(1); // 华南 has no book record: its chain and invoiced figures stay
        assertNull(row.get("yrpg_lastyear_jysjyk_wt"));
        assertNum("4", row.get("yrpg_lastyearinvmkttar"));
        assertNum("300", row.get("yrpg_mktsum"));
    }

    @Test
    void repMonthCompletion() throws Exception {
        ReportHost r = run("repmonth", null);
        assertEquals("零售11月纯销完成", r.getCaptions().get("yrpg_title"));
        Map<String, Object> row = r.getRows().get(0); // 华东: 5 this month, 19 to date, 2 and 6 of them retail
        assertNum("5", row.get("yrpg_c_m_cx_achieve"));
        assertNum("19", row.get("yrpg_c_lj_cx_achieve"));
        // Rates are formatted text with two decimals and a percent sign, so they are compared as
        // strings.
        assertEquals("50.00%", row.get("yrpg_c_m_cx_rate"));
        assertNum("6", row.get("yrpg_lj_examineamountlq"));
        assertNum("3", row.get("yrpg_m_lj_flq_achieve"));
        assertNum("13", row.get("yrpg_lj_flq_achieve"));
        // 13 to date over the 11 months is about 1.1818, shown as 1.18.
        assertNum("1.18", row.get("yrpg_yj_flq_achieve"));
        assertEquals("59.00%", row.get("yrpg_yj_flq_rate")); // the monthly average 1.18 against 2 and last year's 50
        // 1.18 / 50 - 1 = -0.9764, shown as -97.64%.
        assertEquals("-97.64%", row.get("yrpg_yj_flq_uprate"));
        // Filtering on region 42 leaves one row.
        assertEquals(1, run("repmonth", "{'filter': {'yrpg_region_q': [42]}}").getRows().size());
        // The extra data file is loaded over the example data.
        row = run("repmonth", "{'data': 'src/test/resources/data/flowlabels_disabled.json'}").getRows().get(0);
        assertNull(row.get("yrpg_c_m_cx_achieve")); // no enabled label other than 1A: targets without sales
        assertNum("10", row.get("yrpg_mouth_target"));
    }

    @Test
    void refusedWithoutPeriod() throws Exception {
        String[][] reports = {{"chainvariety", "yrpg_period_q"}, {"chainvariety_day", "yrpg_period_q"},
            {"inventorysummary", "yrpg_q_period"}, {"jyykforecast", "yrpg_q_period"}, {"repmonth", "yrpg_period_q"}};
        for (String[] report : reports) {
            // Each report, with only its period filter cleared, must refuse, report the missing
            // period as its last message and return no rows.
            ReportHost r = run(report[0], "{'filter': {'" + report[1] + "': null}}");
            assertTrue(r.isRefused(), report[0]);
            assertEquals("请完善查询条件: 期间不能为空。", r.getMessages().get(r.getMessages().size() - 1));
            assertTrue(r.getRows().isEmpty());
        }
        // This scenario has no period from the start, so the picker list stays null as well.
        ReportHost r = run("chainvariety_noperiod", null); // the key product picker needs the period too
        assertNull(r.getPickerList("yrpg_key_product_q"));
        assertEquals(2, r.getMessages().size());
        // The same scenario with its period set is not refused, so the refusals above come from
        // the missing period alone.
        assertFalse(run("inventorysummary", null).isRefused());
    }
}
