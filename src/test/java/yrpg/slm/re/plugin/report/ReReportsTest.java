/*
 * Checks the completion, business-list and flow-compare reports end to end. ReportRun.run executes
 * a report by key with optional filter JSON and returns the host, whose rows, captions, merge
 * columns and sort-and-filter columns are compared; numeric cells are checked with assertNum. The
 * business-list window test builds its expectation from the plugin's own date helpers, so it holds
 * on whichever day it runs. The last test bypasses the host: it loads the data store itself and
 * calls the flow-compare plugin's query with a hand-built filter.
 */
package yrpg.slm.re.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.ReportRun.assertNum;
import static yrpg.slm.ReportRun.run;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.ReportHost;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ReReportsTest {

    @Test
    void completionPerCompanyAndMainProduct() throws Exception {
        ReportHost r = run("re_completion", null);
        List<Map<String, Object>> rows = r.getRows();
        assertEquals(6, rows.size());
        Map<String, Object> row = rows.get(0); // 华东: 2025 1200, 2026-05 1000, 2026-11 150
        assertEquals("感冒灵", row.get("yrpg_varietyabb"));
        // 2025's 1200 spread over twelve months gives the average of 100.
        assertNum("100", row.get("yrpg_lastyearavgamount"));
        assertNum("150", row.get("yrpg_nowamount"));
        // 1000 in May plus 150 in November gives 1150.
        assertNum("1150", row.get("yrpg_sumamount"));
        // 1150 over the eleven months from January to November gives 104.5454545455 at ten decimal
        // places.
        assertNum("104.5454545455", row.get("yrpg_sumavgamount"));
        // (104.5454545455 − 100) / 100 is 4.545…%, shown as 4.55%.
        assertEquals("4.55%", row.get("yrpg_growthrate"));
        assertEquals("2025年月均销售额/万", r.getCaptions().get("yrpg_lastyearavgamount"));
        assertEquals("2026年11月销售额/万", r.getCaptions().get("yrpg_nowamount"));
        assertEquals("较2025年月均增长率", r.getCaptions().get("yrpg_growthrate"));
        assertEquals(Arrays.asList("yrpg_qjls"), r.getMergeColumns());
    }

    @Test
    void completionTotalsRowPerCompany() throws Exception {
        List<Map<String, Object>> rows = run("re_completion", null).getRows();
        // per company: its products, then 合计 with their sums; no last-year figure gives no growth
        assertEquals("合计", rows.get(2).get("yrpg_varietyabb"));
        assertNum("170", rows.get(2).get("yrpg_lastyearavgamount"));
        assertNum("238", rows.get(2).get("yrpg_nowamount"));
        assertEquals("-33.8%", rows.get(2).get("yrpg_growthrate"));
        assertEquals("合计", rows.get(5).get("yrpg_varietyabb"));
        assertNum("330", rows.get(5).get("yrpg_sumamount"));
        assertNull(rows.get(5).get("yrpg_growthrate"));
        // A product without a current-month amount gets null, not zero.
        assertNull(rows.get(4).get("yrpg_nowamount"));
    }

    @Test
    void businessListOfUserAndDelegatedUsers() throws Exception {
        ReportHost r = run("re_businesslist", null);
        for (Map<String, Object> row : r.getRows()) {
            assertEquals(true, Arrays.asList("张三", "李四").contains(row.get("yrpg_terminalpersonname")));
        }
        // The whole list is compared, so the column order matters as well as which columns appear.
        assertEquals(Arrays.asList("yrpg_createorgname", "yrpg_branchofficename", "yrpg_terminalpersonname",
                "yrpg_terminalname", "yrpg_mainproductnewname"), r.getSortAndFilterColumns());
    }

    @Test
    void businessListDateWindows() throws Exception {
        // 张三's boxes (qty * 0.1) at today-1, -3, -40 and today: the month counts from the last 26th to
        // yesterday, the day column yesterday alone
        LocalDateTime now = LocalDateTime.now();
        // Both window bounds come from the plugin's own helpers for the current time, so the
        // expected month and day figures follow the day the test runs.
        LocalDateTime from = ReBusinessListReportListDataPlugin.getLast26th(now);
        LocalDateTime to = ReBusinessListReportListDataPlugin.getDayCurrentBegin(now);
        BigDecimal month = BigDecimal.ZERO;
        // Each pair is {days before to, quantity}, and a quantity counts as a tenth of a box.
        int[][] sales = {{1, 100}, {3, 50}, {40, 70}, {0, 30}};
        for (int[] s : sales) {
            LocalDateTime day = to.minusDays(s[0]);
            // The window is half-open: the offset-0 sale falls exactly on to and is excluded. Run
            // on the 27th, from is the 26th, so only offset 1 counts, giving 10 boxes. Run on the
            // 10th, offsets 1 and 3 count, giving 10 + 5 = 15, while offset 40 falls before the
            // last 26th.
            if (!day.isBefore(from) && day.isBefore(to)) {
                month = month.add(new BigDecimal(s[1]).movePointLeft(1));
            }
        }
        Map<String, Object> found = null;
        for (Map<String, Object> row : run("re_businesslist", null).getRows()) {
            if ("张三".equals(row.get("yrpg_terminalpersonname"))) {
                found = row;
            }
        }
        // With no sale inside the window, the report has no row for 张三 at all, so the test expects
        // no row rather than zeros.
        if (month.signum() == 0) {
            assertNull(found);
            return;
        }
        assertNum(month.toString(), found.get("yrpg_actual_sales_box_mon"));
        // The day column holds offset 1's 100 × 0.1 = 10; null is expected only if the day before
        // to falls ahead of the window start.
        assertNum(to.minusDays(1).isBefore(from) ? null : "10", found.get("yrpg_actual_sales_box_day"));
    }

    @Test
    void businessListMonthOnThe26thStartsAtTheMonthBefore() {
        // run on the 26th, the month window reaches back to last month's 26th, not to today's midnight
        assertEquals(LocalDateTime.of(2026, 12, 26, 0, 0),
                ReBusinessListReportListDataPlugin.getLast26th(LocalDateTime.of(2027, 1, 26, 10, 0)));
    }

    @Test
    void flowCompareSourcesAgainstBusinessList() throws Exception {
        List<Map<String, Object>> rows = run("flowdatacompare", null).getRows();
        assertEquals(4, rows.size());
        Map<String, Object> row = rows.get(0); // two sell-flow rows against one business list row
        assertEquals("1", row.get("yrpg_flowbillname"));
        assertNum("2", row.get("yrpg_srctotalnumber"));
        assertNum("200", row.get("yrpg_srcamount"));
        assertNum("1", row.get("yrpg_tartotalnumbe"));
        // Differences are source minus business list, so 2 rows against 1 gives 1.
        assertNum("1", row.get("yrpg_diftotalnumbe"));
        assertNum("10", row.get("yrpg_difbaseqty"));
        assertNum("100", row.get("yrpg_difsrcamount"));
        row = rows.get(2); // chain sales without a business list row
        assertEquals("7", row.get("yrpg_flowbillname"));
        // With no business-list row, the target count is 0 and the whole source amount of 70 is
        // the difference.
        assertNum("0", row.get("yrpg_tartotalnumbe"));
        assertNum("70", row.get("yrpg_difsrcamount"));
    }

    @Test
    void flowCompareOnlyDifferences() throws Exception {
        // The filter JSON uses single quotes. With yrpg_iscompare true, only the two rows that
        // have a difference remain.
        List<Map<String, Object>> rows = run("flowdatacompare", "{'filter': {'yrpg_iscompare': true}}").getRows();
        assertEquals(2, rows.size());
        for (Map<String, Object> row : rows) {
            assertNum("1", row.get("yrpg_diftotalnumbe"));
        }
        rows = run("flowdatacompare", "{'filter': {'yrpg_iscompare': true, 'yrpg_qflowbillname': '7'}}").getRows();
        assertEquals(1, rows.size());
        // With yrpg_iscompare false, rows without a difference are kept, so bill 4 is returned
        // with a difference of 0.
        rows = run("flowdatacompare", "{'filter': {'yrpg_iscompare': false, 'yrpg_qflowbillname': '4'}}").getRows();
        assertEquals(1, rows.size());
        assertNum("0", rows.get(0).get("yrpg_diftotalnumbe"));
    }

    @Test
    void flowCompareOptionalCriteria() throws Exception {
        // Each case is {filter body, expected row count}. The first case checks that empty lists
        // and empty strings act as no criterion and keep all four rows. The flow type "2, " checks
        // that a trailing separator and blank still match one row.
        String[][] cases = {
            {"'yrpg_qorgs': [], 'yrpg_qgoods': [], 'yrpg_qflowtype': '', 'yrpg_qflowstatus': ''", "4"},
            {"'yrpg_qorgs': [2]", "2"}, {"'yrpg_qflowtype': '2, '", "1"}, {"'yrpg_qgoods': [11]", "2"},
            {"'yrpg_qupcustomer': [25]", "1"}, {"'yrpg_qdowncustomer': [21, 22]", "2"},
            {"'yrpg_qflowlabel': [51]", "1"}, {"'yrpg_qflowstatus': '1'", "1"}, {"'yrpg_qflowstatus': '2'", "1"}};
        for (String[] c : cases) {
            // The filter body serves as the assertion message, so a failure names its case.
            assertEquals(Integer.parseInt(c[1]), run("flowdatacompare", "{'filter': {" + c[0] + "}}").getRows().size(), c[0]);
        }
    }

    @Test
    void flowCompareEmptyOrgSelectionFiltersNothing() throws Throwable {
        // the host gives null for no selection; the platform may give an empty collection
        Store.clear();
        // Because ReportRun is not used, the test loads the report data into the cleared store
        // itself.
        Store.load("examples/data/reports.json");
        FilterInfo filter = new FilterInfo();
        filter.put("yrpg_qperiod", BusinessDataServiceHelper.loadSingle("bd_period", "id,periodyear,periodnumber",
                new QFilter("id", "=", 202611L).toArray()));
        // An empty collection here must filter nothing and give the same four rows as the
        // unfiltered run.
        filter.put("yrpg_qorgs", new DynamicObjectCollection());
        FlowDataCompareReportListDataPlugin plugin = new FlowDataCompareReportListDataPlugin();
        int rows = 0;
        // The second argument is passed as null, and the rows are only counted by iterating the
        // result.
        for (Row row : plugin.query(new ReportQueryParam(filter), null)) {
            rows++;
        }
        assertEquals(4, rows);
    }
}
