/*
 * Builds a per-organisation monthly report data set for the chosen regions and period, and
 * retitles one column group with the period's month. query starts from the organisation rows of
 * the selected regions and left-joins target and actual sets onto them by organisation id, so
 * every organisation row is kept even when no match exists. After each join, addField appends
 * columns computed from expression strings that RptUtil builds over earlier columns, so the order
 * of the steps decides which column names already exist. Business-list rows for the current and
 * accumulated periods are fetched once and copied for each filtered subset.
 */
package yrpg.slm.exp.plugin.rpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.RptUtil;
import yrpg.slm.exp.constant.RepMonthConstant;

public class RepMonthReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // The period filter must be filled: its id, year and period number are read directly and
        // feed every later query and the divisions below.
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObjectCollection regions = filter.getDynamicObjectCollection("yrpg_region_q");
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_period_q");

        List<Long> currentPeriodIds = new ArrayList<>();
        currentPeriodIds.add(currentPeriod.getLong("id"));
        int year = currentPeriod.getInt("periodyear");
        int month = currentPeriod.getInt("periodnumber");

        //数据过滤
        List<Long> ljPeriod = RptUtil.getLJQFilters(currentPeriod);
        //先过滤出大区，及子公司。
        QFilter regionFilters = RptUtil.getCollectionQFilters("id", "id", regions);
        // The org configuration set is iterated through a copy so the original can still serve as
        // the left side of the first join; each row's org id is gathered for the target, customer
        // and retail queries.
        DataSet orgcFgDs = RptUtil.getOrgCfgD(regionFilters);
        List<Long> orgIds = new ArrayList<>();
        for (Row row : orgcFgDs.copy()) {
            orgIds.add(row.getLong(RepMonthConstant.FIELD_RPT_ORGID));
        }

        //目标
        DataSet pureSalesTargetDs = RptUtil.getLJPureSalesTarget(year, month, orgIds);
        // The target set contributes these three fields under their constant names, while the left
        // side keeps every org configuration field.
        String[] right = new String[]{RepMonthConstant.FIELD_RPT_LASTSALEMOUNT,
                RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ,
                RepMonthConstant.FIELD_RPT_MOUTH_TARGET};
        DataSet bykhDs = addLeftDs(orgcFgDs, pureSalesTargetDs, orgcFgDs.getRowMeta().getFieldNames(), right);

        //过滤上级客户，所有子公司的上级客户。
        QFilter orgFilter = new QFilter("yrpg_orgnumber", "in", orgIds);
        // Upper-level customers of all gathered organisations are handed to the business-list
        // query below.
        DataSet upCustomerDs = RptUtil.getUpcustomer(orgFilter);

        //获取销售实发，时间范围为当前期间及累计期间。
        List<Long> allPeriod = new ArrayList<>();
        // One id list holds the current period and the accumulated periods, so a single query
        // covers both ranges and later filters split them.
        allPeriod.addAll(currentPeriodIds);
        allPeriod.addAll(ljPeriod);
        QFilter bizListFilter = RptUtil.getMonthSaleQFilters(allPeriod);
        // This base set is never consumed directly; each getBizDs call below receives a copy, so
        // the same rows feed four separate subsets.
        DataSet allBizListDs = RptUtil.getReBizListWithOutGroupBY(
                "yrpg_re_rebusinesslist", bizListFilter, upCustomerDs);


        //当月销售实发
        String currentPeriodFilter = RptUtil.getPeriodAlgoFilter(currentPeriodIds);
        DataSet bykhbizListDs = RptUtil.getBizDs(allBizListDs.copy(), currentPeriodFilter);
        // The "field alias" form renames the joined amount, which lets the same source field be
        // joined several times under different names.
        right = new String[]{RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT + " " + "yrpg_c_m_cx_achieve"};
        DataSet rptDs = addLeftDs(bykhDs, bykhbizListDs, bykhDs.getRowMeta().getFieldNames(), right);

        //累计销售实发
        DataSet bykhljbizListDs = RptUtil.getBizDs(allBizListDs.copy(), null);
        // getBizDs got a null filter here, so this amount covers every fetched period and is
        // stored as the accumulated value.
        right = new String[]{RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT + " " + "yrpg_c_lj_cx_achieve"};
        rptDs = addLeftDs(rptDs, bykhljbizListDs, rptDs.getRowMeta().getFieldNames(), right);

        //当月完成率与累计完成率，进度要除以月份。
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_c_m_cx_achieve", RepMonthConstant.FIELD_RPT_MOUTH_TARGET, "+0"),
                "yrpg_c_m_cx_rate");
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_c_lj_cx_achieve", RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ, "+0"),
                "yrpg_c_lj_cx_rate");

        // The month number is passed as text, so for period number 4 the divisor is "4"; the
        // result is then compared with the monthly target.
        rptDs = rptDs.addField(RptUtil.getDivision("yrpg_c_lj_cx_achieve", month + ""),
                "yrpg_c_yj_cx_achieve");
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_c_yj_cx_achieve", RepMonthConstant.FIELD_RPT_MOUTH_TARGET, "+0"),
                "yrpg_c_yj_cx_rate");

        // Unlike the rates above, the last argument is "-1" and the comparison is against the last
        // sales amount field.
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_c_yj_cx_achieve", RepMonthConstant.FIELD_RPT_LASTSALEMOUNT, "-1"),
                "yrpg_c_ly_m_uprate");

        //零售目标。
        right = new String[]{"yrpg_saleamountlq"};
        DataSet lqDs = RptUtil.getlqTarget(year, month, orgIds);
        // The retail target set is joined inline rather than through addLeftDs, but with the same
        // left join on org id, adding only its amount field.
        rptDs = rptDs.join(lqDs, JoinType.LEFT)
                .on(RepMonthConstant.FIELD_RPT_ORGID, RepMonthConstant.FIELD_RPT_ORGID)
                .select(rptDs.getRowMeta().getFieldNames(), right)
                .finish();

        //累计与当月的零售实发
        right = new String[]{RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT + " " + "yrpg_lj_examineamountlq"};
        // The retail filter over all fetched periods yields the accumulated retail amount.
        String filterLq = RptUtil.getLqAlgoFilter(allPeriod);
        DataSet lqljDs = RptUtil.getBizDs(allBizListDs.copy(), filterLq);
        rptDs = addLeftDs(rptDs, lqljDs, rptDs.getRowMeta().getFieldNames(), right);

        right = new String[]{RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT + " " + "yrpg_examineamountlq"};
        // Both conditions must hold, so this subset holds only current-month retail rows.
        String bylaFilter = currentPeriodFilter + " and " + filterLq;
        DataSet thisMonthLqDs = RptUtil.getBizDs(allBizListDs.copy(), bylaFilter);
        rptDs = addLeftDs(rptDs, thisMonthLqDs, rptDs.getRowMeta().getFieldNames(), right);

        //零售月度完成率，进度
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_examineamountlq", "yrpg_saleamountlq", "+0"),
                "yrpg_l_m_lq_rate");
        rptDs = rptDs.addField(RptUtil.getDivision("yrpg_lj_examineamountlq", month + ""),
                "yrpg_yj_lq_achieve");
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_yj_lq_achieve", "yrpg_saleamountlq", "+0"),
                "yrpg_yj_lq_rate");


        //分销目标
        right = new String[]{"yrpg_saleamount", "yrpg_dislq_target"};
        DataSet dislqDs = RptUtil.getDisLqTarget(year, month, orgIds);
        rptDs = rptDs.join(dislqDs, JoinType.LEFT)
                .on(RepMonthConstant.FIELD_RPT_ORGID, RepMonthConstant.FIELD_RPT_ORGID)
                .select(rptDs.getRowMeta().getFieldNames(), right)
                .finish();

        //累计与月度的非零售量：销售实发减零售实发，用casewhen 语句处理空值。
        rptDs = rptDs.addField(RptUtil.genCaseWhenStr("yrpg_c_lj_cx_achieve") + " - " +
                        RptUtil.genCaseWhenStr("yrpg_lj_examineamountlq"),
                "yrpg_lj_flq_achieve");

        // The monthly value subtracts the current-month retail amount from the current-month sales
        // amount, mirroring the accumulated column built just above.
        rptDs = rptDs.addField(RptUtil.genCaseWhenStr("yrpg_c_m_cx_achieve") + " - " +
                        RptUtil.genCaseWhenStr("yrpg_examineamountlq"),
                "yrpg_m_lj_flq_achieve");

        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_m_lj_flq_achieve", "yrpg_dislq_target", "+0"),
                "yrpg_m_flq_rate");

        //累计进度与同比, 要除以月份。
        rptDs = rptDs.addField(RptUtil.getDivision("yrpg_lj_flq_achieve", month + ""),
                "yrpg_yj_flq_achieve");
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_yj_flq_achieve", "yrpg_dislq_target", "+0"),
                "yrpg_yj_flq_rate");
        // Uses the same "-1" form, this time against the distribution set's sale amount field.
        rptDs = rptDs.addField(RptUtil.getCompletionRate(
                "yrpg_yj_flq_achieve", "yrpg_saleamount", "-1"),
                "yrpg_yj_flq_uprate");

        // A left join keeps each org row once unless a right-hand set holds several rows with the
        // same org id, in which case that org's rows are multiplied.
        return rptDs;
    }

    /**
     * Left-joins rightds onto leftds by org id; callers pass the left set's full field list so
     * earlier columns survive, and rightFields may carry "field alias" pairs.
     */
    private DataSet addLeftDs(DataSet leftds, DataSet rightds, String[] leftFields, String[] rightFields) {
        return leftds.join(rightds, JoinType.LEFT)
                .on(RepMonthConstant.FIELD_RPT_ORGID, RepMonthConstant.FIELD_RPT_ORGID)
                .select(leftFields, rightFields)
                .finish();
    }

    /**
     * Before delegating to the base class, finds the column group keyed yrpg_title (case ignored)
     * and sets its Chinese caption from the selected period, so period number 6 gives 零售6月纯销完成;
     * other columns pass through unchanged.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

        FilterInfo filter = getQueryParam().getFilter();
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_period_q");

        Iterator<AbstractReportColumn> iterator = columns.iterator();

        while (iterator.hasNext()) {
            Object next = iterator.next();

            if (next instanceof ReportColumnGroup) {
                ReportColumnGroup columnGroup = (ReportColumnGroup) next;
                String fieldKey = columnGroup.getFieldKey();
                if (StringUtils.equalsIgnoreCase("yrpg_title", fieldKey)) {

                    LocaleString caption = columnGroup.getCaption();
                    StringBuffer title = new StringBuffer("零售");
                    title.append(currentPeriod.get("periodnumber")).append("月纯销完成");
                    caption.setLocaleValue_zh_CN(title.toString());
                }
            }
        }
        return super.getColumns(columns);
    }
}
