/*
 * Checks period lookups in CommonUtils, PeriodUtil, yrpg.slm.re.common.CommonUtils and
 * RebusinessFilterListPlugin against periods.json. The tests cover neighbours across the year end,
 * lists of earlier months, and lookups by date or by year and month. The store is loaded once and
 * only read.
 */
package yrpg.slm.exp.plugin.common;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import yrpg.slm.exp.common.PeriodUtil;
import yrpg.slm.re.plugin.form.RebusinessFilterListPlugin;

/** Period lookups. Periods of type 1 for 2023 (101-112, adjustment period 113) and 2024 (201-212); type 2: 301, 302. */
class PeriodLookupTest {

    @BeforeAll
    static void load() {
        Store.clear();
        Store.load("src/test/resources/data/periods.json");
    }

    @Test
    void neighboursCrossTheYearEndSkippingAdjustmentAndOtherType() {
        // Stepping back from 2024's first month lands on 112. The adjustment period 113 and the
        // type 2 periods are skipped.
        assertEquals(112L, CommonUtils.getPreviousPeriod(201L).getLong("id"));
        assertEquals(201L, CommonUtils.getNextPeriod(112L).getLong("id"));
        assertEquals(202L, CommonUtils.getNextPeriod(201L).getLong("id"));
        // The first period has no predecessor and the last has no successor, so both lookups
        // return null.
        assertNull(CommonUtils.getPreviousPeriod(101L));
        assertNull(CommonUtils.getNextPeriod(212L));
        // Month 1 of 2024 resolves to 201, and the period before it is 112.
        assertEquals(112L, PeriodUtil.getLastPeriod(CommonUtils.getPeriodByMonthYear(2024, 1, null, 1)).getLong("id"));
        // Returns up to three earlier periods, newest first. From 102 only 101 exists.
        assertEquals(asList(201L, 112L, 111L), CommonUtils.getThreePeriod(202L));
        assertEquals(asList(101L), CommonUtils.getThreePeriod(102L));
    }

    @Test
    void monthListsNewestFirst() {
        // Returns last year's months before the same month number, newest first. From 208 that is
        // 107 down to 101.
        assertEquals(asList(107L, 106L, 105L, 104L, 103L, 102L, 101L), CommonUtils.getLastYearAllMonthPeriod(208L));
        // Returns this year's earlier months. A first month has none, so both lists are empty.
        assertEquals(asList(202L, 201L), CommonUtils.getLastAllMonthPeriod(203L));
        assertTrue(CommonUtils.getLastYearAllMonthPeriod(201L).isEmpty());
        assertTrue(CommonUtils.getLastAllMonthPeriod(201L).isEmpty());
        // The re.common variant returns all twelve months of last year, whatever the current
        // month.
        assertEquals(asList(112L, 111L, 110L, 109L, 108L, 107L, 106L, 105L, 104L, 103L, 102L, 101L),
                yrpg.slm.re.common.CommonUtils.getLastYearAllMonthPeriod(203L));
        // This variant includes the given period itself.
        assertEquals(asList(203L, 202L, 201L), yrpg.slm.re.common.CommonUtils.getNowAllMonthPeriod(203L));
        assertEquals(asList(201L), yrpg.slm.re.common.CommonUtils.getNowAllMonthPeriod(201L));
    }

    @Test
    void byDateAndByMonth() {
        Date yearEnd = Store.parseDate("2023-12-31");
        // The year-end date resolves to the normal December period 112, not adjustment period 113.
        // With type 2 and the id field selected, it resolves to 301.
        assertEquals(112L, CommonUtils.getPeriodByDate(yearEnd, null, 1).getLong("id"));
        assertEquals(301L, CommonUtils.getPeriodByDate(yearEnd, "id", 2).getLong("id"));
        assertEquals(201L, RebusinessFilterListPlugin.getPeriodByDate(Store.parseDate("2024-01-01"), null, 1).getLong("id"));
        assertEquals(112L, RebusinessFilterListPlugin.getPeriodByDate(yearEnd, null, 1).getLong("id"));
        // Resolves month 8 of the year before 2024 to 108. Month 13 finds nothing.
        assertEquals(108L, CommonUtils.getLastYearPeriodByDate(8, 2024, null, 1).getLong("id"));
        assertNull(CommonUtils.getLastYearPeriodByDate(13, 2024, null, 1));
        assertEquals(203L, CommonUtils.getPeriodByMonthYear(2024, 3, null, 1).getLong("id"));
        // Month 13 and a month that type 2 lacks both give null.
        assertNull(CommonUtils.getPeriodByMonthYear(2023, 13, null, 1));
        assertNull(CommonUtils.getPeriodByMonthYear(2023, 5, null, 2)); // type 2 has no May 2023, only December
    }
}
