/*
 * Builds a retail performance analysis for a mobile form, one row per configured organization. The
 * instance initializer finds the non-adjusting period of type YXQJ that covers the creation date
 * and stores its year, its period number and the ids of the earlier periods of that year. Later,
 * afterCreateNewData calls getRows, which reads those fields. getRows starts from the enabled org
 * configuration rows and left-joins three kinds of data: targets from yrpg_orgtarget,
 * current-month sales and year-to-date sales from RptUtil. The sales are counted in total, for the
 * product numbered "26", and for all other products. It then turns the amounts into percentage
 * text, and setBodyRpt gives that DataSet to three mobile tables.
 */
package yrpg.retai.slm.rb.plugin.form.mob;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.RptUtil;

/**
 * <p>零售业务绩效业务分析</p>
 **/
public class RetailWorkAnalysisMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    /**
     * These fields are filled when each form instance is created, from the date of that moment.
     * The block needs a period type numbered YXQJ and a non-adjusting period that covers that
     * date. If either is missing, the block fails and the plug-in cannot be created.
     */
    private DynamicObject periodByDate;
    /**
     * Ids of the earlier non-adjusting YXQJ periods in the same period year, those with a lower
     * period number. The list is empty when the current period is number 1, and it is used only by
     * the year-to-date sales queries in getRows.
     */
    private List<Long> periods;
    /**
     * Period year of the covering period, which getRows turns into text to select yrpg_orgtarget
     * rows.
     */
    private int year;
    /**
     * Period number of the covering period. It is both the last monthly target field that gets
     * summed and the divisor in the year-to-date rates for the product numbered "26" and for the
     * other products. With month 3, target fields 1 to 3 are added.
     */
    private int month;
    private int lastYear;

    {
        //获取当前月份
        // 1.从期间类型核算期间 (YXQJ)
        // 2.得到orm对象
        final DynamicObject[] periodtype = BusinessDataServiceHelper.load(
                "bd_period_type"
                , "id,number"
                , new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // 3.拿到期间类型核算期间的id
        final long periodtypeid = periodtype[0].getLong("id");
        // 4.1根据当前日期来查询期间
        // 拿到当前日期
        final Date nowDate = new Date();
        // 4.2构建过滤条件
        //开始日期小于等于当前日期，结束日期大于等于当前日期
        final QFilter beginDateQFilter = new QFilter("beginDate", "<=", nowDate);
        // Both bounds are inclusive, so a period that starts or ends on the current date still
        // matches.
        final QFilter endDateQFilter = new QFilter("enddate", ">=", nowDate);
        // Uses the id of the first YXQJ period type loaded above.
        final QFilter periodTypeQFilter = new QFilter("periodtype", "=", periodtypeid);
        // Keeps adjusting periods out of both this lookup and the earlier-periods query below,
        // which reuses this filter.
        final QFilter adjustPeriodQFilter = new QFilter("isadjustperiod", "=", '0');
        //4.3查询
        periodByDate = BusinessDataServiceHelper.loadSingle("bd_period"
                , "id,name,number,beginDate,enddate,periodyear,periodnumber"
                , new QFilter[]{beginDateQFilter, endDateQFilter, periodTypeQFilter, adjustPeriodQFilter});
        // 4.4 拿到periodByDate的年度
        year = periodByDate.getInt("periodyear");

        // 拿到去年
        lastYear = year - 1;
        //拿到当前月份
        month = periodByDate.getInt("periodnumber");

        //查询当前年度中早于当前月的期间
        //4.6构建过滤条件
        final QFilter periodYearQFilter = new QFilter("periodyear", "=", year);
        // Strictly less than, so the current period is left out here. Its sales come from a
        // separate current-month query, and including it would count it twice in the year-to-date
        // totals.
        final QFilter periodNumberQFilter = new QFilter("periodnumber", "<", month);
        // Only the id column of these rows is read below.
        final DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "bd_period"
                , "id,name,number,beginDate,enddate,periodyear,periodnumber"
                , new QFilter[]{adjustPeriodQFilter, periodTypeQFilter, periodYearQFilter, periodNumberQFilter});

        //stream流操作
        periods = dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * Runs once the new bill data exists, so the period fields filled by the initializer are ready
     * for getRows.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        DataSet resultDataSet = this.getRows();
        // The same result DataSet is passed to all three table handlers.
        this.setBodyRpt(resultDataSet);
    }

    /*****************************************************数据集的构建*******************************************************/
    private DataSet getRows() {
        // enableQFilter and statusQFilter also select the product below, and enableQFilter limits
        // the org configuration rows that form the report's base.
        QFilter enableQFilter = new QFilter("enable", "=", "1");// 使用状态
        QFilter statusQFilter = new QFilter("status", "=", "C");// 状态
        QFilter billStatusQFilter = new QFilter("billstatus", "=", "C");// 单据状态
        // yrpg_periodyear is compared as text, so the int year is converted with String.valueOf.
        QFilter yearQFilter = new QFilter("yrpg_periodyear", "=", String.valueOf(year));
        //根据产品编码“26”的零卡获取当前产品id
        QFilter productNumberQFilter = new QFilter("number", "=","26");
        // The id of the product numbered "26" splits sales into lines whose main product is that
        // product and lines whose main product is any other.
        DynamicObject productDynamicObject = QueryServiceHelper.queryOne("yrpg_key_product","id",new QFilter[]{enableQFilter,statusQFilter,productNumberQFilter});
        long lqId = productDynamicObject.getLong("id");
        QFilter lqQFilter=new QFilter("yrpg_mainproductnew.id","=",lqId);
        QFilter notLqQFilter=new QFilter("yrpg_mainproductnew.id","!=",lqId);
        // Base of the report: enabled org configuration rows ordered by yrpg_priority. Every later
        // step is a left join on yrpg_org, so an org with no target or sales keeps its row, with
        // null values in those columns.
        DataSet bottomDataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_jyykyc_orgcfg",
                "name as yrpg_name,yrpg_priority,yrpg_org",
                new QFilter[]{enableQFilter},
                "yrpg_priority asc"
        );
        //月份累计目标
        String sumTargetStrings=this.getTargetString(month,"entryentity","");
        // Overall target from entryentity. The current month's field becomes yrpg_avgmonthtarget,
        // and sumTarget adds the fields from month 1 up. With month 3 that is entryentity.yrpg_3
        // and yrpg_1+yrpg_2+yrpg_3.
        DataSet sumTargetDataSet=this.getTarget(
                yearQFilter,
                billStatusQFilter,
                "entryentity",
                "yrpg_orgnumber",
                "yrpg_lastsaleamount",
                String.valueOf(month),
                sumTargetStrings);
        // The overall target's yrpg_lastsaleamount is left out of this select. Later only the two
        // per-product last-year amounts are kept.
        bottomDataSet=bottomDataSet.leftJoin(sumTargetDataSet).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget"})
                .finish();

        //零卡目标
        String lqTargetStrings=this.getTargetString(month,"yrpg_entryentity","lq");
        // Target entry for the product numbered "26". With month 3, it reads
        // yrpg_entryentity.yrpg_lq3 and sums yrpg_lq1 to yrpg_lq3.
        DataSet lqTargetDataSet=this.getTarget(
                yearQFilter,
                billStatusQFilter,
                "yrpg_entryentity",
                "yrpg_orgnumberlq",
                "yrpg_saleamountlq",
                "lq"+month,
                lqTargetStrings);
        // getTarget always returns columns named yrpg_lastsaleamount, yrpg_avgmonthtarget and
        // sumTarget. They are renamed here so they do not clash with the overall target columns
        // already in bottomDataSet.
        lqTargetDataSet=lqTargetDataSet.select("orgId,yrpg_lastsaleamount as lqlastsaleamount,yrpg_avgmonthtarget as yrpg_lqavgmonthtarget,sumTarget as lqsumTarget");
        //非零卡目标
        String notLqTargetStrings=this.getTargetString(month,"yrpg_dislqentryentity","dislq");
        // Target entry for the other products. It reads the yrpg_dislq fields and takes the
        // last-year amount from yrpg_saleamount.
        DataSet notLqTargetDataSet=this.getTarget(
                yearQFilter,
                billStatusQFilter,
                "yrpg_dislqentryentity",
                "yrpg_orgnum",
                "yrpg_saleamount",
                "dislq"+month,
                notLqTargetStrings);
        // Same renaming, with a notlq prefix, so these three columns do not collide with the ones
        // joined earlier.
        notLqTargetDataSet=notLqTargetDataSet.select("orgId,yrpg_lastsaleamount as notlqlastsaleamount,yrpg_avgmonthtarget as yrpg_notlqavgmonthtarget,sumTarget as notLqsumTarget");
        // Each join repeats the full column list. A new column must be added here and to every
        // later select, or it is dropped.
        bottomDataSet=bottomDataSet.leftJoin(lqTargetDataSet).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget"})
                .finish();
        bottomDataSet=bottomDataSet.leftJoin(notLqTargetDataSet).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget"})
                .finish();

        //本月完成及本月零卡完成
        DataSet customerDataSet= RptUtil.getUpcustomer(billStatusQFilter);
        // The current-month query covers only the period found by the initializer.
        List<Long> nowMonthList=new ArrayList<>();
        nowMonthList.add(periodByDate.getLong("id"));
        QFilter monthSaleQFilters=RptUtil.getMonthSaleQFilters(nowMonthList);
        // Current-month sales come from yrpg_re_rebusinesslis_rb. Earlier months are read further
        // down from yrpg_re_rebusinesslist, and both queries use the same customer DataSet.
        DataSet reBizListDataSet1=RptUtil.getReBizList("yrpg_re_rebusinesslis_rb",monthSaleQFilters,customerDataSet);
        //销售额使用审核金额
        reBizListDataSet1=reBizListDataSet1.select("orgId,yrpg_examineamount as yrpg_by_cx_complete");
        bottomDataSet=bottomDataSet.leftJoin(reBizListDataSet1).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete"})
                .finish();

        //累计完成
        DataSet reBizListDataSet2=reBizListDataSet1.copy().select("orgId,yrpg_by_cx_complete as yrpg_lj_cx_complete");
        // Stays null in period 1, when there are no earlier periods. The year-to-date value then
        // equals the current month.
        DataSet reBizListsDataSet=null;
        if (month!=1){
            //查询本年度当前月之前的期间
            QFilter monthsSaleQFilters=RptUtil.getMonthSaleQFilters(periods);
            reBizListsDataSet=RptUtil.getReBizList("yrpg_re_rebusinesslist",monthsSaleQFilters,customerDataSet).select("orgId,yrpg_examineamount as yrpg_lj_cx_complete");
        }

        // The union followed by groupBy on orgId adds this month to the earlier months for each
        // org. For example, 200 now and 300 earlier give 500. If the earlier data is null or
        // empty, the current-month copy is used as it is.
        if (reBizListsDataSet!=null&&!reBizListsDataSet.isEmpty()){
            //合并并分组聚合（效果相当于union all+group by 操作）
            reBizListDataSet2=reBizListDataSet2.union(reBizListsDataSet).groupBy(new String[]{"orgId"}).sum("yrpg_lj_cx_complete").finish();
        }
        bottomDataSet=bottomDataSet.leftJoin(reBizListDataSet2).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete","yrpg_lj_cx_complete"})
                .finish();

        //本月零卡完成金额
        QFilter lqBaseQFilter = monthSaleQFilters.copy();
        // The filter is copied before the product condition is added. monthSaleQFilters thus keeps
        // only the period condition and can be copied again for the other-products query.
        QFilter lqCopyQFilter=lqBaseQFilter.and(lqQFilter);
        // Same current-month sales source as above, limited to lines whose main product is the one
        // numbered "26".
        DataSet lqReBizListDataSet1= RptUtil.getReBizList("yrpg_re_rebusinesslis_rb",lqCopyQFilter,customerDataSet);
        //销售额使用审核金额
        lqReBizListDataSet1=lqReBizListDataSet1.select("orgId,yrpg_examineamount as yrpg_by_lq_complete");
        bottomDataSet=bottomDataSet.leftJoin(lqReBizListDataSet1).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete","yrpg_lj_cx_complete","yrpg_by_lq_complete"})
                .finish();

        //累计零卡完成
        DataSet lqReBizListDataSet2=lqReBizListDataSet1.copy().select("orgId,yrpg_by_lq_complete as yrpg_lj_lq_complete");
        DataSet lqReBizListDataSet=null;
        // Same year-to-date pattern as the overall sales, restricted to the product numbered "26".
        // A fresh period filter is built here, so the product condition goes only onto it.
        if (month!=1){
            //查询本年度当前月之前的期间
            QFilter monthsSaleQFilters=RptUtil.getMonthSaleQFilters(periods).and(lqQFilter);
            lqReBizListDataSet=RptUtil.getReBizList("yrpg_re_rebusinesslist",monthsSaleQFilters,customerDataSet).select("orgId,yrpg_examineamount as yrpg_lj_lq_complete");
        }

        // An org with sales of that product only in earlier months is left out of this grouped
        // result. Only rows in the current-month copy or the earlier data appear in the union.
        if (lqReBizListDataSet!=null&&!lqReBizListDataSet.isEmpty()){
            //合并并分组聚合（效果相当于union all+group by 操作）
            lqReBizListDataSet2=lqReBizListDataSet2.union(lqReBizListDataSet).groupBy(new String[]{"orgId"}).sum("yrpg_lj_lq_complete").finish();
        }
        bottomDataSet=bottomDataSet.leftJoin(lqReBizListDataSet2).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete","yrpg_lj_cx_complete","yrpg_by_lq_complete","yrpg_lj_lq_complete"})
                .finish();

        //本月非零卡完成金额
        QFilter notLqBaseQFilter = monthSaleQFilters.copy();
        // The second copy of the current-month filter gets the not-equal product condition, for
        // sales of all the other products.
        QFilter notLqCopyQFilter=notLqBaseQFilter.and(notLqQFilter);
        DataSet notLqReBizListDataSet1= RptUtil.getReBizList("yrpg_re_rebusinesslis_rb",notLqCopyQFilter,customerDataSet);
        //销售额使用审核金额
        notLqReBizListDataSet1=notLqReBizListDataSet1.select("orgId,yrpg_examineamount as yrpg_by_notlq_complete");
        bottomDataSet=bottomDataSet.leftJoin(notLqReBizListDataSet1).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete","yrpg_lj_cx_complete","yrpg_by_lq_complete","yrpg_lj_lq_complete","yrpg_by_notlq_complete"})
                .finish();

        //累计非零卡完成
        DataSet notLqReBizListDataSet2=notLqReBizListDataSet1.copy().select("orgId,yrpg_by_notlq_complete as yrpg_lj_notlq_complete");
        DataSet notLqReBizListDataSet=null;
        // Same year-to-date pattern for the other products, skipped in period 1.
        if (month!=1){
            //查询本年度当前月之前的期间
            QFilter monthsSaleQFilters=RptUtil.getMonthSaleQFilters(periods).and(notLqQFilter);
            notLqReBizListDataSet=RptUtil.getReBizList("yrpg_re_rebusinesslist",monthsSaleQFilters,customerDataSet).select("orgId,yrpg_examineamount as yrpg_lj_notlq_complete");
        }

        if (notLqReBizListDataSet!=null&&!notLqReBizListDataSet.isEmpty()){
            //合并并分组聚合（效果相当于union all+group by 操作）
            notLqReBizListDataSet2=notLqReBizListDataSet2.union(notLqReBizListDataSet).groupBy(new String[]{"orgId"}).sum("yrpg_lj_notlq_complete").finish();
        }
        // Last join. bottomDataSet now has sixteen columns, all of which the select below needs.
        bottomDataSet=bottomDataSet.leftJoin(notLqReBizListDataSet2).on("yrpg_org","orgId")
                .select(new String[]{"yrpg_name","yrpg_org","yrpg_avgmonthtarget","sumTarget","lqlastsaleamount","yrpg_lqavgmonthtarget","lqsumTarget","notlqlastsaleamount","yrpg_notlqavgmonthtarget","notLqsumTarget","yrpg_by_cx_complete","yrpg_lj_cx_complete","yrpg_by_lq_complete","yrpg_lj_lq_complete","yrpg_by_notlq_complete","yrpg_lj_notlq_complete"})
                .finish();
        // Rates are returned as text with '%' appended. Month is inlined as a number. For example,
        // yrpg_lj_lq_complete 500, lqlastsaleamount 1000 and month 4 give
        // round(500*100/1000/4,2) = 12.5, shown as "12.5%".
        DataSet resultDataSet = bottomDataSet
                .select("yrpg_name,yrpg_avgmonthtarget,yrpg_by_cx_complete," +
                        "concat((case when yrpg_by_cx_complete = 0 then 0 " +
                        "when yrpg_by_cx_complete = null then 0 " +
                        "when yrpg_avgmonthtarget = 0 then 0 " +
                        "when yrpg_avgmonthtarget = null then 0 " +
                        "else round(yrpg_by_cx_complete*100/yrpg_avgmonthtarget,2) end),'%') as yrpg_by_cx_rate," +
                        "concat((case when yrpg_lj_cx_complete = 0 then 0 " +
                        "when yrpg_lj_cx_complete = null then 0 " +
                        "when sumTarget = 0 then 0 " +
                        "when sumTarget = null then 0 " +
                        "else round(yrpg_lj_cx_complete*100/sumTarget,2) end),'%') as yrpg_lj_cx_rate," +
                        "lqlastsaleamount as yrpg_last_year_lqxse," +
                        "yrpg_by_lq_complete as yrpg_by_lq_cx_complete," +
                        "concat((case when yrpg_by_lq_complete = 0 then 0 " +
                        "when yrpg_by_lq_complete = null then 0 " +
                        "when lqlastsaleamount = 0 then 0 " +
                        "when lqlastsaleamount = null then 0 " +
                        "else round(yrpg_by_lq_complete*100/lqlastsaleamount,2) end),'%') as yrpg_by_cx_lq_rate," +
                        "concat((case when yrpg_lj_lq_complete = 0 then 0 " +
                        "when yrpg_lj_lq_complete = null then 0 " +
                        "when lqlastsaleamount = 0 then 0 " +
                        "when lqlastsaleamount = null then 0 " +
                        "else round(yrpg_lj_lq_complete*100/lqlastsaleamount/" + month + ",2) end),'%') as yrpg_lj_cx_lq_rate," +
                        "notlqlastsaleamount as yrpg_last_year_noxse," +
                        "yrpg_by_notlq_complete as yrpg_by_no_complete," +
                        "concat((case when yrpg_by_notlq_complete = 0 then 0 " +
                        "when yrpg_by_notlq_complete = null then 0 " +
                        "when notlqlastsaleamount = 0 then 0 " +
                        "when notlqlastsaleamount = null then 0 " +
                        "else round(yrpg_by_notlq_complete*100/notlqlastsaleamount,2)-100 end),'%') as yrpg_by_no_increaserate," +
                        "concat((case when yrpg_lj_notlq_complete = 0 then 0 " +
                        "when yrpg_lj_notlq_complete = null then 0 " +
                        "when notlqlastsaleamount = 0 then 0 " +
                        "when notlqlastsaleamount = null then 0 " +
                        "else round(yrpg_lj_notlq_complete*100/notlqlastsaleamount/" + month + ",2)-100 end),'%') as yrpg_lj_no_increaserate");

        // The rates for the other products subtract 100 to give growth over last year. For
        // example, 1200 this month against 1000 last year gives 120 - 100 = 20, shown as "20%".
        return resultDataSet;

    }

    /**
     * Registers a listener on each of the three mobile tables. When a table asks for its data
     * handler, the listener gives it a new handler built over rows.
     */
    public void setBodyRpt(DataSet rows) {
        final MobTable mobTable = this.getControl("yrpg_mobtableap");
        mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler(rows)));

        final MobTable mobTable2 = this.getControl("yrpg_mobtableap1");
        mobTable2.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler2(rows)));

        final MobTable mobTable3 = this.getControl("yrpg_mobtableap2");
        mobTable3.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler3(rows)));

        // The refresh comes after the listeners are registered, so any data request it triggers
        // finds a handler.
        this.getView().updateView("yrpg_mobtableap");
        this.getView().updateView("yrpg_mobtableap1");
    }

    /**
     * Reads one entry of the approved yrpg_orgtarget rows for the year, unsorted. fieldString is
     * appended to "yrpg_", so a caller passes "3", "lq3" or "dislq3". sumTargetString is wrapped
     * in parentheses and becomes the computed column sumTarget.
     */
    private DataSet getTarget(QFilter yearQFilter,
                              QFilter billStatusQFilter,
                              String entryentity,
                              String orgFieldId,
                              String lastYearAmountFieldString,
                              String fieldString,
                              String sumTargetString) {
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_orgtarget",
                entryentity + "." + orgFieldId + " as orgId," +
                        entryentity + "." + lastYearAmountFieldString + " as yrpg_lastsaleamount," +
                        entryentity + ".yrpg_" + fieldString + " as yrpg_avgmonthtarget," +
                        "(" + sumTargetString + ") as sumTarget",
                new QFilter[]{yearQFilter, billStatusQFilter},
                null
        );
    }
    /**
     * Joins the monthly fields with plus signs. For example, monthNum 2, "yrpg_entryentity" and
     * "lq" give "yrpg_entryentity.yrpg_lq1+yrpg_entryentity.yrpg_lq2". monthNum must be at least
     * 1: with 0 the builder stays empty and subSequence(0, -1) throws.
     */
    private String getTargetString(int monthNum,String entryentity,String fieldString) {
        //累计目标
        StringBuilder targetStringBuilder= new StringBuilder();
        for (int i=1;i<=monthNum;i++){
            targetStringBuilder.append(entryentity).append(".yrpg_").append(fieldString).append(i).append("+");
        }
        // Removes the '+' left after the last field.
        return targetStringBuilder.subSequence(0,targetStringBuilder.length()-1).toString();
    }
}
