/*
 * Builds an inventory summary report with one row per org config record. For the chosen period and
 * the period before it, getLSCount sums two amount categories from the business list per org and
 * chain, plus a three-period sales sum per org. query joins both windows, adds ratio and
 * difference columns, joins in in-transit stock for the period's month, and maps each org onto its
 * config rows. getQYLSIds limits every business-list query to either the chosen org or all
 * configured orgs. getColumns relabels the two period column groups from the same period filter
 * that query reads.
 */
package yrpg.slm.exp.plugin.rpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.PeriodUtil;

public class InventorySummaryRptDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Appended to every alias that getLSCount builds, so the two windows return DataSets of the
     * same shape whose column names still differ and can sit side by side after the join in query.
     */
    private final static String FIELD_FLEX_CURRENT = "_c";
    private final static String FIELD_FLEX_LAST = "_l";
    private final static String FIELD_BIZLIST_QYLS = "createorg.id";
    private final static String FIELD_BIZLIST_LSZB = "yrpg_chaindiscus.id";
    private final static String FIELD_BIZLIST_SOURCEBILL = "yrpg_flowbillnamesou";
    private final static String ENTITY_RE_BUSSINESS_LIST = "yrpg_re_rebusinesslist";
    private final static String FIELD_BIZLIST_KHJE = "yrpg_examineamount";
    /**
     * Must equal the names getLSCount builds from its prefixes plus FIELD_FLEX_CURRENT; if either
     * side changes alone, the select calls in query ask for columns that do not exist.
     */
    private final static String FIELD_RPT_C_ZBKU = "yrpg_zb_inventory" + FIELD_FLEX_CURRENT;
    private final static String FIELD_RPT_C_MDKU = "yrpg_md_inventory" + FIELD_FLEX_CURRENT;
    private final static String FIELD_RPT_C_3M_SALES = "yrpg_3mmd_actual_sales" + FIELD_FLEX_CURRENT;
    private final static String FIELD_RPT_C_IRKU = "yrpg_ir" + FIELD_FLEX_CURRENT;
    /**
     * The same names with FIELD_FLEX_LAST, matching the getLSCount call that passes that suffix.
     */
    private final static String FIELD_RPT_L_ZBKU = "yrpg_zb_inventory" + FIELD_FLEX_LAST;
    private final static String FIELD_RPT_L_MDKU = "yrpg_md_inventory" + FIELD_FLEX_LAST;
    private final static String FIELD_RPT_L_3M_SALES = "yrpg_3mmd_actual_sales" + FIELD_FLEX_LAST;
    private final static String FIELD_RPT_L_IRKU = "yrpg_ir" + FIELD_FLEX_LAST;
    private final static String FIELD_RPT_ZTKC = "yrpg_c_ztkc";
    private final static String FIELD_RPT_DIFF="yrpg_diff";
    private final static String FIELD_RPT_IN_TRANSIT_IR = "yrpg_in_transit_ir";
    private final static String FIELD_RPT_INCREASE = "yrpg_net_increase";


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object args) throws Throwable {

        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_q_period");
        // Each earlier period is found by feeding the previous result back into
        // PeriodUtil.getLastPeriod.
        DynamicObject lastPeriod = PeriodUtil.getLastPeriod(currentPeriod);
        DynamicObject previousTwoPeriods = PeriodUtil.getLastPeriod(lastPeriod);
        DynamicObject previousThreePeriods = PeriodUtil.getLastPeriod(previousTwoPeriods);
        DynamicObject yrpg_org = filter.getDynamicObject("yrpg_org");
        List<Long> qylsIds = getQYLSIds(yrpg_org);
        // The current window uses the current, last and two-back periods; the previous window uses
        // the same three shifted back by one.
        DataSet currentLSCount = getLSCount(qylsIds, FIELD_FLEX_CURRENT, currentPeriod, lastPeriod, previousTwoPeriods);
        DataSet lastLSCount = getLSCount(qylsIds, FIELD_FLEX_LAST, lastPeriod, previousTwoPeriods, previousThreePeriods);
        // The LEFT join keeps every org that has current-window rows; an org with no
        // previous-window rows still appears, with its _l columns empty.
        DataSet inventoryDetail = currentLSCount.join(lastLSCount, JoinType.LEFT)
                .on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS)
                .select(new String[]{FIELD_BIZLIST_QYLS, FIELD_RPT_C_ZBKU, FIELD_RPT_C_MDKU, FIELD_RPT_C_3M_SALES, FIELD_RPT_C_IRKU}, new String[]{FIELD_RPT_L_ZBKU, FIELD_RPT_L_MDKU, FIELD_RPT_L_3M_SALES, FIELD_RPT_L_IRKU})
                .finish();

        // Ratio of the current to the previous zb + md totals: 130+70 = 200 now against 100+60 =
        // 160 before gives round(200/160,2) = 1.25.
        inventoryDetail = inventoryDetail.addField("round((" + FIELD_RPT_C_ZBKU + "+" + FIELD_RPT_C_MDKU + ")/(" + FIELD_RPT_L_ZBKU + "+" + FIELD_RPT_L_MDKU + "),2)", FIELD_RPT_INCREASE);
        // Change in the three-period sales sum between the two windows, current minus previous.
        inventoryDetail=inventoryDetail.addField(FIELD_RPT_C_3M_SALES+"-"+FIELD_RPT_L_3M_SALES,FIELD_RPT_DIFF);


        int periodyear = currentPeriod.getInt("periodyear");
        int periodnumber = currentPeriod.getInt("periodnumber");
        // Picks the in-transit column for the current month by its number: periodnumber 3 reads
        // yrpg_ee.yrpg_3, aliased to FIELD_RPT_ZTKC. Rows are limited to periodyear.
        String month = "yrpg_ee.yrpg_" + periodnumber;

        QFilter fyear = new QFilter("yrpg_year", "=", periodyear);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter billstatus = new QFilter("billstatus", "=", "C");
        DataSet inTransitInventory = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_query_yrpg_in_transit_inventory", "yrpg_in_transit_inventory", new StringBuilder().append("yrpg_ee.yrpg_e_org.yrpg_org.id " + FIELD_BIZLIST_QYLS + ",").append(month).append(" ").append(FIELD_RPT_ZTKC).toString(), new QFilter[]{fyear, billstatus}, null);


        // The INNER join drops any org with no in-transit row of billstatus C for that year. The
        // columns computed above are listed again because the join carries only what is selected.
        inventoryDetail = inventoryDetail.join(inTransitInventory, JoinType.INNER)
                .on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS)
                .select(new String[]{FIELD_BIZLIST_QYLS, FIELD_RPT_C_ZBKU, FIELD_RPT_C_MDKU, FIELD_RPT_C_3M_SALES, FIELD_RPT_C_IRKU, FIELD_RPT_L_ZBKU, FIELD_RPT_L_MDKU, FIELD_RPT_L_3M_SALES, FIELD_RPT_L_IRKU,FIELD_RPT_INCREASE,FIELD_RPT_DIFF}, new String[]{FIELD_RPT_ZTKC})
                .finish();

        // Stock including in-transit over the current sales sum: (130+70+40)/300 gives 0.8.
        inventoryDetail = inventoryDetail.addField("round((" + FIELD_RPT_C_ZBKU + "+" + FIELD_RPT_C_MDKU + "+" + FIELD_RPT_ZTKC + ")/(" + FIELD_RPT_C_3M_SALES + "),2)", FIELD_RPT_IN_TRANSIT_IR);

        QFilter status = new QFilter("status", "=", "C");
        // Config rows are read sorted by yrpg_priority. Each org is matched to its config rows;
        // the config id is renamed yrpg_qjls, and the org id itself is not passed on.
        DataSet orgcfg = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_orgcfg", "yrpg_jyykyc_orgcfg", "yrpg_org.id " + FIELD_BIZLIST_QYLS + ",id,yrpg_priority", new QFilter[]{status, enable}, "yrpg_priority");
        orgcfg = orgcfg.join(inventoryDetail, JoinType.INNER)
                .on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS)
                .select(new String[]{"id yrpg_qjls"},
                        new String[]{FIELD_RPT_C_ZBKU, FIELD_RPT_C_MDKU, FIELD_RPT_C_3M_SALES, FIELD_RPT_C_IRKU, FIELD_RPT_L_ZBKU, FIELD_RPT_L_MDKU, FIELD_RPT_L_3M_SALES, FIELD_RPT_L_IRKU,FIELD_RPT_DIFF,FIELD_RPT_INCREASE,FIELD_RPT_IN_TRANSIT_IR}).finish();

        return orgcfg;
    }

    /**
     * Builds one window's figures per org. zb and md come from business-list rows of the first
     * period only, and sx comes from all three periods; each is limited to qylsIds.
     * fieldFlexCurrent is the suffix for every alias. The period parameters are positional, so
     * query passes shifted periods for the previous window.
     */
    private DataSet getLSCount(List<Long> qylsIds, String fieldFlexCurrent, DynamicObject currentPeriod, DynamicObject lastPeriod, DynamicObject previousTwoPeriods) {

        String zb = "yrpg_zb_inventory" + fieldFlexCurrent;
        String md = "yrpg_md_inventory" + fieldFlexCurrent;
        String sx = "yrpg_3mmd_actual_sales" + fieldFlexCurrent;
        String ir = "yrpg_ir" + fieldFlexCurrent;

        QFilter cPeriodFilter = new QFilter("yrpg_period.id", "=", currentPeriod.getPkValue());
        QFilter qjgsFilter = new QFilter(FIELD_BIZLIST_QYLS, "in", qylsIds);

        List<Long> ids = new ArrayList<>();
        ids.add(currentPeriod.getLong("id"));
        ids.add(lastPeriod.getLong("id"));
        ids.add(previousTwoPeriods.getLong("id"));
        QFilter threePeriodFilter = new QFilter("yrpg_period.id", "in", ids);

        QFilter zbFilter = new QFilter(FIELD_BIZLIST_SOURCEBILL, "=", "8");
        DataSet zb_inventory = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_zb_inventory", ENTITY_RE_BUSSINESS_LIST, new StringBuilder().append(FIELD_BIZLIST_QYLS).append(",").append(FIELD_BIZLIST_LSZB).append(",").append(FIELD_BIZLIST_KHJE).append(" ").append(zb).toString(), new QFilter[]{cPeriodFilter, zbFilter, qjgsFilter}, null);
        // Summed per org and chain so that zb and md can be matched chain by chain below.
        zb_inventory = zb_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS, FIELD_BIZLIST_LSZB}).sum(zb).finish();


        QFilter mdFilter = new QFilter(FIELD_BIZLIST_SOURCEBILL, "=", "10");
        DataSet md_inventory = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_md_inventory", ENTITY_RE_BUSSINESS_LIST, new StringBuilder().append(FIELD_BIZLIST_QYLS).append(",").append(FIELD_BIZLIST_LSZB).append(",").append(FIELD_BIZLIST_KHJE).append(" ").append(md).toString(), new QFilter[]{cPeriodFilter, mdFilter, qjgsFilter}, null);
        md_inventory = md_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS, FIELD_BIZLIST_LSZB}).sum(md).finish();

        // The INNER join on both keys keeps only chains that have both amounts in the period. The
        // non-zero filter that follows then drops the chain column, but rows stay one per chain
        // until the final groupBy.
        zb_inventory = zb_inventory.join(md_inventory, JoinType.INNER)
                .on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS)
                .on(FIELD_BIZLIST_LSZB, FIELD_BIZLIST_LSZB)
                .select(new String[]{FIELD_BIZLIST_QYLS, FIELD_BIZLIST_LSZB, zb}, new String[]{md}).finish();

        //保留不为0的记录
        zb_inventory = zb_inventory.filter(zb + "<>0 and " + md + "<>0").select(new String[]{FIELD_BIZLIST_QYLS, md, zb});

        QFilter sxFilter = new QFilter(FIELD_BIZLIST_SOURCEBILL, "=", "9");
        DataSet sx_inventory = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_sx_inventory", ENTITY_RE_BUSSINESS_LIST, new StringBuilder().append(FIELD_BIZLIST_QYLS).append(",").append(FIELD_BIZLIST_KHJE).append(" ").append(sx).toString(), new QFilter[]{threePeriodFilter, sxFilter, qjgsFilter}, null);
        // Summed per org over the three-period window; an org with no such rows is removed by the
        // INNER join below, together with all its chains.
        sx_inventory = sx_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS}).sum(sx).finish();


        zb_inventory = zb_inventory.join(sx_inventory, JoinType.INNER)
                .on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS)
                .select(new String[]{FIELD_BIZLIST_QYLS, md, zb}, new String[]{sx}).finish();


        // The ratio is taken on each chain row before grouping, so the grouped ir is a sum of
        // per-chain ratios, not the ratio of the summed columns. The org's sales repeat on each
        // chain row, so they are a group key and counted once.
        zb_inventory = zb_inventory.addField("round((" + zb + "+" + md + ")/" + sx + ",2)", ir);
        // Chains with (zb 100, md 50) and (zb 30, md 20) under sales 300 give zb 130, md 70 and ir
        // round(150/300,2) + round(50/300,2) = 0.50 + 0.17 = 0.67.
        zb_inventory = zb_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS, sx}).sum(zb).sum(md).sum(ir).finish();
        return zb_inventory;
    }

    /**
     * Returns just the chosen org's id when the filter holds one. Otherwise it returns each org on
     * a config record with status C and enable 1, in yrpg_priority order, which gives an empty
     * list if none match. The DataSet is closed once it has been iterated.
     */
    private List<Long> getQYLSIds(DynamicObject yrpg_org) {
        List<Long> ids = new ArrayList<>();
        if (yrpg_org != null) {
            ids.add(yrpg_org.getLong("id"));
            return ids;
        }

        DataSet orgcfg = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_orgcfg", "yrpg_jyykyc_orgcfg", "yrpg_org.id,yrpg_priority", new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, "yrpg_priority");
        for (Row row : orgcfg) {
            ids.add(row.getLong("yrpg_org.id"));
        }
        orgcfg.close();
        return ids;
    }

    /**
     * Renames the column groups keyed yrpg_currentperiod and yrpg_lastperiod, compared ignoring
     * case, by putting the period number before a fixed zh_CN title: periodnumber 5 gives "5"
     * followed by the title. Other columns pass through unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        FilterInfo filter = this.getQueryParam().getFilter();
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_q_period");
        // Derived the same way as in query, so the previous-period caption matches the _l columns.
        DynamicObject lastPeriod = PeriodUtil.getLastPeriod(currentPeriod);
        String title = "月统计连锁统计";

        Iterator<AbstractReportColumn> iterator = columns.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) next;
                String fieldKey = columnGroup.getFieldKey();
                if (StringUtils.equalsIgnoreCase("yrpg_currentperiod", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN(currentPeriod.get("periodnumber") + title);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_lastperiod", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN(lastPeriod.get("periodnumber") + title);
                }

            }

        }

        return super.getColumns(columns);

    }
}
