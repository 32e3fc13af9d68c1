/*
 * Builds the rows of a date-range report from the business list entity. It reads the filter panel
 * values and combines them into one QFilter. It then queries the entity and groups the rows by
 * organisation, customers, collection code, goods, period, business date and key product, summing
 * quantity and the two amounts. Groups whose summed quantity is zero are dropped, and two unit
 * prices are derived from the sums. A period must be chosen, while the customer, organisation,
 * date and key product filters are optional.
 */
package yrpg.slm.exp.plugin.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.RptUtil;

public class ChainVarietyReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * 业务清单表
     */
    private static final String ENTITY_RE_BUSSINESS_LIST = "yrpg_re_rebusinesslist";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // 获取查询条件
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("yrpg_org");
        //连锁客户
        DynamicObjectCollection chainheadcus = filter.getDynamicObjectCollection("yrpg_chainheadcus_q");
        //上游客户
        DynamicObjectCollection upcustomer = filter.getDynamicObjectCollection("yrpg_chaindiscus_q");
        // 期间
        DynamicObject period = filter.getDynamicObject("yrpg_period_q");
        //重点品种
        DynamicObjectCollection keyProduct = filter.getDynamicObjectCollection("yrpg_key_product_q");
        // 开始日期
        Date startDate = filter.getDate("yrpg_startdate_q");
        // 结束日期
        Date endDate = filter.getDate("yrpg_enddate_q");


        // 构建 QFilter
        QFilter bizListFilters = new QFilter("yrpg_period", "=", period.getLong("id"));
        // The period filter calls getLong on period with no null check, so a period must be set
        // before this method runs. Each RptUtil result is ANDed in below only when it is not null.
        QFilter orgsFilters = RptUtil.getCollectionQFilters("createorg", "id", orgs);
        QFilter chainheadcusFilters = RptUtil.getCollectionQFilters("yrpg_chainheadcus", "id", chainheadcus);
        QFilter upcustomerFilters = RptUtil.getCollectionQFilters("yrpg_chaindiscus", "id", upcustomer);
        // 来源单据类型
        bizListFilters = bizListFilters.and(new QFilter("yrpg_flowbillnamesou", "=", "9"));

        // 查询条件
        if (orgsFilters != null) {
            bizListFilters = bizListFilters.and(orgsFilters);
        }
        if (chainheadcusFilters != null) {
            bizListFilters = bizListFilters.and(chainheadcusFilters);
        }
        if (upcustomerFilters != null) {
            bizListFilters = bizListFilters.and(upcustomerFilters);
        }
        // Start and end are applied independently with inclusive bounds. Setting only one leaves
        // the other side open within the period, and setting neither keeps the whole period.
        if (startDate != null) {
            bizListFilters = bizListFilters.and(new QFilter("yrpg_bizdate", ">=", startDate));
        }
        if (endDate != null) {
            bizListFilters = bizListFilters.and(new QFilter("yrpg_bizdate", "<=", endDate));
        }
        // Key products are matched by their name strings against yrpg_mainproduct with an "in"
        // filter. A null or empty selection adds no restriction.
        if (keyProduct != null && keyProduct.size() > 0) {
            List<String> keyProductName = new ArrayList<>();
            for (DynamicObject keyProductObj : keyProduct) {
                keyProductName.add(keyProductObj.getString("name"));
            }
            QFilter keyProductFilters = new QFilter("yrpg_mainproduct", "in", keyProductName);
            bizListFilters = bizListFilters.and(keyProductFilters);
        }

        // SELECT字段
        StringBuffer selectFields = new StringBuffer();
        // yrpg_mainproductnew is aliased as yrpg_key_product so the group-by array can name it.
        // The quantity and the two amounts stay out of the group keys so they can be summed.
        selectFields.append("createorg").append(",")
                .append("yrpg_chainheadcus").append(",")
                .append("yrpg_chaindiscus").append(",")
                .append("yrpg_collectioncode").append(",")
                .append("yrpg_goods").append(",")
                .append("yrpg_period").append(",")
                .append("yrpg_bizdate").append(",")
                .append("yrpg_baseqty").append(",")
                .append("yrpg_examineamount").append(",")
                .append("yrpg_amount").append(",")
                .append("yrpg_mainproductnew").append(" yrpg_key_product");

        // GROUPBY字段
        String[] groupbyFields = {"createorg","yrpg_chainheadcus", "yrpg_chaindiscus", "yrpg_collectioncode", "yrpg_goods", "yrpg_period", "yrpg_bizdate", "yrpg_key_product"};

        DataSet bizListData = QueryServiceHelper.queryDataSet("ChainVarietyReportListDataPlugin_query_bizlist", ENTITY_RE_BUSSINESS_LIST, selectFields.toString(), new QFilter[]{bizListFilters}, null);
        // yrpg_bizdate is a group key, so a range still yields one row per day for each
        // combination of the other keys, not one total for the whole range.
        bizListData = bizListData.groupBy(groupbyFields).sum("yrpg_baseqty").sum("yrpg_examineamount").sum("yrpg_amount").finish();
        // Dropping groups whose quantity sums to zero keeps the two divisions below from dividing
        // by zero. This includes groups whose positive and negative rows cancel out.
        bizListData = bizListData.filter("yrpg_baseqty<>0");
        // Each price is its summed amount over the summed quantity, rounded to two places. For
        // example, an amount of 10 over a quantity of 4 gives 2.5.
        bizListData = bizListData.addField("round(yrpg_examineamount/yrpg_baseqty,2)","yrpg_examineprice");
        bizListData = bizListData.addField("round(yrpg_amount/yrpg_baseqty,2)","yrpg_price");
        return bizListData;
    }


}
