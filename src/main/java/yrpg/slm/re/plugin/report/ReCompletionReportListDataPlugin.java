/*
 * Produces per-company sales completion figures for the period chosen in the filter. Every enabled
 * company from yrpg_jyykyc_orgcfg is paired with every main product of that period. Last year's
 * monthly average, the period month's amount, and this year's total and monthly average are then
 * left-joined on org and material. Material rows are summed per company and product name, and one
 * '合计' row per company is added. A growth rate is derived against last year's average, and
 * getColumns rewrites the Chinese captions from the same period's year and number.
 */
package yrpg.slm.re.plugin.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.re.common.CommonUtils;

/**
 * 运营商完成情况统计报表
 */
public class ReCompletionReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private final  String algoKey =this.getClass().getName();
    @Override
    public DataSet query(ReportQueryParam qParam, Object object) throws Throwable {
        //获取报表过滤字段
        FilterInfo filter = qParam.getFilter();
        //考核期间
        DynamicObject period = filter.getDynamicObject("yrpg_period");
        // The filter must carry a yrpg_period; its id drives every amount query below.
        long periodId = period.getLong("id");

        //收集运营公司主表组织机构
        DataSet mainCompany = getMainOrgLeftJoinProduct(periodId);

        //获取去年平均销售额
        DataSet lastYearAvgAmountAll = getLastYearAvgAmount(periodId);
        // Each of the three left joins matches on org and material and keeps every company-product
        // row; where no sales exist, the added amount stays null. Each select lists all fields
        // carried so far, so a new amount column must also be added to the later selects.
        mainCompany = mainCompany
                .leftJoin(lastYearAvgAmountAll)
                .on("yrpg_org", "createorg")
                .on("materialnumber", "yrpg_goods")
                .select(new String[]{
                "yrpg_qjls",
                "yrpg_org",
                "yrpg_priority",
                "yrpg_varietyabb",
                "materialnumber",
                "yearavgexamineamount"
                }).finish();
        //查询各公司对应的当月销售额
        DataSet nowBusinessDataAll = getNowMonthAmount(periodId);
        mainCompany = mainCompany
                .leftJoin(nowBusinessDataAll)
                .on("yrpg_org", "createorg")
                .on("materialnumber", "yrpg_goods")
                .select(new String[]{
                "yrpg_qjls",
                "yrpg_org",
                "yrpg_priority",
                "yrpg_varietyabb",
                "materialnumber",
                "yearavgexamineamount",
                "nowexamineamount"
                }).finish();
        //查询当前年累计销售额
        DataSet accumulateAmountDataAll = getAccumulateAmount(periodId);
        mainCompany = mainCompany
                .leftJoin(accumulateAmountDataAll)
                .on("yrpg_org", "createorg")
                .on("materialnumber", "yrpg_goods")
                .select(new String[]{
                "yrpg_qjls",
                "yrpg_org",
                "yrpg_priority",
                "yrpg_varietyabb",
                "materialnumber",
                "yearavgexamineamount",
                "nowexamineamount",
                "accexamineamount",
                "avgexamineamount"
                }).finish();

        // Summing here merges the several materials of one main product into one row per company
        // and product name. yrpg_org is in the key only so that the next select can drop it.
        mainCompany = mainCompany.groupBy(new String[]{"yrpg_qjls", "yrpg_priority", "yrpg_varietyabb", "yrpg_org"})
                .sum("yearavgexamineamount")
                .sum("nowexamineamount")
                .sum("accexamineamount")
                .sum("avgexamineamount")
                .finish();
        mainCompany = mainCompany.select("yrpg_qjls,yrpg_priority,yrpg_varietyabb,yearavgexamineamount,nowexamineamount,accexamineamount,avgexamineamount");

        //按运营公司汇总合计行
        DataSet sumData = mainCompany.groupBy(new String[]{"yrpg_qjls", "yrpg_priority"})
                .sum("yearavgexamineamount")
                .sum("nowexamineamount")
                .sum("accexamineamount")
                .sum("avgexamineamount")
                .finish();
        // The literal '合计' fills yrpg_varietyabb, so the total rows have the same fields in the
        // same order as mainCompany, which the union below relies on.
        sumData = sumData.select("yrpg_qjls,yrpg_priority,'合计' yrpg_varietyabb,yearavgexamineamount,nowexamineamount,accexamineamount,avgexamineamount");
        // The growth rate compares this year's monthly average with last year's. An average of 12
        // against 10 gives (12-10)/10*100 = 20, rounded to two places, with '%' appended as text.
        // An equal average yields null instead of 0%.
        mainCompany = mainCompany.union(sumData).select(new String[]{
                "yrpg_qjls",
                "yrpg_priority",
                "yrpg_varietyabb",
                "yearavgexamineamount yrpg_lastyearavgamount",
                "nowexamineamount yrpg_nowamount",
                "accexamineamount yrpg_sumamount",
                "avgexamineamount yrpg_sumavgamount",
                "case when yearavgexamineamount=null then null when avgexamineamount-yearavgexamineamount=0 then null else round((avgexamineamount-yearavgexamineamount)/yearavgexamineamount*100,2)+'%' end yrpg_growthrate",
        });
        // Sorting by priority and then company id keeps each company's product rows and its '合计'
        // row together.
        mainCompany = mainCompany.orderBy(new String[]{"yrpg_priority", "yrpg_qjls"});
        return mainCompany;
    }

    /**
     * 获取组装后的组织机构
     */
    private DataSet getMainOrgLeftJoinProduct(long periodId) {
        //获取全部的运营公司
        QFilter orgFilter = new QFilter("status", "=", "C");
        // Only configuration rows with status C and enable 1 count. yrpg_qjls is the configuration
        // row's id and becomes the report's company key.
        orgFilter.and("enable", "=", "1");
        DataSet companyData = QueryServiceHelper.queryDataSet(algoKey, "yrpg_jyykyc_orgcfg", "id as yrpg_qjls,yrpg_org,yrpg_priority,1 as onfield", new QFilter[]{orgFilter}, null);

        //获取当前期间的主品项
        DataSet productData = getNowProduct(periodId);

        //组合运营公司与主品项（通过常量字段 onfield 连接，每个公司对应全部主品项）
        DataSet mainData = companyData
                .leftJoin(productData)
                .on("onfield", "onfield")
                .select(new String[]{"yrpg_qjls", "yrpg_org", "yrpg_priority", "yrpg_varietyabb", "yrpg_period", "materialnumber"})
                .finish();
        // Because the join is left, a company with no main product for the period still yields one
        // row, with null product fields.
        return mainData;
    }

    /**
     * 获取当前期间的主品项
     */
    private DataSet getNowProduct(long periodId) {
        //查询当前期间的有效主品项
        QFilter productFilter = new QFilter("status", "=", "C");
        // Narrows the products to this period with yrpg_expense 0, and to entry materials that are
        // themselves at status C and enabled. Each entry material becomes its own row, so one
        // product name can span several rows.
        productFilter.and("enable", "=", "1");
        productFilter.and("yrpg_period", "=", periodId);
        productFilter.and("yrpg_expense", "=", "0");
        productFilter.and("yrpg_entryentity.yrpg_material_number.status", "=", "C");
        productFilter.and("yrpg_entryentity.yrpg_material_number.enable", "=", "1");

        DataSet productData = QueryServiceHelper.queryDataSet(algoKey, "yrpg_key_product", "yrpg_period,name yrpg_varietyabb,yrpg_entryentity.yrpg_material_number materialnumber,1 as onfield", new QFilter[]{productFilter}, null);
        return productData;
    }

    /**
     * 获取当前期间的当月销售额
     */
    private DataSet getNowMonthAmount(long periodId) {
        // Only rows of this exact period count, and only if at least one of yrpg_onebizcompany and
        // yrpg_secbizcompany is neither null nor 0.
        QFilter listFilter = new QFilter("yrpg_period", "=", periodId);
        listFilter.and("yrpg_flowbillnamesou", "=", "1"); //筛选订单来源=企业门户
        QFilter qFilter = new QFilter("yrpg_onebizcompany", "!=", null).and("yrpg_onebizcompany", "!=", 0);
        qFilter.or(new QFilter("yrpg_secbizcompany", "!=", null).and("yrpg_secbizcompany", "!=", 0));
        listFilter.and(qFilter);
        DataSet nowBusinessData = QueryServiceHelper.queryDataSet(algoKey, "yrpg_re_rebusinesslist", "yrpg_examineamount nowexamineamount,yrpg_goods,createorg", new QFilter[]{listFilter}, null);
        // Summing per material and org leaves at most one row per join key for query to match.
        DataSet nowgroupBusinessData = nowBusinessData.groupBy(new String[]{"yrpg_goods", "createorg"}).sum("nowexamineamount").finish();
        nowgroupBusinessData = nowgroupBusinessData.select(new String[]{"yrpg_goods", "createorg", "nowexamineamount"});
        return nowgroupBusinessData;
    }

    /**
     * 获取去年平均销售额
     */
    private DataSet getLastYearAvgAmount(long periodId) {
        // CommonUtils supplies the period ids treated as last year's months. The same source and
        // company conditions as the monthly query apply.
        ArrayList<Long> lastYearAllMonthPeriod = CommonUtils.getLastYearAllMonthPeriod(periodId);
        QFilter listFilter = new QFilter("yrpg_period", "in", lastYearAllMonthPeriod);
        listFilter.and("yrpg_flowbillnamesou", "=", "1"); //筛选订单来源=企业门户
        QFilter qFilter = new QFilter("yrpg_onebizcompany", "!=", null).and("yrpg_onebizcompany", "!=", 0);
        qFilter.or(new QFilter("yrpg_secbizcompany", "!=", null).and("yrpg_secbizcompany", "!=", 0));
        listFilter.and(qFilter);
        DataSet lastYearBusinessData = QueryServiceHelper.queryDataSet(algoKey, "yrpg_re_rebusinesslist", "yrpg_examineamount,yrpg_goods,createorg", new QFilter[]{listFilter}, null);
        DataSet lastYearAvgData = lastYearBusinessData.groupBy(new String[]{"yrpg_goods", "createorg"}).sum("yrpg_examineamount").finish();
        // The total is always divided by 12, however many of last year's periods have rows; a
        // total of 120 gives 10.
        lastYearAvgData = lastYearAvgData.select(new String[]{"yrpg_goods", "createorg", "yrpg_examineamount/12 yearavgexamineamount"});
        return lastYearAvgData;
    }

    /**
     * 获取当年累计销售额
     */
    private DataSet getAccumulateAmount(long periodId) {
        ArrayList<Long> nowAllMonthPeriod = CommonUtils.getNowAllMonthPeriod(periodId);
        // The divisor is the number of period ids CommonUtils returns for this year, written into
        // the expression as text. For example, 5 ids and a total of 50 give an average of 10.
        String monthSize = String.valueOf(nowAllMonthPeriod.size());
        QFilter listFilter = new QFilter("yrpg_period", "in", nowAllMonthPeriod);
        listFilter.and("yrpg_flowbillnamesou", "=", "1"); //筛选订单来源=企业门户
        QFilter qFilter = new QFilter("yrpg_onebizcompany", "!=", null).and("yrpg_onebizcompany", "!=", 0);
        qFilter.or(new QFilter("yrpg_secbizcompany", "!=", null).and("yrpg_secbizcompany", "!=", 0));
        listFilter.and(qFilter);
        DataSet accumulateBusinessData = QueryServiceHelper.queryDataSet(algoKey, "yrpg_re_rebusinesslist", "yrpg_examineamount,yrpg_goods,createorg", new QFilter[]{listFilter}, null);
        DataSet groupData = accumulateBusinessData.groupBy(new String[]{"yrpg_goods", "createorg"}).sum("yrpg_examineamount").finish();
        groupData = groupData.select(new String[]{"yrpg_goods", "createorg", "yrpg_examineamount accexamineamount", "yrpg_examineamount/" + monthSize + " avgexamineamount"});
        return groupData;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> reportColumns) throws Throwable {
        // Captions come from the same yrpg_period that the data query reads, so headers and
        // figures refer to one period.
        FilterInfo filter = this.getQueryParam().getFilter();
        //考核期间
        DynamicObject currentPeriod = filter.getDynamicObject("yrpg_period");
        int periodnumber = currentPeriod.getInt("periodnumber");
        int periodyear = currentPeriod.getInt("periodyear");
        //按考核期间设置列标题
        Iterator<AbstractReportColumn> iterator = reportColumns.iterator();
        while (iterator.hasNext()) {
            // Every top-level column is cast to ReportColumnGroup, so only grouped columns may sit
            // at the top level. Only their direct children are checked.
            ReportColumnGroup columnGroup = (ReportColumnGroup) iterator.next();
            List<AbstractReportColumn> children = columnGroup.getChildren();
            for (int i = 0; i < children.size(); i++) {
                AbstractReportColumn abstractReportColumn = children.get(i);
                if (abstractReportColumn instanceof DecimalReportColumn) {
                    DecimalReportColumn decimalReportColumn = (DecimalReportColumn) abstractReportColumn;
                    String fieldKey = decimalReportColumn.getFieldKey();
                    // For a period with year Y and number 3, the last-year average column shows
                    // Y-1, the month column shows 'Y年3月', and the running total and average
                    // columns show Y.
                    if (StringUtils.equalsIgnoreCase("yrpg_lastyearavgamount", fieldKey)) {
                        LocaleString caption = decimalReportColumn.getCaption();
                        caption.setLocaleValue_zh_CN((periodyear - 1) + "年月均销售额/万");
                    }
                    if (StringUtils.equalsIgnoreCase("yrpg_nowamount", fieldKey)) {
                        LocaleString caption = decimalReportColumn.getCaption();
                        caption.setLocaleValue_zh_CN(periodyear + "年" + periodnumber + "月销售额/万");
                    }
                    if (StringUtils.equalsIgnoreCase("yrpg_sumamount", fieldKey)) {
                        LocaleString caption = decimalReportColumn.getCaption();
                        caption.setLocaleValue_zh_CN(periodyear + "年累计销售额/万");
                    }
                    if (StringUtils.equalsIgnoreCase("yrpg_sumavgamount", fieldKey)) {
                        LocaleString caption = decimalReportColumn.getCaption();
                        caption.setLocaleValue_zh_CN(periodyear + "年月均销售额/万");
                    }
                }
                // This check runs independently of the one above and renames only the growth-rate
                // column.
                if (abstractReportColumn instanceof ReportColumn) {
                    ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                    String fieldKey = reportColumn.getFieldKey();
                    if (StringUtils.equalsIgnoreCase("yrpg_growthrate", fieldKey)) {
                        LocaleString caption = reportColumn.getCaption();
                        caption.setLocaleValue_zh_CN("较" + (periodyear - 1) + "年月均增长率");
                    }
                }
            }

        }
        // Captions are changed on the column objects in place, and the same list is then handed to
        // the base implementation.
        return super.getColumns(reportColumns);
    }
}
