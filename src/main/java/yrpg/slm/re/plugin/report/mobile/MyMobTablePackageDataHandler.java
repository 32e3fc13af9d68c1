/*
 * Builds the rows of a mobile table that shows boxes sold per company, branch office, terminal
 * person, terminal and main product, both over the current period and for yesterday. The
 * constructor stores four selection collections from the form. When the table asks for data,
 * handleData gets a DataSet from queryDataSet. queryDataSet first calls getResultLSFilters to
 * compute the date bounds and build the filters. It then queries the rebate business list, works
 * out a box count for each row, sums it over the period and over yesterday, and left-joins the two
 * sums. The static helpers compute midnight bounds in the JVM's default time zone.
 */
package yrpg.slm.re.plugin.report.mobile;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class MyMobTablePackageDataHandler extends MobTablePackageDataHandler {
    /**
     * Date bounds written by getResultLSFilters on each query and read by queryDataSet to build
     * the day filter; they stay null until the first query runs.
     */
    private Date nowDateBeginDate = null;
    private Date dayBeforeBeginDate = null;
    private Date last26thDate = null;
    /**
     * Multi-select values from the form, where each element's fbasedataid is the picked record; an
     * empty collection adds no filter, so it places no restriction on that column.
     */
    private DynamicObjectCollection yrpg_createorg;
    private DynamicObjectCollection yrpg_branchoffic;
    private DynamicObjectCollection yrpg_terminal;
    private DynamicObjectCollection yrpg_mainproductnew;

    public MyMobTablePackageDataHandler(DynamicObjectCollection yrpg_createorg, DynamicObjectCollection yrpg_branchoffic, DynamicObjectCollection yrpg_terminal, DynamicObjectCollection yrpg_mainproductnew) {
        this.yrpg_createorg = yrpg_createorg;
        this.yrpg_branchoffic = yrpg_branchoffic;
        this.yrpg_terminal = yrpg_terminal;
        this.yrpg_mainproductnew = yrpg_mainproductnew;
    }

    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
        List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
        DataSet datas = getDatas();
        int index = 0;
        while (datas.hasNext()) {
            Row next = datas.next();
            // Each row is built from the table's column template and numbered from 0 in the order
            // the DataSet yields groups; sums are set as strings, and a group with no sales
            // yesterday has no day value after the left join.
            MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index++, mobTableColumns);
            mobTableRowData.setValue("yrpg_createorgname", next.getString("yrpg_createorgname"));
            mobTableRowData.setValue("yrpg_branchofficename", next.getString("yrpg_branchofficename"));
            mobTableRowData.setValue("yrpg_terminalpersonname", next.getString("yrpg_terminalpersonname"));
            mobTableRowData.setValue("yrpg_terminalname", next.getString("yrpg_terminalname"));
            mobTableRowData.setValue("yrpg_mainproductnewname", next.getString("yrpg_mainproductnewname"));
            mobTableRowData.setValue("yrpg_actual_sales_box_day", next.getString("yrpg_actual_sales_box_day"));
            mobTableRowData.setValue("yrpg_actual_sales_box_mon", next.getString("yrpg_actual_sales_box_mon"));
            mobTableRowDataList.add(mobTableRowData);
        }
        datas.close();
        mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
        mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
        return mobTableHandleResult;
    }

    private DataSet getDatas() {
        DataSet dataSet = null;
        try {
            dataSet = queryDataSet();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dataSet;
    }

    //    返利业务列表
    private DataSet queryDataSet() {
        // This call must come first because, besides building the filters, it sets the three Date
        // fields that the day filter below formats.
        List<QFilter> resultFilters = getResultLSFilters();
        List<String> queryFieldList = new ArrayList<>();
        queryFieldList.add("createorg.name as yrpg_createorgname");
        queryFieldList.add("yrpg_branchofficenum.name as yrpg_branchofficename");
        queryFieldList.add("yrpg_terminalperson.name as yrpg_terminalpersonname");
        queryFieldList.add("yrpg_terminal.name as yrpg_terminalname");
        queryFieldList.add("yrpg_mainproduct as yrpg_mainproductnewname");
        queryFieldList.add("yrpg_baseqty");
        queryFieldList.add("yrpg_goods.yrpg_conversion_ratio as yrpg_conversion_ratio");
        queryFieldList.add("yrpg_bizdate");

//        返利业务列表
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_re_rebusinesslis_rb", String.join(",", queryFieldList), resultFilters.toArray(new QFilter[]{}), null);
        // Box count per source row: for example, a base quantity of 24 with a conversion ratio of
        // 0.5 gives 12.
        dataSet = dataSet.addField("yrpg_baseqty*yrpg_conversion_ratio", "yrpg_actual_sales_box");

        // The same pattern is passed to to_date in the filter strings below, so the two must stay
        // identical or the parsed bounds will shift.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
        String dayBeforeBeginDateStr = dateFormatter.format(dayBeforeBeginDate);
        String nowDateBeginDateStr = dateFormatter.format(nowDateBeginDate);
        // The copy leaves dataSet free for the month grouping below. The day window is [yesterday
        // 00:00, today 00:00). Yesterday's start is never before the last 26th: on the 27th both
        // fall on the 26th, and on the 1st yesterday is the previous month's last day. So day rows
        // are always a subset of the month rows.
        DataSet dayDataSet = dataSet.copy().filter("yrpg_bizdate < to_date('" + nowDateBeginDateStr + "','yyyy-MM-dd:HH:mm:ss')").filter("yrpg_bizdate >= to_date('" + dayBeforeBeginDateStr + "','yyyy-MM-dd:HH:mm:ss')");
        ArrayList<String> groupField = new ArrayList<>();
        groupField.add("yrpg_createorgname");
        groupField.add("yrpg_branchofficename");
        groupField.add("yrpg_terminalpersonname");
        groupField.add("yrpg_terminalname");
        groupField.add("yrpg_mainproductnewname");
        // Both sums group on the same five name columns the join matches on; grouping is by names,
        // not ids, so two records with equal names fall into one group.
        dayDataSet = dayDataSet.groupBy(groupField.toArray(new String[]{})).sum("yrpg_actual_sales_box", "yrpg_actual_sales_box_day").finish();
        dataSet = dataSet.groupBy(groupField.toArray(new String[]{})).sum("yrpg_actual_sales_box", "yrpg_actual_sales_box_mon").finish();
        // The left join keeps every month group and adds the day sum only where a matching group
        // had rows yesterday; the selected fields are all month columns plus that one day column.
        dataSet = dataSet.leftJoin(dayDataSet)
                .on("yrpg_createorgname", "yrpg_createorgname")
                .on("yrpg_branchofficename", "yrpg_branchofficename")
                .on("yrpg_terminalpersonname", "yrpg_terminalpersonname")
                .on("yrpg_terminalname", "yrpg_terminalname")
                .on("yrpg_mainproductnewname", "yrpg_mainproductnewname")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"yrpg_actual_sales_box_day"})
                .finish();

        return dataSet;
    }

    private List<QFilter> getResultLSFilters() {
        List<QFilter> qFilterList = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime last26th = getLast26th(now);
        LocalDateTime nowDateBegin = MyMobTablePackageDataHandler.getDayCurrentBegin(now);
        LocalDateTime dayBeforeBegin = MyMobTablePackageDataHandler.getDayBeforeBegin(now);
        last26thDate = convertToDate(last26th);
        nowDateBeginDate = convertToDate(nowDateBegin);
        dayBeforeBeginDate = convertToDate(dayBeforeBegin);
        // The month range is [last 26th, today 00:00), so today is never counted. On the 26th
        // itself it starts at last month's 26th.
        QFilter qFilter = new QFilter("yrpg_bizdate", ">=", last26thDate).and(new QFilter("yrpg_bizdate", "<", nowDateBeginDate));
        qFilterList.add(qFilter);
        qFilterList.add(new QFilter("yrpg_flowbillnamesou", "=", "9"));
        // Terminal persons whose rows the user may see: the user's own id plus each entry person
        // listed in the permission record whose yrpg_person is the current user; without such a
        // record only the user's own rows match.
        ArrayList<Long> ids = new ArrayList<>();
        long currUserId = RequestContext.get().getCurrUserId();
        ids.add(currUserId);
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("yrpg_dbkhcxqx", "yrpg_dbkhckfwfl,yrpg_dbkhckfwfl.yrpg_entryperson", new QFilter("yrpg_person.id", "=", currUserId).toArray());
        if (permission != null) {
            for (DynamicObject object : permission.getDynamicObjectCollection("yrpg_dbkhckfwfl")) {
                ids.add(object.getLong("yrpg_entryperson.id"));
            }
        }
        qFilterList.add(new QFilter("yrpg_terminalperson.id", "in", ids));
        List<Long> branchofficIds = this.yrpg_branchoffic.stream()
                .map(dr -> dr.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        if (branchofficIds != null && branchofficIds.size() > 0) {
            qFilterList.add(new QFilter("yrpg_branchofficenum.id", "in", branchofficIds));
        }
        List<Long> terminalIds = this.yrpg_terminal.stream()
                .map(dr -> dr.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        if (terminalIds != null && terminalIds.size() > 0) {
            qFilterList.add(new QFilter("yrpg_terminal.id", "in", terminalIds));
        }
        // Main products are matched by the selected records' names, since yrpg_mainproduct is read
        // and compared as a name value, not through an id.
        List<String> mainproductnewNames = this.yrpg_mainproductnew.stream()
                .map(dr -> dr.getString("fbasedataid.name"))
                .collect(Collectors.toList());
        if (mainproductnewNames != null && mainproductnewNames.size() > 0) {
            qFilterList.add(new QFilter("yrpg_mainproduct", "in", mainproductnewNames));
        }
        List<Long> areaIds = this.yrpg_createorg.stream()
                .map(dr -> dr.getLong("fbasedataid.id"))
                .collect(Collectors.toList());
        if (areaIds != null && areaIds.size() > 0) {
            qFilterList.add(new QFilter("createorg.id", "in", areaIds));
        }

        return qFilterList;
    }

    /**
     * Gives the start of the month window: the 26th at 00:00 of this month after the 26th,
     * otherwise the 26th of last month. On the 10th and on the 26th it gives last month's 26th;
     * on the 27th, this month's 26th. Every month has a 26th, so withDayOfMonth cannot fail here.
     */
    public static LocalDateTime getLast26th(LocalDateTime dateTime) {
        int dayOfMonth = dateTime.getDayOfMonth();
        LocalDateTime result;
        if (dayOfMonth <= 26) {
            result = dateTime.minusMonths(1).withDayOfMonth(26);
        } else {
            result = dateTime.withDayOfMonth(26);
        }
        return result.withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    /**
     * Today at 00:00, the exclusive upper bound of both the month window and the day window.
     */
    public static LocalDateTime getDayCurrentBegin(LocalDateTime dateTime) {
        return dateTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    /**
     * Yesterday at 00:00, the lower bound of the day window; minusDays crosses month and year
     * ends, so on the 1st it gives the previous month's last day.
     */
    public static LocalDateTime getDayBeforeBegin(LocalDateTime dateTime) {
        return dateTime.minusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
    }

    /**
     * Reads the local time in the JVM's default zone, the same zone LocalDateTime.now() uses, so
     * the bounds match the server clock.
     */
    public static Date convertToDate(LocalDateTime localDateTime) {
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
