/*
 * Builds the retail operating profit-and-loss forecast report for one query period as an algo
 * DataSet. query reads book balances from the book-value entity and derives the operating result
 * columns. It then left-joins them onto the enabled org configuration rows, which are ordered by
 * priority. getLSCount supplies per-org chain-inventory commission amounts and invoiced totals
 * from the business list, for the org ids that getQYLSIds collects. getColumns rewrites the group
 * and column captions with the period's year and month. Both query and getColumns read the
 * yrpg_q_period filter, and the verifyQuery of JyykForecastRptFormPlugin returns false when that
 * filter is empty.
 */
package yrpg.slm.exp.plugin.rpt;

import java.util.ArrayList;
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
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.slm.exp.plugin.common.CommonUtils;

/**
 * 零售经营盈亏预测表报表插件
 *
 */
public class JyykForecastRptDataPlugin extends AbstractReportListDataPlugin {

    /**
     * Field keys on the business list entity; the .id paths select the referenced record's primary
     * key, and getLSCount groups and joins on the org and period keys.
     */
    private static final String FIELD_BIZLIST_KPJE = "yrpg_openamount";
    private static final String FIELD_BIZLIST_QYLS = "createorg.id";
    private static final String FIELD_BIZLIST_PERIOD = "yrpg_period.id";
    private static final String FIELD_BIZLIST_LSZB = "yrpg_chaindiscus.id";
    private static final String FIELD_BIZLIST_SOURCEBILL = "yrpg_flowbillnamesou";
    private static final String ENTITY_RE_BUSSINESS_LIST = "yrpg_re_rebusinesslist";
    private static final String FIELD_BIZLIST_YXFY = "yrpg_stanmarketamount";
    private static final String FIELD_BIZLIST_GLFY = "yrpg_manageamount";

    /**
     * Field keys on the book-value entity and its yrpg_ee entry rows; query uses the same strings
     * as aliases, so they are also the names of its output columns.
     */
    private static final String FIELD_REBOOK_MANAGERATIO = "yrpg_manageratio";
    private static final String FIELD_REBOOK_COSTRATIO = "yrpg_costratio";
    private static final String FIELD_REBOOKEN_LASTYEARBAL = "yrpg_lastyearbal";
    private static final String FIELD_REBOOKEN_CURYEARBAL = "yrpg_curyearbal";
    private static final String FIELD_REBOOKEN_UNPAIDEXP = "yrpg_unpaidexp";
    private static final String FIELD_REBOOKEN_EXTRASP = "yrpg_re_extrasp";
    private static final String FIELD_REBOOKEN_REGIONARR = "yrpg_oth_region_arr";
    private static final String FIELD_LASTYEARINVMGT1ST = "yrpg_lastyearinvmgt1st";
    private static final String FIELD_LASTYEARINVMKT1ST = "yrpg_lastyearinvmkt1st";
    private static final String FIELD_CURYEARINVMGT1ST = "yrpg_curyearinvmgt1st";
    private static final String FIELD_CURYEARINVMKT1ST = "yrpg_curyearinvmkt1st";
    private static final String FIELD_LASTYEARINVMGT2ND = "yrpg_lastyearinvmgt2nd";
    private static final String FIELD_LASTYEARINVMKT2ND = "yrpg_lastyearinvmkt2nd";
    private static final String FIELD_CURYEARINVMGT2ND = "yrpg_curyearinvmgt2nd";
    private static final String FIELD_CURYEARINVMKT2ND = "yrpg_curyearinvmkt2nd";

    /**
     * Computed report columns; getColumns compares three of these keys with the report's column
     * field keys, so a caption only changes when the strings are equal.
     */
    private static final String FIELD_RPT_EXPBOOKSUM = "yrpg_expbooksum";
    private static final String FIELD_RPT_LASTYEARJYCSYK = "yrpg_lastyear_jycsyk";
    private static final String FIELD_RPT_JYSJYKJT = "yrpg_lastyear_jysjyk_jt";
    private static final String FIELD_RPT_JYSJYKWT = "yrpg_lastyear_jysjyk_wt";
    private static final String FIELD_RPT_XHKCFYGL = "yrpg_lastyearinvmgttar";
    private static final String FIELD_RPT_XHKCFYYX = "yrpg_lastyearinvmkttar";
    private static final String FIELD_RPT_MKTSUM = "yrpg_mktsum";


    /**
     * Entity read both for the per-org book balances in query and for the period ratios in
     * getLSCount.
     */
    private static final String ENTITY_RE_BOOKVALINVENTRAT = "yrpg_re_bookvalinventrat";

    /**
     * Assembles the report in two stages: book balances per org, then chain-inventory amounts.
     * Both are joined onto the org configuration list, so that list decides which rows appear and
     * in what order.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object args) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();

        // A null org means every enabled configured org is used; see getQYLSIds.
        DynamicObject yrpg_org = filter.getDynamicObject("yrpg_org");         //区域流速
        // getLSCount and getColumns dereference this period, and JyykForecastRptFormPlugin rejects
        // a query without it.
        DynamicObject searchPeriod = filter.getDynamicObject("yrpg_q_period");             //当前期间
        //状态为启用
        QFilter enable = new QFilter("enable", "=", "1");
        //期间集合
        List<Long> periodIds = getperiodIds(searchPeriod);
        //汇总区域流速
        List<Long> qylsIds = getQYLSIds(yrpg_org);
        //算区域流速提成连锁库存
        DataSet currentLSCount = getLSCount(qylsIds, searchPeriod);
        //算期内账面值
        QFilter periodQFilter = new QFilter("yrpg_period", "in", periodIds);
        // Only book-value bills with billstatus C in the chosen period are read.
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");

        // Each entry row's org is aliased to createorg.id, the same alias the configuration query
        // uses, so the two can be joined. Example: lastyearbal 200, curyearbal 300 and unpaidexp
        // 100 give yrpg_expbooksum 500 and yrpg_lastyear_jycsyk 400.
        DataSet bookDetailDataSet = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_query_yrpg_re_bookvalinventrat",
                ENTITY_RE_BOOKVALINVENTRAT,
                "yrpg_ee.yrpg_e_org.yrpg_org.id createorg.id,yrpg_ee.yrpg_lastyearbal as yrpg_lastyearbal," +
                        "yrpg_ee.yrpg_curyearbal as yrpg_curyearbal," +
                        "yrpg_ee.yrpg_curyearbal+yrpg_ee.yrpg_lastyearbal as yrpg_expbooksum," +
                        "yrpg_ee.yrpg_unpaidexp as yrpg_unpaidexp,yrpg_ee.yrpg_re_extrasp as yrpg_re_extrasp," +
                        "yrpg_ee.yrpg_oth_region_arr as yrpg_oth_region_arr,yrpg_ee.yrpg_lastyearinvmgt1st as yrpg_lastyearinvmgt1st," +
                        "yrpg_ee.yrpg_lastyearinvmkt1st as yrpg_lastyearinvmkt1st,yrpg_ee.yrpg_curyearinvmgt1st as yrpg_curyearinvmgt1st," +
                        "yrpg_ee.yrpg_curyearinvmkt1st as yrpg_curyearinvmkt1st,yrpg_ee.yrpg_lastyearinvmgt2nd as yrpg_lastyearinvmgt2nd," +
                        "yrpg_ee.yrpg_lastyearinvmkt2nd as yrpg_lastyearinvmkt2nd,yrpg_ee.yrpg_curyearinvmgt2nd as yrpg_curyearinvmgt2nd," +
                        "yrpg_ee.yrpg_curyearbal + yrpg_ee.yrpg_lastyearbal - yrpg_ee.yrpg_unpaidexp as yrpg_lastyear_jycsyk," +
                        "yrpg_ee.yrpg_curyearinvmkt2nd as yrpg_curyearinvmkt2nd", new QFilter[]{billStatusQFilter, periodQFilter}, null);

        // Continuing the example, yrpg_re_extrasp 50 gives yrpg_lastyear_jysjyk_wt 350. This is
        // added after the query because the expression uses the alias yrpg_lastyear_jycsyk, which
        // only exists in the query result.
        bookDetailDataSet = bookDetailDataSet.addField("yrpg_lastyear_jycsyk-yrpg_re_extrasp", FIELD_RPT_JYSJYKWT);
        //经营产生盈亏 = 上年 + 本年 - 应付总费用
        //经营实际盈亏（未提） = 经营产生盈亏 - yrpg_re_extrasp

        QFilter status = new QFilter("status", "=", "C");
        // The configuration rows are sorted by yrpg_priority and form the left side of both joins,
        // so every configured org with status C and enable 1 gets a row even without book data.
        DataSet orgcfg = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_orgcfg",
                "yrpg_jyykyc_orgcfg", "yrpg_org.id createorg.id,id,yrpg_priority", new QFilter[]{status, enable}, "yrpg_priority");

        // The LEFT join keeps configuration rows whose org has no book entry, leaving the
        // right-hand columns empty; the configuration id is renamed yrpg_qjls.
        orgcfg = orgcfg.join(bookDetailDataSet, JoinType.LEFT).on("createorg.id", "createorg.id").
                select(new String[]{"id yrpg_qjls", "createorg.id"},
                        new String[]{"yrpg_lastyearbal", "yrpg_curyearbal", FIELD_CURYEARINVMKT2ND, FIELD_CURYEARINVMGT2ND,
                                FIELD_LASTYEARINVMKT2ND, FIELD_LASTYEARINVMGT2ND, FIELD_CURYEARINVMKT1ST, FIELD_CURYEARINVMGT1ST,
                                FIELD_LASTYEARINVMKT1ST, FIELD_LASTYEARINVMGT1ST, FIELD_REBOOKEN_REGIONARR, FIELD_REBOOKEN_EXTRASP,
                                FIELD_REBOOKEN_UNPAIDEXP, FIELD_RPT_EXPBOOKSUM, FIELD_RPT_LASTYEARJYCSYK, FIELD_RPT_JYSJYKWT}).finish();


        // createorg.id is not carried past this join, so this is the last step that can match on
        // org. Orgs missing from the getLSCount result keep empty commission and invoice columns.
        orgcfg = orgcfg.join(currentLSCount, JoinType.LEFT).on("createorg.id", "createorg.id").
                select(new String[]{"yrpg_qjls",
                "yrpg_lastyearbal", "yrpg_curyearbal", FIELD_CURYEARINVMKT2ND, FIELD_CURYEARINVMGT2ND,
                        FIELD_LASTYEARINVMKT2ND, FIELD_LASTYEARINVMGT2ND, FIELD_CURYEARINVMKT1ST, FIELD_CURYEARINVMGT1ST,
                        FIELD_LASTYEARINVMKT1ST, FIELD_LASTYEARINVMGT1ST, FIELD_REBOOKEN_REGIONARR, FIELD_REBOOKEN_EXTRASP,
                        FIELD_REBOOKEN_UNPAIDEXP, FIELD_RPT_EXPBOOKSUM, FIELD_RPT_LASTYEARJYCSYK, FIELD_RPT_JYSJYKWT},
                        new String[]{FIELD_RPT_XHKCFYGL, FIELD_RPT_XHKCFYYX, FIELD_RPT_MKTSUM}).finish();

        //经营实际盈亏(提取） = 经营实际盈亏(未提取) - 营销提成连锁库存 - 管理提成连锁库存
        orgcfg = orgcfg.addField(FIELD_RPT_JYSJYKWT + "-" + FIELD_RPT_XHKCFYYX + "-" + FIELD_RPT_XHKCFYGL, FIELD_RPT_JYSJYKJT);


        // Continuing the example, with wt 350, marketing amount 15 and management amount 10 from
        // getLSCount, yrpg_lastyear_jysjyk_jt is 325.
        return orgcfg;
    }

    /**
     * 算区域流速连锁库存
     *
     * @param qylsIds
     * @param currentPeriod
     * @return
     */
    private DataSet getLSCount(List<Long> qylsIds, DynamicObject currentPeriod) {
        // Dereferencing a null period fails here, so callers must pass a set period.
        QFilter cPeriodFilter = new QFilter(FIELD_BIZLIST_PERIOD, "=", currentPeriod.getPkValue());
        // Restricts every business list query below to the orgs that getQYLSIds chose.
        QFilter qjgsFilter = new QFilter(FIELD_BIZLIST_QYLS, "in", qylsIds);

        Long periodid = currentPeriod.getLong("id");
        // The invoice total spans the periods returned by CommonUtils.getLastAllMonthPeriod plus
        // the current one, while the expense queries use only the current period.
        ArrayList<Long> lastAllMonthPeriod = CommonUtils.getLastAllMonthPeriod(periodid);
        lastAllMonthPeriod.add(periodid);
        QFilter yearPeriodFilter = new QFilter(FIELD_BIZLIST_PERIOD, "in", lastAllMonthPeriod);

        // Rows with source value 8 feed the main (zb) sets and rows with value 10 feed the store
        // (md) sets, as the comments below label them.
        QFilter zbFilter = new QFilter(FIELD_BIZLIST_SOURCEBILL, "=", "8");       //来源单据
        //主表营销费用
        DataSet zb_inventory_yx = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_zb_inventory",
                ENTITY_RE_BUSSINESS_LIST, FIELD_BIZLIST_QYLS + "," + FIELD_BIZLIST_LSZB + "," + FIELD_BIZLIST_PERIOD + "," + FIELD_BIZLIST_YXFY + " as zb_YXFY",
                new QFilter[]{cPeriodFilter, zbFilter, qjgsFilter}, null);
        //主表管理费用
        DataSet zb_inventory_gl = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_zb_inventory_gl",
                ENTITY_RE_BUSSINESS_LIST, FIELD_BIZLIST_QYLS + "," + FIELD_BIZLIST_LSZB + "," + FIELD_BIZLIST_PERIOD + "," + FIELD_BIZLIST_GLFY + " as zb_GLFY",
                new QFilter[]{cPeriodFilter, zbFilter, qjgsFilter}, null);

        QFilter mdFilter = new QFilter(FIELD_BIZLIST_SOURCEBILL, "=", "10");
        //门店营销费用
        DataSet md_inventory_yx = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_md_inventory_yx",
                ENTITY_RE_BUSSINESS_LIST, FIELD_BIZLIST_QYLS + "," + FIELD_BIZLIST_LSZB + "," + FIELD_BIZLIST_PERIOD + "," + FIELD_BIZLIST_YXFY + " as md_YXFY",
                new QFilter[]{cPeriodFilter, mdFilter, qjgsFilter}, null);
        //门店管理费用
        DataSet md_inventory_gl = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_md_inventory_gl",
                ENTITY_RE_BUSSINESS_LIST, FIELD_BIZLIST_QYLS + "," + FIELD_BIZLIST_LSZB + "," + FIELD_BIZLIST_PERIOD + "," + FIELD_BIZLIST_GLFY + " as md_GLFY",
                new QFilter[]{cPeriodFilter, mdFilter, qjgsFilter}, null);

        // Each set is summed per org and period, so the joins below pair one main row with one store row.
        String[] orgPeriod = new String[]{FIELD_BIZLIST_QYLS, FIELD_BIZLIST_PERIOD};
        // Keeping period in the group key lets the later join on period attach that period's ratio
        // to each summed row.
        zb_inventory_yx = zb_inventory_yx.groupBy(orgPeriod).sum("zb_YXFY").finish();
        zb_inventory_gl = zb_inventory_gl.groupBy(orgPeriod).sum("zb_GLFY").finish();
        md_inventory_yx = md_inventory_yx.groupBy(orgPeriod).sum("md_YXFY").finish();
        md_inventory_gl = md_inventory_gl.groupBy(orgPeriod).sum("md_GLFY").finish();

        // The ratios come from book-value bills of the current period and are joined to the
        // expense rows by period id.
        DataSet manageratio = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_manageratio",
                ENTITY_RE_BOOKVALINVENTRAT, "yrpg_period.id,yrpg_manageratio", new QFilter[]{cPeriodFilter}, null);

        DataSet costratio = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_costratio",
                ENTITY_RE_BOOKVALINVENTRAT, "yrpg_period.id,yrpg_costratio", new QFilter[]{cPeriodFilter}, null);

        //关联主表与门店营销费用
        DataSet yx_inventory = zb_inventory_yx.join(md_inventory_yx, JoinType.INNER).on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS).
                select(new String[]{FIELD_BIZLIST_QYLS, "zb_YXFY", FIELD_BIZLIST_PERIOD},
                        new String[]{"md_YXFY"}).finish();

        //关联期间成本占比
        yx_inventory = yx_inventory.join(costratio, JoinType.INNER).on(FIELD_BIZLIST_PERIOD, FIELD_BIZLIST_PERIOD).
                select(new String[]{FIELD_BIZLIST_QYLS, "zb_YXFY", "md_YXFY", FIELD_BIZLIST_PERIOD},
                        new String[]{"yrpg_costratio"}).finish();

        //算主表营销提成连锁库存 公式：（zb_YXFY + md_YXFY）*期间系数
        yx_inventory = yx_inventory.addField("round((zb_YXFY + md_YXFY)*yrpg_costratio, 2)", FIELD_RPT_XHKCFYYX);
        // Example: zb_YXFY 100, md_YXFY 50 and yrpg_costratio 0.1 give round(150 × 0.1, 2) =
        // 15.00. The rounded results are then summed per org, so each org has one marketing
        // amount.
        DataSet yx_inventory_grouped = yx_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS}).
                sum(FIELD_RPT_XHKCFYYX).finish();

        // The management side repeats the same steps with yrpg_manageratio in place of
        // yrpg_costratio. Because these are INNER joins, an org lacking either main or store rows
        // is dropped.
        DataSet gl_inventory = zb_inventory_gl.join(md_inventory_gl, JoinType.INNER).on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS).
                select(new String[]{FIELD_BIZLIST_QYLS, "zb_GLFY", FIELD_BIZLIST_PERIOD},
                        new String[]{"md_GLFY"}).finish();

        gl_inventory = gl_inventory.join(manageratio, JoinType.INNER).on(FIELD_BIZLIST_PERIOD, FIELD_BIZLIST_PERIOD).
                select(new String[]{FIELD_BIZLIST_QYLS, "zb_GLFY", "md_GLFY", FIELD_BIZLIST_PERIOD},
                        new String[]{"yrpg_manageratio"}).finish();

        //算主表管理提成连锁库存 公式：（zb_GLFY + md_GLFY）*期间系数
        gl_inventory = gl_inventory.addField("round((zb_GLFY + md_GLFY)*yrpg_manageratio, 2)", FIELD_RPT_XHKCFYGL);
        DataSet gl_inventory_grouped = gl_inventory.groupBy(new String[]{FIELD_BIZLIST_QYLS}).
                sum(FIELD_RPT_XHKCFYGL).finish();
        //查询来源单据是开票的业务列表
        QFilter ckFilter = new QFilter("yrpg_flowbillnamesou", "=", "1");
        //算本期及以往期间的开票金额
        DataSet openAmount = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_openAmount",
                ENTITY_RE_BUSSINESS_LIST, FIELD_BIZLIST_QYLS + "," + FIELD_BIZLIST_KPJE + " " + FIELD_RPT_MKTSUM,
                new QFilter[]{yearPeriodFilter, ckFilter, qjgsFilter}, null);
        // Invoiced amounts are summed per org over all periods in yearPeriodFilter.
        openAmount = openAmount.groupBy(new String[]{FIELD_BIZLIST_QYLS}).sum(FIELD_RPT_MKTSUM).finish();

        // Both joins are INNER, so an org appears only when it has marketing, management and
        // invoice amounts; query then left-joins this result onto the configuration rows.
        DataSet inventoryDetail = yx_inventory_grouped.join(gl_inventory_grouped, JoinType.INNER).on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS).
                select(new String[]{FIELD_BIZLIST_QYLS, FIELD_RPT_XHKCFYGL, FIELD_RPT_XHKCFYYX}).finish();

        inventoryDetail = inventoryDetail.join(openAmount, JoinType.INNER).on(FIELD_BIZLIST_QYLS, FIELD_BIZLIST_QYLS).
                select(new String[]{FIELD_BIZLIST_QYLS, FIELD_RPT_XHKCFYGL, FIELD_RPT_XHKCFYYX, FIELD_RPT_MKTSUM}).finish();

        return inventoryDetail;
    }

    /**
     * 选择一个期间
     *
     * @param period
     * @return
     */
    private List<Long> getperiodIds(DynamicObject period) {
        // Returns a one-element list for a set period and an empty list for null; query uses it in
        // the "in" filter on the book-value bills.
        List<Long> ids = new ArrayList<>();
        if (period != null) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * 汇总区域流速
     *
     * @param yrpg_org
     * @return
     */
    private List<Long> getQYLSIds(DynamicObject yrpg_org) {
        // A selected org yields just its id. Otherwise every configuration row with status C and
        // enable 1 adds its org id, in yrpg_priority order, with duplicates kept.
        List<Long> ids = new ArrayList<>();
        if (yrpg_org != null) {
            ids.add(yrpg_org.getLong("id"));
        } else {
            DataSet orgcfg = QueryServiceHelper.queryDataSet("algo_JyykForecastRptDataPlugin_get_orgcfg",
                    "yrpg_jyykyc_orgcfg", "yrpg_org.id,yrpg_priority",
                    new QFilter[]{new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, "yrpg_priority");
            for (Row row : orgcfg) {
                ids.add(row.getLong("yrpg_org.id"));
            }
            // The DataSet is only read inside this method, so it is closed once the loop ends.
            orgcfg.close();
        }
        return ids;
    }

    /**
     * 获取列表表头
     *
     * @param columns
     * @return
     * @throws Throwable
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Reads the same query period as query; a null period would fail at getInt.
        FilterInfo filter = getQueryParam().getFilter();
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_q_period");             //查询期间

        // Example: periodyear Y and periodnumber 3 give the total caption Y年3月零售经营盈亏预测表, and the
        // last-year captions start with Y-1.
        int year = currentPeriod.getInt("periodyear");
        int month = currentPeriod.getInt("periodnumber");

        String baltitle = "账面";
        String totaltitle = "零售经营盈亏预测表";
        String znyear = "年";
        String znmonth = "月";
        String bussiness1st = "一级商";
        String bussiness2nd = "二级商";
        String tarchain = "目标连锁";
        String jycsyk = "经营性测算盈亏";
        String jysjykjt = "经营实际盈亏测算（计提连锁库存）";
        String jysjykwt = "经营实际盈亏测算（未提连锁库存）";

        // Captions are changed in place on the LocaleString objects, so only the zh_CN value is
        // rewritten and other locales keep their existing text.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) column;
                String fieldKey = columnGroup.getFieldKey();
                if (StringUtils.equalsIgnoreCase("yrpg_totaltitle", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN(year + znyear + month + znmonth + totaltitle);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_lastyear1st", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + bussiness1st);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_lastyear2nd", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + bussiness2nd);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_curyear1st", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN(year + znyear + bussiness1st);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_curyear2nd", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN(year + znyear + bussiness2nd);
                }
                if (StringUtils.equalsIgnoreCase("yrpg_lastyeartar", fieldKey)) {
                    LocaleString caption = columnGroup.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + tarchain);
                }
                List<AbstractReportColumn> subColumns = columnGroup.getChildren();
                // Recurses into child columns so nested groups and columns also get captions; the
                // return value is ignored because the captions were already changed in place.
                getColumns(subColumns);

            } else if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) column;
                String fieldKey = reportColumn.getFieldKey();
                // The last-year balance and the three result columns use year - 1, while the
                // current-year balance uses year.
                if (StringUtils.equalsIgnoreCase(FIELD_REBOOKEN_LASTYEARBAL, fieldKey)) {
                    LocaleString caption = reportColumn.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + baltitle);
                }
                if (StringUtils.equalsIgnoreCase(FIELD_REBOOKEN_CURYEARBAL, fieldKey)) {
                    LocaleString caption = reportColumn.getCaption();
                    caption.setLocaleValue_zh_CN(year + znyear + baltitle);
                }
                if (StringUtils.equalsIgnoreCase(FIELD_RPT_LASTYEARJYCSYK, fieldKey)) {
                    LocaleString caption = reportColumn.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + jycsyk);
                }
                if (StringUtils.equalsIgnoreCase(FIELD_RPT_JYSJYKJT, fieldKey)) {
                    LocaleString caption = reportColumn.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + jysjykjt);
                }
                if (StringUtils.equalsIgnoreCase(FIELD_RPT_JYSJYKWT, fieldKey)) {
                    LocaleString caption = reportColumn.getCaption();
                    caption.setLocaleValue_zh_CN((year - 1) + znyear + jysjykwt);
                }
            }
        }
        // super.getColumns receives the same list with its captions already rewritten.
        return super.getColumns(columns);
    }
}
