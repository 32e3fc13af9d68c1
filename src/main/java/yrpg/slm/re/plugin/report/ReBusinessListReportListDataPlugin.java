/*
 * Builds a sales report from terminal order rows, limited to the current user and the users
 * delegated to them. getResultLSFilters works out three midnights from the clock, stores them in
 * fields and returns the query filters. queryDataSet reads those fields afterwards, so it must
 * call the filter builder first. Rows from the latest 26th up to today are summed in boxes per
 * org, salesperson, terminal and main product. Yesterday's box total for the same key is then
 * left-joined beside each row.
 */
package yrpg.slm.re.plugin.report;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 销售上报表
 */
public class ReBusinessListReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    //执行日期当天零点
    private Date nowDateBeginDate = null;
    /**
     * These three dates are per-instance state, filled on every query by getResultLSFilters; they
     * stay null until that method has run.
     */
    private Date dayBeforeBeginDate = null;//24小时制系统日期前一天零点,用于查询前一天的销售数据
    //最近的26日零点
    private Date last26thDate = null;

    @Override
    public DataSet query(ReportQueryParam qParam, Object object) throws Throwable {
        FilterInfo filter = qParam.getFilter();
        DataSet  set  = null;
        // Any exception from building the data set is printed and then rethrown unchanged, so the
        // caller still sees the failure.
        try {
            set = queryDataSet(filter);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return set;
    }

    /**
     * 获取结果数据集
     */
    private DataSet queryDataSet(FilterInfo filter) {
        // Must run first: besides returning the filters, it sets dayBeforeBeginDate and
        // nowDateBeginDate, which the day-range filter below formats.
        List<QFilter> resultFilters = getResultLSFilters(filter);

        //查询订单数据
        List<String> queryFieldList = new ArrayList<>();
        queryFieldList.add("createorg.name as yrpg_createorgname");//业务单元
        queryFieldList.add("yrpg_branchofficenum.name as yrpg_branchofficename");//分管业务员
        queryFieldList.add("yrpg_terminalperson.name as yrpg_terminalpersonname");//专管业务员员
        queryFieldList.add("yrpg_terminal.name as yrpg_terminalname");//终端
        queryFieldList.add("yrpg_mainproduct as yrpg_mainproductnewname");//主品项
        queryFieldList.add("yrpg_baseqty");//物料基本数量
        queryFieldList.add("yrpg_goods.yrpg_conversion_ratio as yrpg_conversion_ratio");//转化率
        queryFieldList.add("yrpg_bizdate");
        // The aliases are the names grouped and joined on below. yrpg_baseqty times
        // yrpg_conversion_ratio becomes the box count; for example, base quantity 24 with ratio
        // 0.5 gives 12 boxes.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_re_rebusinesslis_rb", String.join(",", queryFieldList), resultFilters.toArray(new QFilter[0]), null);
        //添加销售箱
        dataSet = dataSet.addField("yrpg_baseqty*yrpg_conversion_ratio","yrpg_actual_sales_box");
        // This pattern must match the one in the to_date calls below, because the dates are turned
        // into text and parsed back inside the filter expression.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
        String dayBeforeBeginDateStr = dateFormatter.format(dayBeforeBeginDate);
        // The copy() below gives the day branch its own rows, so dataSet can still be grouped over
        // the whole range afterwards. Yesterday's rows run from the previous midnight up to, but
        // not including, today's midnight.
        String nowDateBeginDateStr = dateFormatter.format(nowDateBeginDate);
        //前一天的销售数据
        DataSet dayDataSet = dataSet.copy().filter("yrpg_bizdate < to_date('"+nowDateBeginDateStr+"','yyyy-MM-dd:HH:mm:ss')")
                .filter("yrpg_bizdate >= to_date('"+dayBeforeBeginDateStr+"','yyyy-MM-dd:HH:mm:ss')");
        // Both sums use these five names as the key, so at most one day row matches each period
        // row and the join adds no rows.
        ArrayList<String> groupField = new ArrayList<>();
        groupField.add("yrpg_createorgname");//业务单元
        groupField.add("yrpg_branchofficename");//分管业务员
        groupField.add("yrpg_terminalpersonname");//专管业务员员
        groupField.add("yrpg_terminalname");//终端
        groupField.add("yrpg_mainproductnewname");//主品项
        dayDataSet = dayDataSet.groupBy(groupField.toArray(new String[0])).sum("yrpg_actual_sales_box","yrpg_actual_sales_box_day").finish();
        //最近26日零点至当天零点的销量（箱）
        dataSet = dataSet.groupBy(groupField.toArray(new String[0])).sum("yrpg_actual_sales_box","yrpg_actual_sales_box_mon").finish();
        // The left join keeps every period row; a key with no sales yesterday gets a null
        // yrpg_actual_sales_box_day rather than zero. The select takes all fields of the grouped
        // period set plus the day sum.
        dataSet = dataSet.leftJoin(dayDataSet).on("yrpg_createorgname","yrpg_createorgname")
                .on("yrpg_branchofficename","yrpg_branchofficename")
                .on("yrpg_terminalpersonname","yrpg_terminalpersonname")
                .on("yrpg_terminalname","yrpg_terminalname")
                .on("yrpg_mainproductnewname","yrpg_mainproductnewname")
                .select(dataSet.getRowMeta().getFieldNames(),new String[]{"yrpg_actual_sales_box_day"}).finish();

        return dataSet;
    }
    /**
     * 组装过滤条件：业务日期范围、单据来源，以及当前用户及其授权用户
     */
    private List<QFilter> getResultLSFilters(FilterInfo filter) {
    	//业务评价过滤条件
        List<QFilter> qFilterList = new ArrayList<>();
        //根据当前时间取最近的26日零点 --示例 2022-06-22  结果2022-05-26 00:00:00
        LocalDateTime now = LocalDateTime.now();
        //获取26号零点当前月日期，不大于26取上月26号
        LocalDateTime last26th = getLast26th(now);
        //当前执行日期的零点,24小时制
        LocalDateTime nowDateBegin = getDayCurrentBegin(now);
        //系统日期前一天零点,用于查询前一天的销售数据
        LocalDateTime dayBeforeBegin = getDayBeforeBegin(now);
        
        // The conversion uses the server's default time zone, so these midnights are server-local
        // times.
        last26thDate= convertToDate( last26th );

        nowDateBeginDate=convertToDate(nowDateBegin );
        dayBeforeBeginDate=convertToDate( dayBeforeBegin );
        
        //业务日期 参考日志范围 上月26-到执行日前一天 
        QFilter qFilter = new QFilter("yrpg_bizdate",">=", last26thDate).and( new QFilter("yrpg_bizdate","<",nowDateBeginDate) );
        // Rows run from the last 26th midnight up to, but not including, today's midnight. Run on
        // the 26th itself, the range starts at last month's 26th.
        qFilterList.add(qFilter);

        qFilterList.add( new QFilter("yrpg_flowbillnamesou","=","9") );//终端订货单
        
        //加入取业务员字段
        ArrayList<Long> ids=new ArrayList<>();
        // The current user is always added, so the id list is never empty, even when no permission
        // record exists.
        long currUserId = RequestContext.get().getCurrUserId();
        ids.add( currUserId );//增加当前用户
        
        //查询代办客户查询权限 (yrpg_dbkhcxqx)
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("yrpg_dbkhcxqx",
                "yrpg_dbkhckfwfl,yrpg_dbkhckfwfl.yrpg_entryperson",
                new QFilter("yrpg_person.id", "=", currUserId).toArray());
        // With no permission record, only the user's own id remains. Each entry row of
        // yrpg_dbkhckfwfl adds one delegated person id, and repeats are not removed.
        if (permission!=null) {
			for (DynamicObject dynamicObject : permission.getDynamicObjectCollection("yrpg_dbkhckfwfl")) {
				ids.add( dynamicObject.getLong("yrpg_entryperson.id") );//增加当前用户授权的用户
			}
			//将当前用户所能看到的数据 作为filter in 数据 
		}
        
        // Rows whose yrpg_terminalperson is not in this list are excluded.
        qFilterList.add(new QFilter("yrpg_terminalperson.id", "in", ids));//代办客户查询权限 
        
        
        return qFilterList;
    }
    
    //获取最近的26日零点：当天不大于26取上月26日，否则取本月26日
    public static LocalDateTime getLast26th( LocalDateTime now) {
        LocalDateTime last26th;

        // Run on day 27 at 10:15, this gives the 26th of the same month at 00:00; run on March 5,
        // it gives February 26. Every month has a 26th, so withDayOfMonth(26) always succeeds.
        if (now.getDayOfMonth() <= 26) {
            // 如果当前日期中的天数不大于26，则使用上个月的26日
            last26th = now.minusMonths(1).withDayOfMonth(26);
        } else {
            // 否则使用当前月份的26日
            last26th = now.withDayOfMonth(26);
        }

        // 重置日期到天（移除时分秒）
        last26th = last26th.withHour(0).withMinute(0).withSecond(0).withNano(0);

        return last26th;
    }

    //获取 当前执行日期的零点,24小时制 
    public static LocalDateTime getDayCurrentBegin(LocalDateTime dateTime) {
        // Keeps the date and zeroes the time; for example, day 27 at 10:15:30 becomes day 27 at
        // 00:00:00.
        return dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
    }
    // 系统日期前一天零点,用于查询前一天的销售数据
    public static LocalDateTime getDayBeforeBegin(LocalDateTime dateTime) {
    	// The time is truncated first and then one day is stepped back, so any time on day 27
    	// gives day 26 at 00:00. minusDays rolls over month and year ends.
    	LocalDateTime nowDays = getDayCurrentBegin(dateTime);
        return nowDays.minusDays(1);
    }
    //LocalDateTime 转 Date
    public static Date convertToDate(LocalDateTime localDateTime) {
		// 使用系统默认时区进行转换
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
