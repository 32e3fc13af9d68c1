/*
 * Builds the rows of the entry grid yrpg_entryentity when the form's new data is created.
 * getPreData runs first and fills the period fields (current period, year, month and earlier
 * period ids) that every later query reads. The year's targets come from the org target bill in
 * three variants: total, product '26' (lq) and the other products (non-lq). They are left-joined
 * onto the enabled org configs by org id. Completed amounts are then summed from sales-flow lists,
 * taken for this period and for the earlier periods of the year, and matched to orgs through
 * province-to-customer links. Rate strings are computed from these totals and written row by row
 * into the grid.
 */
package yrpg.retai.slm.rb.plugin.report;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.constant.RepMonthConstant;

/**
 * 零售工作分析报表
 */
public class RetailWorkAnalysisReportFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * 当前期间信息
     */
    private DynamicObject periodByDate;
    /**
     * 本年本期之前的期间id
     */
    private List<Long> periods;
    /**
     * Fiscal year of the current period; used as the target bill year filter and as the year for
     * earlier-period lookup.
     */
    private int year;
    /**
     * 本期所属月份
     */
    private int month;

    /**
     * 去年年份
     */
    private int lastYear;


    /**
     * 预处理原始数据，本期，去年，年份等内容
     */
    private void getPreData() {
        // Needs at least one period type numbered YXQJ, because only the first loaded row's id is
        // used.
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        Date nowDate = new Date();
        QFilter beginDateQFilter = new QFilter("beginDate", "<=", nowDate);
        // Together with the begin-date filter, this picks the period whose date range contains the
        // current moment.
        QFilter endDateQFilter = new QFilter("enddate", ">=", nowDate);

        QFilter periodTypeQFilter = new QFilter("periodtype", "=", periodtypeid);
        // Adjustment periods are excluded here and again in the earlier-period query, so only
        // regular periods count.
        QFilter adjustPeriodQFilter = new QFilter("isadjustperiod", "=", '0');
        // loadSingle must find a matching period; the getInt calls below read from its result
        // directly.
        periodByDate = BusinessDataServiceHelper.loadSingle("bd_period", "id,name,number,beginDate,enddate,periodyear,periodnumber", new QFilter[]{beginDateQFilter, endDateQFilter, periodTypeQFilter, adjustPeriodQFilter});
        year = periodByDate.getInt("periodyear");
        lastYear = year - 1;
        month = periodByDate.getInt("periodnumber");
        QFilter periodYearQFilter = new QFilter("periodyear", "=", year);
        // Strictly earlier period numbers of the same year: with month 5 this keeps periods 1 to
        // 4. The current period is left out because it is queried on its own.
        QFilter periodNumberQFilter = new QFilter("periodnumber", "<", month);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_period", "id,name,number,beginDate,enddate,periodyear,periodnumber", new QFilter[]{adjustPeriodQFilter, periodTypeQFilter, periodYearQFilter, periodNumberQFilter});
        periods = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

    }

    /**
     * Builds the whole report in this callback. The entry grid is cleared and refilled on each
     * call, so rows never accumulate.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取期间信息
        getPreData();
        //1、定义sql语句需要使用的筛选条件
        QFilter enableQFilter = new QFilter("enable","=","1");
        // Status C limits both the target bills and the province-retail configs read by
        // getUpcustomer.
        QFilter billStatusQFilter = new QFilter("billstatus","=","C");
        // The target bill stores its year as a string, so the int year is converted before
        // filtering.
        QFilter yearQFilter = new QFilter("yrpg_periodyear","=",String.valueOf(year));

        //2、查询启用的底商配置列表

        DataSet bottomDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"yrpg_jyykyc_orgcfg","name as yrpg_name,yrpg_priority,yrpg_org",new QFilter[]{enableQFilter},"yrpg_priority asc");
        //3、获取1月至本月的月目标求和表达式，参数：取数截止月份，取数实体名称，取数目标纬度名称
        String sumTargetStrings = getTargetString(month,"entryentity","");
        //4、查询目标录入列表中当前年对应的月份
        DataSet sumTargetDataSet = getTarget(yearQFilter, billStatusQFilter, "entryentity", "yrpg_orgnumber", "yrpg_lastsaleamount", String.valueOf(month), sumTargetStrings);

        /*5、关联原始数据集和目标数据集，组织id关联，选择字段（底商名称、组织、去年销售额、本月月目标、本年1月至本月的月目标之和）。
        完成后原始底商名称和组织id的数据集关联了同期销售和本年对于本月份的月目标还有从1月到当前本月的月目标汇总*/

        bottomDataSet = bottomDataSet.leftJoin(sumTargetDataSet).on("yrpg_org", "orgId").select("yrpg_name", "yrpg_org", "yrpg_lastsaleamount", "yrpg_avgmonthtarget", "sumTarget").finish();
        // With month 3 the lq sum reads yrpg_entryentity.yrpg_lq1+yrpg_lq2+yrpg_lq3, and the
        // current-month column is yrpg_lq3.
        String lqTargetStrings = getTargetString(month,"yrpg_entryentity","lq");
        DataSet lqTargetDataSet = getTarget(yearQFilter, billStatusQFilter, "yrpg_entryentity", "yrpg_orgnumberlq", "yrpg_saleamountlq", "lq" + month,lqTargetStrings);
        // getTarget always returns the same four column names. Each variant is renamed here so the
        // later joins do not collide with the total columns.
        lqTargetDataSet =  lqTargetDataSet.select("orgId,yrpg_lastsaleamount as lqlastsaleamount,yrpg_avgmonthtarget as yrpg_lqavgmonthtarget,sumTarget as lqsumTarget");
        // Same as the lq variant, with the dislq prefix and its own entry, org field and sales
        // field; with month 3 the current column is yrpg_dislq3.
        String notLqTargetStrings = getTargetString(month,"yrpg_dislqentryentity","dislq");
        DataSet notLqTargetDataSet = getTarget(yearQFilter, billStatusQFilter, "yrpg_dislqentryentity", "yrpg_orgnum", "yrpg_saleamount", "dislq" + month,notLqTargetStrings);
        notLqTargetDataSet = notLqTargetDataSet.select("orgId,yrpg_lastsaleamount as notlqlastsaleamount,yrpg_avgmonthtarget as yrpg_notlqavgmonthtarget,sumTarget as notLqsumTarget");
        /**
         * 关联后结果集
         * yrpg_name: 底商名称 string
         * yrpg_org: 组织id long
         * yrpg_lastsaleamount: 去年本月销售额 decimal
         * yrpg_avgmonthtarget: 本年本月月度目标 decimal
         * sumTarget: 本年至今的月度目标汇总 decimal
         * lqlastsaleamount: 去年里程销售额 decimal
         * yrpg_lqavgmonthtarget: 本年当前月里程月目标 decimal
         * lqsumTarget: 本年至今里程月目标汇总 decimal
         * notlqlastsaleamount: 去年非里程销售额 decimal
         * yrpg_notlqavgmonthtarget: 本年当前月度非里程月目标 decimal
         * notLqsumTarget: 本年至今非里程月目标汇总 decimal
         */
        bottomDataSet = bottomDataSet.leftJoin(lqTargetDataSet).on("yrpg_org", "orgId").select("yrpg_name", "yrpg_org", "yrpg_lastsaleamount", "yrpg_avgmonthtarget", "sumTarget", "lqlastsaleamount", "yrpg_lqavgmonthtarget", "lqsumTarget").finish();
        // Each join repeats the full column list, so a new column must be added to every later
        // select or it is dropped. Left joins keep every enabled config row and leave null where
        // an org has no target.
        bottomDataSet = bottomDataSet.leftJoin(notLqTargetDataSet).on("yrpg_org", "orgId").select("yrpg_name", "yrpg_org", "yrpg_lastsaleamount", "yrpg_avgmonthtarget", "sumTarget", "lqlastsaleamount", "yrpg_lqavgmonthtarget", "lqsumTarget", "notlqlastsaleamount", "yrpg_notlqavgmonthtarget", "notLqsumTarget").finish();

        //获取自主上传数据
        DataSet customerDataSet = getUpcustomer(billStatusQFilter);
        List<Long> nowMonthList = new ArrayList<>();
        // A one-element list so the current period can go through the same filter builder as the
        // list of earlier periods.
        nowMonthList.add(periodByDate.getLong("id"));
        QFilter monthSaleQFilters = getMonthSaleQFilters(nowMonthList);
        // The current month reads entity yrpg_re_rebusinesslis_rb, while the earlier months below
        // read yrpg_re_rebusinesslist.
        DataSet reBizListDataSet = getSumReBizList("yrpg_re_rebusinesslis_rb", monthSaleQFilters, customerDataSet);

        //获取底商本期完成
        DataSet lqCopy = reBizListDataSet.copy().filter("yrpg_mainproductnew = '26'");
        lqCopy = lqCopy.groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish();
        DataSet byLqDataSet = lqCopy.select("orgId,yrpg_examineamount as yrpg_by_lq_complete");
        DataSet notLqCopy = reBizListDataSet.copy().filter("yrpg_mainproductnew != '26'");
        notLqCopy = notLqCopy.groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish();
        DataSet byNotLqDataSet = notLqCopy.select("orgId,yrpg_examineamount as yrpg_by_notlq_complete");


        // Sums all products per org, so when an org has both kinds this month, its total equals
        // its lq plus its non-lq completion.
        DataSet byCxDataSet = reBizListDataSet.copy().groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish().select("orgId,yrpg_examineamount as yrpg_by_cx_complete");


        //本期累计
        DataSet ljLqDataSet = byLqDataSet.copy().select("orgId,yrpg_by_lq_complete as yrpg_lj_lq_complete");

        // The cumulative sets start as renamed copies of this month's figures. For January they
        // stay as they are, because no earlier period exists.
        DataSet ljNotLqDataSet = byNotLqDataSet.copy().select("orgId,yrpg_by_notlq_complete as yrpg_lj_notlq_complete");

        DataSet ljCxDataSet = byCxDataSet.copy().select("orgId,yrpg_by_cx_complete as yrpg_lj_cx_complete");

        bottomDataSet = bottomDataSet.leftJoin(byLqDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete").finish();
        bottomDataSet = bottomDataSet.leftJoin(byNotLqDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete","yrpg_by_notlq_complete").finish();
        bottomDataSet = bottomDataSet.leftJoin(byCxDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete","yrpg_by_notlq_complete","yrpg_by_cx_complete").finish();
        // For January the earlier-period list is empty, so the year-to-date query is skipped
        // entirely.
        if(month != 1){
            //获取年初至今自主上传数据
            QFilter monthsSaleQFilters = getMonthSaleQFilters(periods);
            DataSet allPeriodsDataSet = getSumReBizList("yrpg_re_rebusinesslist", monthsSaleQFilters, customerDataSet);
            // When the earlier periods have no qualifying rows, the cumulative values stay equal
            // to the current month.
            if (allPeriodsDataSet != null && !allPeriodsDataSet.isEmpty()) {
                //获取底商往期完成
                DataSet earlierLqCopy = allPeriodsDataSet.copy().filter("yrpg_mainproductnew = '26'");
                DataSet earlierNotLqCopy = allPeriodsDataSet.copy().filter("yrpg_mainproductnew != '26'");
                DataSet earlierCopy = allPeriodsDataSet.copy();

                earlierLqCopy = earlierLqCopy.groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish();
                earlierLqCopy = earlierLqCopy.select("orgId,yrpg_examineamount as yrpg_lj_lq_complete");
                // Union then regroup adds earlier months onto the current one per org. For
                // example, 5.00 this month plus 12.30 before gives 17.30; an org present in only
                // one side keeps its single value.
                ljLqDataSet = ljLqDataSet.union(earlierLqCopy).groupBy(new String[]{"orgId"}).sum("yrpg_lj_lq_complete").finish();

                earlierNotLqCopy = earlierNotLqCopy.groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish();
                earlierNotLqCopy = earlierNotLqCopy.select("orgId,yrpg_examineamount as yrpg_lj_notlq_complete");
                ljNotLqDataSet = ljNotLqDataSet.union(earlierNotLqCopy).groupBy(new String[]{"orgId"}).sum("yrpg_lj_notlq_complete").finish();


                earlierCopy = earlierCopy.groupBy(new String[]{"orgId"}).sum("yrpg_examineamount").finish();
                earlierCopy = earlierCopy.select("orgId,yrpg_examineamount as yrpg_lj_cx_complete");
                // The total cumulative sums earlier rows of all products, mirroring how the
                // monthly total is built.
                ljCxDataSet = ljCxDataSet.union(earlierCopy).groupBy(new String[]{"orgId"}).sum("yrpg_lj_cx_complete").finish();
            }
        }

        bottomDataSet = bottomDataSet.leftJoin(ljLqDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete","yrpg_by_notlq_complete","yrpg_by_cx_complete","yrpg_lj_lq_complete").finish();
        bottomDataSet = bottomDataSet.leftJoin(ljNotLqDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete","yrpg_by_notlq_complete","yrpg_by_cx_complete","yrpg_lj_lq_complete","yrpg_lj_notlq_complete").finish();
        // After this join every column used by the rate expressions is present. Orgs without sales
        // in a set keep null in the matching completion columns.
        bottomDataSet = bottomDataSet.leftJoin(ljCxDataSet).on("yrpg_org","orgId").select("yrpg_name","yrpg_org","yrpg_lastsaleamount","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_lq_complete","yrpg_by_notlq_complete","yrpg_by_cx_complete","yrpg_lj_lq_complete","yrpg_lj_notlq_complete","yrpg_lj_cx_complete").finish();

        /**
         * 以上结果集
         * 上述解释+所有底商本月完成+以及截至当前月份的累计完成
         * yrpg_name: 底商名称 string
         * yrpg_org: 组织id long
         * yrpg_lastsaleamount: 去年本月销售额 decimal
         * yrpg_avgmonthtarget: 本年本月月度目标 decimal
         * sumTarget: 本年至今的月度目标汇总 decimal
         * yrpg_by_lq_complete 本月里程完成
         * yrpg_by_notlq_complete 本月非里程完成
         * yrpg_by_cx_complete 本月完成合计
         * yrpg_lj_lq_complete 本年至本月里程完成累计
         * yrpg_lj_notlq_complete 本年至本月非里程完成累计
         * yrpg_lj_cx_complete 本年至本月完成合计累计
         */

        //6、按照顺序拼接结果字段
        DataSet resultDataSet = bottomDataSet.select("yrpg_name,yrpg_avgmonthtarget,yrpg_by_cx_complete,concat((case when yrpg_by_cx_complete = 0 then 0 when yrpg_by_cx_complete = null then 0 when yrpg_avgmonthtarget = 0 then 0 when yrpg_avgmonthtarget = null then 0 else round(yrpg_by_cx_complete*100/yrpg_avgmonthtarget,2) end),'%') as yrpg_by_cx_rate,concat((case when yrpg_lj_cx_complete = 0 then 0 when yrpg_lj_cx_complete = null then 0 when sumTarget = 0 then 0 when sumTarget = null then 0 else round(yrpg_lj_cx_complete*100/sumTarget,2) end),'%') as yrpg_lj_cx_rate,lqlastsaleamount as yrpg_last_year_lqxse,yrpg_by_lq_complete as yrpg_by_lq_cx_complete,concat((case when yrpg_by_lq_complete = 0 then 0 when yrpg_by_lq_complete = null then 0 when lqlastsaleamount = 0 then 0 when lqlastsaleamount = null then 0 else round(yrpg_by_lq_complete*100/lqlastsaleamount,2) end),'%') as yrpg_by_cx_lq_rate,concat((case when yrpg_lj_lq_complete = 0 then 0 when yrpg_lj_lq_complete = null then 0 when lqlastsaleamount = 0 then 0 when lqlastsaleamount = null then 0 else round(yrpg_lj_lq_complete*100/lqlastsaleamount/" + month + ",2) end),'%') as yrpg_lj_cx_lq_rate,notlqlastsaleamount as yrpg_last_year_noxse,yrpg_by_notlq_complete as yrpg_by_no_complete,concat((case when yrpg_by_notlq_complete = 0 then 0 when yrpg_by_notlq_complete = null then 0 when notlqlastsaleamount = 0 then 0 when notlqlastsaleamount = null then 0 else round(yrpg_by_notlq_complete*100/notlqlastsaleamount,2)-100 end),'%') as yrpg_by_no_increaserate,concat((case when yrpg_lj_notlq_complete = 0 then 0 when yrpg_lj_notlq_complete = null then 0 when notlqlastsaleamount = 0 then 0 when notlqlastsaleamount = null then 0 else round(yrpg_lj_notlq_complete*100/notlqlastsaleamount/" + month + ",2)-100 end),'%') as yrpg_lj_no_increaserate");


        //7、开始补充单据体字段，并将查询到的结果集放入单据体
        getModel().getEntryEntity("yrpg_entryentity").clear();
        // Each rate in resultDataSet is built by a case expression that yields 0 when either
        // operand is zero or listed as null. Otherwise it multiplies by 100, rounds to 2 places
        // and appends '%'. The month number is spliced into the lj lq and lj non-lq expressions as
        // a literal divisor.
        if (resultDataSet != null && !resultDataSet.isEmpty()) {
            Iterator<Row> iterator = resultDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // createNewEntryRow returns the new row's index, which every setValue on this
                // iteration targets.
                int index = getModel().createNewEntryRow("yrpg_entryentity");
                getModel().setValue("yrpg_name", row.getString("yrpg_name"), index);
                // Scale 2, rounded half up: 12.345 becomes 12.35. A null value is
                // written as 0.00.
                getModel().setValue("yrpg_avgmonthtarget", (row.getBigDecimal("yrpg_avgmonthtarget") == null) ? 0.00 : row.getBigDecimal("yrpg_avgmonthtarget").setScale(2, RoundingMode.HALF_UP), index);
                getModel().setValue("yrpg_by_cx_complete", row.getString("yrpg_by_cx_complete"), index);
                // Month completion over month target: 45 against 60 gives round(4500/60,2) = 75,
                // shown with '%'.
                getModel().setValue("yrpg_by_cx_rate", row.getString("yrpg_by_cx_rate"), index);
                // Year-to-date total completion over sumTarget, the sum of the monthly targets
                // from month 1 to the current month.
                getModel().setValue("yrpg_lj_cx_rate", row.getString("yrpg_lj_cx_rate"), index);
                getModel().setValue("yrpg_last_year_lqxse", (row.getBigDecimal("yrpg_last_year_lqxse") == null) ? 0.00: row.getBigDecimal("yrpg_last_year_lqxse").setScale(2, RoundingMode.HALF_UP), index);
                getModel().setValue("yrpg_by_lq_cx_complete", (row.getBigDecimal("yrpg_by_lq_cx_complete") == null) ? 0.00: row.getBigDecimal("yrpg_by_lq_cx_complete").setScale(2, RoundingMode.HALF_UP), index);
                // This month's lq completion over the lq last-year sales amount, without
                // subtracting 100.
                getModel().setValue("yrpg_by_cx_lq_rate", row.getString("yrpg_by_cx_lq_rate"), index);
                // Also divided by the month number: in month 4, a cumulative 80 against 25 gives
                // 80*100/25/4 = 80, shown with '%'.
                getModel().setValue("yrpg_lj_cx_lq_rate", row.getString("yrpg_lj_cx_lq_rate"), index);
                getModel().setValue("yrpg_last_year_noxse", (row.getBigDecimal("yrpg_last_year_noxse") == null) ? 0.00: row.getBigDecimal("yrpg_last_year_noxse").setScale(2, RoundingMode.HALF_UP), index);
                getModel().setValue("yrpg_by_no_complete", (row.getBigDecimal("yrpg_by_no_complete") == null) ? 0.00: row.getBigDecimal("yrpg_by_no_complete").setScale(2, RoundingMode.HALF_UP), index);
                // Growth rather than ratio, because 100 is subtracted: 12 against 10 gives 120-100
                // = 20; 9 against 10 gives -10.
                getModel().setValue("yrpg_by_no_increaserate", row.getString("yrpg_by_no_increaserate"), index);
                // In month 3, a cumulative 33 against 10 gives 33*100/10/3 = 110, minus 100 = 10.
                getModel().setValue("yrpg_lj_no_increaserate", row.getString("yrpg_lj_no_increaserate"), index);
            }
        }
    }

    /**
     * 从目标中查询出对应所需的参数
     * @param yearQFilter  取数年份的筛选条件
     * @param billStatusQFilter  单据状态为审核完成的筛选条件
     * @param entryentity  取数实体单据体名称
     * @param orgFieldId 取数目标组织编号字段
     * @param lastYearAmountFieldString  取数去年销售额字段
     * @param fieldString  当月目标字段
     * @param sumTargetString   求和月目标汇总
     * @return 目标数据集
     */
    private DataSet getTarget(QFilter yearQFilter, QFilter billStatusQFilter, String entryentity, String orgFieldId, String lastYearAmountFieldString, String fieldString, String sumTargetString) {
        // With entry yrpg_entryentity, org field yrpg_orgnumberlq, sales field yrpg_saleamountlq
        // and field lq3, it selects yrpg_entryentity.yrpg_orgnumberlq as orgId and
        // yrpg_entryentity.yrpg_lq3 as yrpg_avgmonthtarget. The summed expression is wrapped in
        // parentheses as sumTarget. No sort order is given.
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_orgtarget", entryentity + "." + orgFieldId + " as orgId," + entryentity + "." + lastYearAmountFieldString + " as yrpg_lastsaleamount," + entryentity + ".yrpg_" + fieldString + " as yrpg_avgmonthtarget,(" + sumTargetString + ") as sumTarget", new QFilter[]{yearQFilter, billStatusQFilter}, null);
    }

    /**
     * 目标录入模型中查询字段拼接，并求各月月目标相加
     * @param monthNum	根据当前月份求取从1~本月月目标相加
     * @param entryentity	取数实体
     * @param fieldString	必传，求零售用""，求里程用"lq"，求非里程用"dislq"
     * @return 拼接后的求和表达式
     */
    private String getTargetString(int monthNum,String entryentity,String fieldString) {
        // Produces one term per month from 1 to monthNum, each term being the entry name, .yrpg_,
        // the prefix and the month number.
        StringBuilder targetStringBuilder = new StringBuilder();
        for (int i = 1; i <= monthNum; i++) {
            // Every term gets a trailing plus. For entryentity with prefix "" and monthNum 2 this
            // builds entryentity.yrpg_1+entryentity.yrpg_2+.
            targetStringBuilder.append(entryentity+".yrpg_").append(fieldString).append(i).append("+");
        }
        // Drops the final plus. monthNum must be at least 1: with 0 the builder is empty and
        // subSequence(0,-1) throws.
        return targetStringBuilder.subSequence(0,targetStringBuilder.length()-1).toString();
    }
    /**
     * 根据筛选条件及底商集合按组织和主营产品汇总考核金额,金额除以一万
     *
     * @param entityFlag 实体标识
     * @param filter     条件
     * @param upcustomer 上传底商信息
     * @return 汇总后的数据集
     */
    public DataSet getSumReBizList(String entityFlag, QFilter filter, DataSet upcustomer) {
        //获取底商
        DataSet copy = upcustomer.copy();
        //获取某个实体中所有信息
        DataSet reBizListDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityFlag, "yrpg_upcustomer.id customerid,yrpg_mainproductnew.number yrpg_mainproductnew," + RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT, new QFilter[]{filter}, null);

        //按组织和主营产品汇总考核金额,金额除以一万
        reBizListDataSet = reBizListDataSet.join(copy, JoinType.INNER).on("customerid", "customerid").select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,"yrpg_mainproductnew", RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT}).finish();
        // The grouped output is addressed as orgId and yrpg_examineamount by the caller, so the
        // two constants must resolve to those names.
        reBizListDataSet = reBizListDataSet.groupBy(new String[]{RepMonthConstant.FIELD_RPT_ORGID, "yrpg_mainproductnew"}).sum(RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT).finish();
        // Converts to units of ten thousand at 2 places: a summed 123456 becomes 12.35. Because
        // this runs per org and product, the caller's later sums add rounded values.
        reBizListDataSet = reBizListDataSet.select(RepMonthConstant.FIELD_RPT_ORGID + ",yrpg_mainproductnew,round(" + RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT + "/10000,2) " + RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT);

        return reBizListDataSet;
    }


    /**
     * 查询底商信息
     * @param orgCfgFilter 查询条件
     * @return orgId 组织id, customerid 客户id
     */
    public DataSet getUpcustomer(QFilter orgCfgFilter) {
        // The org number is exposed under the org id column name, which is the key getSumReBizList
        // carries through to its grouping.
        DataSet provinceRetailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_province_retail", "yrpg_provincenum.name as yrpg_province_name,yrpg_orgnumber as " + RepMonthConstant.FIELD_RPT_ORGID, new QFilter[]{orgCfgFilter}, null);

        //获取底商中各省份
        List<String> provinceNameList = new ArrayList<>();
        // Iterates a copy because provinceRetailDataSet is still needed for the join below. The
        // name list may hold duplicates when several orgs share a province.
        provinceRetailDataSet.copy().forEach(row -> {
            provinceNameList.add(row.getString("yrpg_province_name"));
        });

        //按省份查询客户信息
        DataSet customerDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_customer", "id as customerid,yrpg_province", new QFilter[]{new QFilter("yrpg_province", "in", provinceNameList)}, null);

        // The left join keeps orgs whose province has no customers, with a null customerid. Such
        // rows then drop out at the inner join in getSumReBizList.
        return provinceRetailDataSet.leftJoin(customerDataSet).on("yrpg_province_name", "yrpg_province").select(RepMonthConstant.FIELD_RPT_ORGID, "customerid").finish();
    }


    /**
     * 根据期间获取销售流水数据的筛选条件
     * @param periodIds 期间id集合
     * @return 筛选条件
     */
    public QFilter getMonthSaleQFilters(List<Long> periodIds) {
        QFilter flowLableNotin1A = new QFilter("yrpg_flowlabel.number", "!=", "1A");
        QFilter srcBillFilter = new QFilter("yrpg_flowbillnamesou", "=", "1");
        QFilter qylsNumberFilter = new QFilter("number", "=", RepMonthConstant.FIELD_QYLS_NUMBER);
        // Needs exactly one second-level sales team numbered with the constant. Its id is read
        // straight from the queryOne result.
        DynamicObject qyls = QueryServiceHelper.queryOne("yrpg_2nd_saleteam", "id", new QFilter[]{qylsNumberFilter});
        QFilter qylsFilter = new QFilter("yrpg_secsalesteam.id", "=", qyls.getLong("id"));
        // The filter is built from periodIds as given: the current month passes a one-id list, and
        // earlier months pass the ids gathered by getPreData.
        QFilter periodFilter = new QFilter("yrpg_period.id", "in", periodIds);
        QFilter flowstatusFilter = new QFilter("yrpg_flowstatus", "=", "3");
        // All five conditions are combined with AND: flow label not 1A, source bill name 1, the
        // chosen sales team, one of the listed periods, and flow status 3.
        return flowLableNotin1A.and(srcBillFilter.and(qylsFilter)).and(periodFilter).and(flowstatusFilter);
    }
}
