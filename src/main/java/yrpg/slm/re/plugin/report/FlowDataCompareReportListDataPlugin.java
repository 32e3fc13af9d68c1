/*
 * Builds a report that compares flow rows from four source entities against rows of
 * "yrpg_re_rebusinesslist" for one period. One set of report parameters feeds two parallel
 * filters: qFilter uses the target entity's field names, and sFilter uses the source field names.
 * Source rows are unioned, each tagged with a bill code. Both sides are grouped on the same eleven
 * aliased columns, summing quantity and amount and counting rows. Source groups are then
 * left-joined to target groups, with missing target figures set to 0 and differences computed. An
 * optional last filter keeps difference rows only or one bill code.
 */
package yrpg.slm.re.plugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class FlowDataCompareReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * The class name serves as the algo key for every queryDataSet call below.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {//取数汇总,在此处与源单数据进行合计处理
        FilterInfo filter = param.getFilter();

        // 查询参数--会计期间
        DynamicObject qperiod = filter.getDynamicObject("yrpg_qperiod");
        // The period parameter must be set, because its id is read without a null check.
        QFilter qFilter = new QFilter("yrpg_period", "=", qperiod.getLong("id"));

        String periodyear=qperiod.getString("periodyear");
        String periodnumber=qperiod.getString("periodnumber");

        // The source entities are matched on year and month values taken from the period's
        // periodyear and periodnumber, not on the period id.
        QFilter sFilter = new QFilter("year", "=", periodyear);
        sFilter=sFilter.and("month","=",periodnumber);
        // 查询参数--组建组织
        DynamicObjectCollection orginfos = filter.getDynamicObjectCollection("yrpg_qorgs");
        ArrayList<Long> orglist = new ArrayList<>();
        // With no org chosen, neither side is restricted by org.
        if (orginfos != null && !orginfos.isEmpty()) {
            for (DynamicObject orginfo : orginfos) {

                orglist.add(orginfo.getLong("id"));
            }
            qFilter.and(new QFilter("createorg", "in", orglist));
            // The same org ids restrict the source side through provincial_company_on.
            sFilter.and(new QFilter("provincial_company_on", "in", orglist));
        }
        // 查询参数--流向业务类型
        String flowtype = filter.getString("yrpg_qflowtype") == null ? "" : filter.getString("yrpg_qflowtype");
        if (!flowtype.isEmpty()) {

            // Splits a comma list and drops blanks, so "1, 2," gives ["1","2"].
            List<String> flowtypeList = Arrays.stream(flowtype.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_flowtype", "in", flowtypeList));
            sFilter.and(new QFilter("flow_type", "in", flowtypeList));
        }
        // 查询参数--货品
        DynamicObjectCollection goodsinfos = filter.getDynamicObjectCollection("yrpg_qgoods");
        ArrayList<String> goodslist = new ArrayList<>();
        // The goods, customer and label blocks each add a filter only when at least one item was
        // picked, matching on number, or on id for labels.
        if (goodsinfos != null) {
            for (DynamicObject goodsinfo : goodsinfos) {

                String goodsnumber = goodsinfo.getString("number");
                goodslist.add(goodsnumber);
            }
            if(goodslist.size()>0) {
                qFilter.and(new QFilter("yrpg_goods.number", "in", goodslist));
                sFilter.and(new QFilter("goods_id.number", "in", goodslist));
            }
        }
        // 查询参数--上游客户
        DynamicObjectCollection upcustomerinfos = filter.getDynamicObjectCollection("yrpg_qupcustomer");
        ArrayList<String> upcustomerlist = new ArrayList<>();
        if (upcustomerinfos != null) {
            for (DynamicObject upcustomerinfo : upcustomerinfos) {

                String upcustomernumber = upcustomerinfo.getString("number");
                upcustomerlist.add(upcustomernumber);
            }
            if(upcustomerlist.size()>0) {
                qFilter.and(new QFilter("yrpg_upcustomer.number", "in", upcustomerlist));
                sFilter.and(new QFilter("us_customers_no.number", "in", upcustomerlist));
            }
        }
        // 查询参数--下游客户
        DynamicObjectCollection downcustomerinfos = filter.getDynamicObjectCollection("yrpg_qdowncustomer");
        ArrayList<String> downcustomerlist = new ArrayList<>();
        if (downcustomerinfos != null) {
            for (DynamicObject downcustomerinfo : downcustomerinfos) {

                String downcustomernumber = downcustomerinfo.getString("number");
                downcustomerlist.add(downcustomernumber);
            }
            if(downcustomerlist.size()>0) {
                qFilter.and(new QFilter("yrpg_downcustomer.number", "in", downcustomerlist));
                sFilter.and(new QFilter("ds_customers_no.number ", "in", downcustomerlist));
            }
        }
        // 查询参数--流向标签
        DynamicObjectCollection qflowlabelinfos = filter.getDynamicObjectCollection("yrpg_qflowlabel");
        ArrayList<Long> qflowlabellist = new ArrayList<>();
        if (qflowlabelinfos != null) {
            for (DynamicObject qflowlabelinfo : qflowlabelinfos) {

                Long qflowlabelid = qflowlabelinfo.getLong("id");
                qflowlabellist.add(qflowlabelid);
            }
            if(qflowlabellist.size()>0) {
                qFilter.and(new QFilter("yrpg_srcflowlabel", "in", qflowlabellist));
                sFilter.and(new QFilter("flowlabel", "in", qflowlabellist));
            }
        }
        // 查询参数--流向状态
        String qflowstatus = filter.getString("yrpg_qflowstatus") == null ? "" : filter.getString("yrpg_qflowstatus");
        if (!qflowstatus.isEmpty()) {

            List<String> qflowstatusList = Arrays.stream(qflowstatus.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
            qFilter.and(new QFilter("yrpg_flowstatus", "in", qflowstatusList));
            sFilter.and(new QFilter("flow_status", "in", qflowstatusList));
        } else {//缺省是确认和已关闭的
            // With no status chosen, both sides still get a status filter, so the report is never
            // unfiltered on status.
            List<String> flowstatus = new ArrayList<>();
            flowstatus.add("1");
            flowstatus.add("3");
            qFilter.and(new QFilter("yrpg_flowstatus", "in", flowstatus));
            sFilter.and(new QFilter("flow_status", "in", flowstatus));
        }
        // 查询参数--流向单据
        String flowbillname = filter.getString("yrpg_qflowbillname") == null ? "" : filter.getString("yrpg_qflowbillname");
        // Only the target query is filtered by bill name here, because on the source side the bill
        // name is a constant tag added per query; that side is filtered after the join.
        if (!flowbillname.isEmpty()) {
            qFilter.and(new QFilter("yrpg_flowbillnamesou", "=", flowbillname));
        }
        // 源流向数据：从四类流向单据取数并合并,按归属组织+流向类型+货品+上游客户+下游客户+流向标签+状态+流向单据汇总数量、金额及单据数

        QFilter f = new QFilter("rm_customer_channeltype", "=", 1931953846993568768L);
        // The aliases give source columns the same names as the target side, which the grouping
        // and the join on groupfields rely on.
        String selectFields ="provincial_company_on yrpg_org,flow_type yrpg_flowtype,goods_id.number yrpg_goodsnumber,goods_id.name yrpg_goodsname,us_customers_no.number yrpg_upcustomernumber,us_customers_no.name yrpg_upcustomername,ds_customers_no.number yrpg_downcustomernumber,ds_customers_no.name yrpg_downcustomername,flowlabel yrpg_flowlabel,flow_status yrpg_flowstatus,org_qty yrpg_srcbaseqty,amount yrpg_srcamount";//ds_customers_no 下游客户 us_customers_no 上游客户
        // Each source query adds a constant bill-code column ('1', '4', '7' or '9'), which must
        // equal the target's yrpg_flowbillnamesou for a group to join.
        DataSet rm_mkt_finish_sell_flow = QueryServiceHelper.queryDataSet(algoKey, "rm_mkt_finish_sell_flow", selectFields+",'1' as yrpg_flowbillname", new QFilter[]{sFilter}, null);
        DataSet rm_mkt_finish_chain__copy = QueryServiceHelper.queryDataSet(algoKey, "rm_mkt_finish_chain__copy", selectFields+",'4' as yrpg_flowbillname", new QFilter[]{sFilter, f}, null);

        // The chain-sell source is restricted to a different channel type id.
        f = new QFilter("rm_customer_channeltype", "=", 1931954013943872512L);
        DataSet rm_mkt_finish_chain_sell = QueryServiceHelper.queryDataSet(algoKey, "rm_mkt_finish_chain_sell", selectFields+",'7' as yrpg_flowbillname", new QFilter[]{sFilter, f}, null);
        DataSet rm_mkt_finish_store_sell = QueryServiceHelper.queryDataSet(algoKey, "rm_mkt_finish_store_sell", selectFields+",'9' as yrpg_flowbillname", new QFilter[]{sFilter}, null);
        String groupfields = "yrpg_org,yrpg_flowtype,yrpg_goodsnumber,yrpg_goodsname,yrpg_upcustomernumber,yrpg_upcustomername,yrpg_downcustomernumber,yrpg_downcustomername,yrpg_flowlabel,yrpg_flowstatus" +
                ",yrpg_flowbillname";
        // The union needs identical column lists; all four queries use the same selectFields plus
        // the tag.
        DataSet rm_mkt_DataSet = rm_mkt_finish_sell_flow.union(rm_mkt_finish_chain__copy).union(rm_mkt_finish_chain_sell).union(rm_mkt_finish_store_sell);
        // Rows with the same eleven key values fold into one; for example, three rows with
        // quantities 2, 3 and 5 become one row with quantity 10.
        GroupbyDataSet rm_mkt_sum = rm_mkt_DataSet.groupBy(groupfields.split(",")).sum("yrpg_srcbaseqty").sum("yrpg_srcamount");
        // Adds the row count per group, which is 3 in that example, as yrpg_srctotalnumber.
        DataSet rm_mkt_finish = rm_mkt_sum.count("yrpg_srctotalnumber").finish();

        // The target side aliases its columns onto the same key names and uses "tar" measure
        // names, so the two sides stay apart after the join.
        selectFields ="createorg yrpg_org,yrpg_flowtype,yrpg_goods.number yrpg_goodsnumber,yrpg_goods.name yrpg_goodsname,yrpg_upcustomer.number yrpg_upcustomernumber,yrpg_upcustomer.name yrpg_upcustomername," +
                "yrpg_downcustomer.number yrpg_downcustomernumber,yrpg_downcustomer.name yrpg_downcustomername," +
                "yrpg_srcflowlabel yrpg_flowlabel,yrpg_flowstatus,yrpg_baseqty yrpg_tarbaseqty,yrpg_amount yrpg_tarsrcamount,yrpg_flowbillnamesou yrpg_flowbillname";
        // Only qFilter applies here, carrying the period id, orgs, status and any bill name.
        DataSet yrpg_re_rebusinesslist = QueryServiceHelper.queryDataSet(algoKey, "yrpg_re_rebusinesslist", selectFields, new QFilter[]{qFilter}, null);
        GroupbyDataSet yrpg_re_sum = yrpg_re_rebusinesslist.groupBy(groupfields.split(",")).sum("yrpg_tarbaseqty").sum("yrpg_tarsrcamount");
        DataSet yrpg_re_finish = yrpg_re_sum.count("yrpg_tartotalnumbe").finish();

        // A left join keeps every source group; target groups with no source match are dropped
        // from the report.
        JoinDataSet joinDataSet = rm_mkt_finish.leftJoin(yrpg_re_finish);
        // All eleven key columns must be equal for a match, including both names and the bill
        // code.
        for(String onfield:groupfields.split(",")) {
            joinDataSet.on(onfield, onfield);
        }
        String srcselfield=groupfields+",yrpg_srctotalnumber,yrpg_srcbaseqty,yrpg_srcamount";
        // Keys and source measures come from the left side, and only the three target measures
        // come from the right.
        DataSet finish = joinDataSet.select(srcselfield.split(","),new String[]{"yrpg_tartotalnumbe","yrpg_tarbaseqty","yrpg_tarsrcamount"}).finish();
        // The period id is written into every row as a constant, and null target measures from
        // unmatched groups become 0. A source group with count 3 and no target match therefore
        // shows 3, 0 and a difference of 3.
        finish = finish.select(new String[]{"yrpg_org","yrpg_flowtype",qperiod.getLong("id")+" yrpg_period","yrpg_goodsnumber",
                        "yrpg_goodsname","yrpg_upcustomernumber","yrpg_upcustomername","yrpg_downcustomernumber",
                        "yrpg_downcustomername","yrpg_flowlabel","yrpg_flowstatus","yrpg_flowbillname","yrpg_srctotalnumber",
                        "yrpg_srcbaseqty","yrpg_srcamount","case when yrpg_tartotalnumbe is null then 0 else yrpg_tartotalnumbe end yrpg_tartotalnumbe",
                        "case when yrpg_tarbaseqty is null then 0 else yrpg_tarbaseqty  end yrpg_tarbaseqty","case when yrpg_tarsrcamount is null then 0 else yrpg_tarsrcamount  end yrpg_tarsrcamount"
                });
        // Each difference is source minus target, so a negative value means the target has more.
        finish = finish.addField("yrpg_srctotalnumber-yrpg_tartotalnumbe","yrpg_diftotalnumbe");
        finish = finish.addField("yrpg_srcbaseqty-yrpg_tarbaseqty","yrpg_difbaseqty");
        finish = finish.addField("yrpg_srcamount-yrpg_tarsrcamount","yrpg_difsrcamount");

        // 过滤表达式中的单引号转义
        String safeFlowbillname = flowbillname.replace("'", "''");
        // When set, only rows with a difference are kept.
        boolean iscompare = filter.getBoolean("yrpg_iscompare");//是否仅显示差异
        if(iscompare)
        {
            // Only the row-count difference is tested, and only when it is above zero; a group
            // with equal counts but different quantity or amount is not kept.
            if(flowbillname.isEmpty())
                finish = finish.filter("yrpg_diftotalnumbe>0");
            else
                finish = finish.filter("yrpg_diftotalnumbe>0  and yrpg_flowbillname='"+safeFlowbillname+"'");
        }
        else {
            // Without compare mode, the bill-name choice still narrows the joined rows through the
            // source tag column.
            if (!flowbillname.isEmpty())
                finish = finish.filter("yrpg_flowbillname='" + safeFlowbillname + "'");
        }
        return finish;
    }


}
