// Stand-in for the host platform: a list page. It opens the filter panel with the layout's common filter columns
// (default values and control filters from the scenario: "filter" / "controlFilters": {field: [values]}), fires
// filterContainerInit, then loads the list: the panel's values become "field in values" filters, setFilter,
// and the rows. Actions: {"search": {field: [values], ...}} (the first column it sets is the one the user changed) fires
// filterContainerSearchClick and reloads; {"form": number, "pk"?: id, "actions": [...]} opens a form from the
// list (FormHost) and reloads afterwards.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListHost {
    private final Layout layout;
    private final FormView view;
    private final PrintStream out;
    private final List<FilterColumn> columns = new ArrayList<>();
    /** The panel's current values per column. */
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    private ListHost(Layout layout, JSONObject scenario, PrintStream out) {
        this.layout = layout;
        this.out = out;
        view = FormHost.open(layout, null);
        ControlFilters controlFilters = new ControlFilters();
        JSONObject cf = scenario.getJSONObject("controlFilters");
        for (String field : cf == null ? new ArrayList<String>() : cf.keySet()) {
            controlFilters.getFilters().put(field, new ControlFilter(cf.getJSONArray(field)));
        }
        FilterContext context = new FilterContext(controlFilters);
        JSONObject defaults = scenario.getJSONObject("filter");
        JSONArray specs = list().getJSONArray("filterColumns");
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            FilterColumn column = new FilterColumn(spec.getString("fieldName"), spec.getString("caption"), context);
            if (defaults != null && defaults.containsKey(column.getFieldName())) {
                column.setDefaultValues(defaults.getJSONArray(column.getFieldName()).toArray());
            }
            columns.add(column);
        }
    }

    public static void run(Layout layout, JSONObject scenario, PrintStream out) {
        ListHost host = new ListHost(layout, scenario, out);
        host.init();
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if (action.containsKey("search")) {
                host.search(action.getJSONObject("search"));
            } else if (action.containsKey("form")) {
                out.println("-- open " + action.getString("form"));
                FormHost.run(Layout.load(action.getString("form")), action, out);
                host.load();
            } else {
                throw new IllegalArgumentException("a list takes no action " + action);
            }
        }
    }

    private JSONObject list() {
        JSONObject list = layout.json().getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    /** Opens the filter panel: a control filter on a column holds its value, else the column's defaults. */
    private void init() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(columns);
        for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
            p.filterContainerInit(args);
        }
        for (FilterColumn column : columns) {
            ControlFilter held = column.getContext().getControlFilters().getFilters().get(column.getFieldName());
            values.put(column.getFieldName(), new ArrayList<>(held != null ? held.getValue() : column.getDefaultValues()));
            out.println("filter " + column.getCaption() + " (" + column.getFieldName() + ") default: " + column.getDefaultValues()
                    + (held != null ? ", control filter: " + held.getValue() : ""));
        }
        load();
    }

    private void search(JSONObject search) {
        out.println("-- search " + search.toJSONString());
        Map<String, List<Object>> current = null;
        List<Object> customfilter = new ArrayList<>();
        for (FilterColumn column : columns) {
            String field = column.getFieldName();
            if (search.containsKey(field)) {
                values.put(field, new ArrayList<>(search.getJSONArray(field)));
            }
            Map<String, List<Object>> entry = new LinkedHashMap<>();
            entry.put("FieldName", new ArrayList<Object>(Collections.singletonList(field)));
            entry.put("Value", values.get(field));
            customfilter.add(entry);
            if (current == null && search.containsKey(field)) {
                current = entry;
            }
        }
        Map<String, Object> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customfilter);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(current, filterValues);
        for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
            p.filterContainerSearchClick(args);
        }
        List<String> shown = new ArrayList<>();
        JSONObject buttons = layout.json().getJSONObject("controls");
        for (String key : buttons == null ? new ArrayList<String>() : buttons.keySet()) {
            if (Boolean.TRUE.equals(view.isVisible(key))) {
                shown.add(key);
            }
        }
        out.println("visible: " + String.join(", ", shown));
        load();
    }

    /** Loads the list with the panel's values: setFilter, then the rows. */
    private void load() {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : values.entrySet()) {
            out.println("query " + e.getKey() + " in " + e.getValue());
            if (!e.getValue().isEmpty()) {
                filters.add(new QFilter(e.getKey(), "in", new ArrayList<>(e.getValue())));
            }
        }
        SetFilterEvent event = new SetFilterEvent(filters);
        for (AbstractListPlugin p : view.getPlugins(AbstractListPlugin.class)) {
            p.setFilter(event);
        }
        String select = "id," + list().getString("select");
        List<DynamicObject> rows = QueryServiceHelper.query(layout.entity(), select,
                event.getQFilters().toArray(new QFilter[0]), "id");
        out.println(layout.entity() + ": " + rows.size() + " rows");
        for (DynamicObject row : rows) {
            StringBuilder sb = new StringBuilder(" ");
            for (String[] item : Expr.splitSelect(select)) {
                sb.append(' ').append(FormView.text(row.get(item[1])));
            }
            out.println(sb);
        }
    }
}
