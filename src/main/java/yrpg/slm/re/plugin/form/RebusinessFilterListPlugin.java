/*
 * A list plugin that ties the "yrpg_period.id" filter to the "useorg.id" filter. When the filter
 * panel is built, the selected org ids are read and looked up in "yrpg_rb_triggerbase_exp". The
 * period ids found there become the period column's defaults. On each search, if the use-org
 * filter was the one searched, the period entries in the custom filter are rewritten in place the
 * same way, and then a set of toolbar items is made visible. The static getPeriodByDate helper
 * loads the "bd_period" row whose date range contains a given date.
 */
package yrpg.slm.re.plugin.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class RebusinessFilterListPlugin extends AbstractListPlugin implements Plugin {

    /**
     * 列表界面初始化：按使用组织设置基期过滤的默认值
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 简单过滤面板，自定义过滤条件

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();

        // 使用组织
        FilterColumn orgCommon = commonFilterColumns.stream().filter(x -> "useorg.id".equals(x.getFieldName())).findFirst().orElse(null);
        // Starts empty, so if there is no "useorg.id" column the period column gets an empty
        // default list rather than keeping its own.
        List<String> periodIds = new ArrayList<>();
        if (orgCommon != null) {
            // A control filter registered for the same field name replaces the column's own
            // defaults, so a value set by the context wins.
            List<Object> value = orgCommon.getDefaultValues();
            if (orgCommon.getContext() != null && orgCommon.getContext().getControlFilters() != null
                    && orgCommon.getContext().getControlFilters().getFilters() != null
                    && orgCommon.getContext().getControlFilters().getFilters().containsKey(orgCommon.getFieldName())) {
                value = ((ControlFilter) orgCommon.getContext().getControlFilters().getFilters().get(orgCommon.getFieldName())).getValue();
            }
            // Each value is parsed through toString, so "100" and 100 both become 100L; a value
            // that is not numeric throws NumberFormatException.
            List<Long> orgIds = value.stream().map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
            // Several rows can carry the same period, and duplicates are kept here, unlike the
            // search path.
            DynamicObjectCollection periods = QueryServiceHelper.query("yrpg_rb_triggerbase_exp", "yrpg_period.id"
                    , new QFilter[]{new QFilter("org.id", "in", orgIds)});
            if (periods != null) {
                // Ids are turned into strings by concatenation, so 123L becomes "123".
                periodIds = periods.stream().map(x -> x.getLong("yrpg_period.id") + "").collect(Collectors.toList());
            }
        }

        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            // Only the period column is changed; every other common column keeps its defaults.
            if ("yrpg_period.id".equals(fieldName)) {//基期
                commonFilterColumn.setDefaultValues(periodIds.toArray());
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            // The first entry under "FieldName" names the field the user just searched on, and
            // that entry must be present.
            String fieldName = (String) currentCommonFilter.get("FieldName").get(0);
            // Blank values are dropped before parsing, so a cleared org selection gives an empty
            // list instead of an exception; values of another field are not parsed.
            List<Long> orgIds = currentCommonFilter.get("Value").stream().filter(x -> "useorg.id".equals(fieldName) && !StringUtils.isEmpty(x.toString())).map(x -> Long.valueOf(x.toString())).collect(Collectors.toList());
            // Period values are recomputed only when the search came from the use-org filter; any
            // other search leaves them untouched.
            if ("useorg.id".equals(fieldName)) {
                // Each entry in "customfilter" is a map whose "FieldName" and "Value" lists
                // describe one custom filter row.
                List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("customfilter");
                for (Map<String, List<Object>> map : customfilter) {
                    if ("yrpg_period.id".equals(map.get("FieldName").get(0))) {
                        DynamicObjectCollection periods = QueryServiceHelper.query("yrpg_rb_triggerbase_exp", "yrpg_period.id"
                                , new QFilter[]{new QFilter("org.id", "in", orgIds)});
                        if (periods != null) {
                            List<Object> periodValues = map.get("Value");

                            // Duplicates are removed so that a period shared by several selected
                            // orgs appears once.
                            List<Object> periodIds = periods.stream().map(x -> x.getLong("yrpg_period.id") + "").distinct().collect(Collectors.toList());
                            // The Value list is changed in place, so the rewritten periods are
                            // what the search goes on to use.
                            periodValues.clear();
                            periodValues.addAll(periodIds);
                        }

                    }
                }
            }
        }

        // 控制按钮状态 部分按钮显示出来
        this.getView().setVisible(Boolean.TRUE, "baritemap", "yrpg_recaculate", "tbldel", "tblaudit",
                "yrpg_baritemap", "tblrefresh", "tblclose", "yrpg_pushexp");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only delegates; no list filter is added here.
        super.setFilter(e);
    }

    /**
     * 根据日期查询对应的会计期间
     */
    public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
        // A null selectField falls back to the id, name, number, date range, year and
        // period-number columns.
        if (selectField == null) {
            selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
        }
        // Together, the two date filters pick the period whose range includes the date on both
        // ends, such as a date falling inside a month's begin and end dates.
        QFilter f = new QFilter("beginDate", "<=", date);
        QFilter g = new QFilter("enddate", ">=", date);
        QFilter t = new QFilter("periodtype", "=", periodType);
        // The flag is compared with the char '0', and period type must equal the given periodType.
        QFilter q = new QFilter("isadjustperiod", "=", '0');
        return BusinessDataServiceHelper.loadSingle("bd_period",
                selectField, new QFilter[]{f, g, t, q});
    }

}
