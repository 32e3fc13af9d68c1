// Stand-in for the host platform: runs a report page on a scenario. It sets the scenario's filter values into the
// page's model, opens the form plug-ins, runs the F7 actions, then verifyQuery, query, getColumns,
// setSortAndFilter and setMergeColums, and prints the captions, the settings and the rows.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.FieldProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportHost {
    private final FormView view;
    private final PrintStream out;
    private int printedMessages;
    private boolean refused;
    private final Map<String, List<Long>> pickerLists = new LinkedHashMap<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private final List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
    private final List<String> mergeColumns = new ArrayList<>();
    private String[] fieldNames = new String[0];
    private final List<Map<String, Object>> rows = new ArrayList<>();

    private ReportHost(Layout layout, PrintStream out) {
        this.view = FormHost.create(layout, null);
        this.out = out;
    }

    /** Runs the report of the layout on the scenario's "filter" values and "actions" ({"f7": field}, or a form
     *  action such as {"set": field, "value": v}); what it prints, it also keeps for the accessors below. */
    public static ReportHost run(Layout layout, JSONObject scenario, PrintStream out) throws Exception {
        ReportHost host = new ReportHost(layout, out);
        host.execute(layout, scenario);
        return host;
    }

    private void execute(Layout layout, JSONObject scenario) throws Exception {
        JSONObject filter = scenario.getJSONObject("filter");
        for (String key : filter == null ? new ArrayList<String>() : filter.keySet()) {
            view.getModel().setValue(key, filter.get(key));
        }
        List<AbstractReportFormPlugin> formPlugins = view.getPlugins(AbstractReportFormPlugin.class);
        view.open(true);
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if (action.containsKey("f7")) {
                f7(action.getString("f7"));
            } else {
                view.act(action);
            }
            printMessages();
        }

        ReportQueryParam param = new ReportQueryParam(filterInfo());
        for (AbstractReportFormPlugin plugin : formPlugins) {
            if (!plugin.verifyQuery(param)) {
                refused = true;
                out.println("query refused");
                printMessages();
                return;
            }
        }
        AbstractReportListDataPlugin dataPlugin = (AbstractReportListDataPlugin) Class.forName(layout.dataPlugin())
                .getConstructor().newInstance();
        dataPlugin.setQueryParam(param);
        DataSet data;
        try {
            data = dataPlugin.query(param, null);
            columns = dataPlugin.getColumns(columns(layout.json().getJSONArray("columns")));
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        for (String key : leafKeys(columns, new ArrayList<String>())) {
            sortAndFilter.add(new SortAndFilterEvent(key));
        }
        for (AbstractReportFormPlugin plugin : formPlugins) {
            plugin.setSortAndFilter(sortAndFilter);
            plugin.setMergeColums(mergeColumns);
        }
        if (data != null) {
            fieldNames = data.getRowMeta().getFieldNames();
            for (Row row : data) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 0; i < fieldNames.length; i++) {
                    values.put(fieldNames[i], row.get(i));
                }
                rows.add(values);
            }
        }
        print();
    }

    /** The report's filter: each filter field's value; a multi-basedata field gives the loaded objects (null when
     *  none is chosen). */
    private FilterInfo filterInfo() {
        FilterInfo filter = new FilterInfo();
        FormModel model = (FormModel) view.getModel();
        for (String key : model.getType().getFields().keySet()) {
            Object value = model.getValue(key);
            if (model.getType().getField(key).isMulBasedata()) {
                DynamicObjectCollection objects = new DynamicObjectCollection();
                for (DynamicObject row : (Collection<DynamicObject>) value) {
                    objects.add(row.getDynamicObject("fbasedataid"));
                }
                value = objects.isEmpty() ? null : objects;
            }
            filter.put(key, value);
        }
        return filter;
    }

    /** The user opens the picker of a basedata field: the listeners may cancel it or narrow its list. */
    private void f7(String key) {
        FieldProperty property = ((FormModel) view.getModel()).getType().getField(key);
        ListShowParameter showParameter = new ListShowParameter();
        BasedataEdit edit = view.getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, showParameter);
        edit.fireBeforeF7Select(event);
        if (event.isCancel()) {
            pickerLists.put(key, null);
            out.println("f7 " + key + ": cancelled");
            return;
        }
        QFilter filter = showParameter.getListFilterParameter().getFilter();
        List<Long> ids = new ArrayList<>();
        List<String> listed = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query(property.getBaseEntity(), "id,number,name",
                filter == null ? new QFilter[0] : new QFilter[]{filter}, "number")) {
            ids.add(o.getLong("id"));
            listed.add(o.getString("number") + " " + o.getString("name") + " (id " + o.getLong("id") + ")");
        }
        pickerLists.put(key, ids);
        out.println("f7 " + key + " lists " + listed.size() + ": " + String.join(", ", listed));
    }

    private static List<AbstractReportColumn> columns(JSONArray specs) {
        List<AbstractReportColumn> list = new ArrayList<>();
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            AbstractReportColumn column;
            switch (spec.getString("type")) {
                case "ReportColumnGroup":
                    column = new ReportColumnGroup();
                    ((ReportColumnGroup) column).getChildren().addAll(columns(spec.getJSONArray("children")));
                    break;
                case "DecimalReportColumn":
                    column = new DecimalReportColumn();
                    break;
                default:
                    column = new ReportColumn();
            }
            column.setFieldKey(spec.getString("key"));
            column.setCaption(new LocaleString(spec.getString("caption")));
            list.add(column);
        }
        return list;
    }

    private static List<String> leafKeys(List<AbstractReportColumn> list, List<String> keys) {
        for (AbstractReportColumn column : list) {
            if (column instanceof ReportColumnGroup) {
                leafKeys(((ReportColumnGroup) column).getChildren(), keys);
            } else {
                keys.add(column.getFieldKey());
            }
        }
        return keys;
    }

    private void print() {
        out.println("columns:");
        printColumns(columns, "  ");
        List<String> sorted = new ArrayList<>();
        for (SortAndFilterEvent e : sortAndFilter) {
            if (e.isSort() || e.isFilter()) {
                sorted.add(e.getColumnName() + (e.isSort() ? " sort" : "") + (e.isFilter() ? " filter" : ""));
            }
        }
        out.println("sort/filter: " + (sorted.isEmpty() ? "none" : String.join(", ", sorted)));
        out.println("merged: " + (mergeColumns.isEmpty() ? "none" : String.join(", ", mergeColumns)));
        out.println("rows: " + rows.size());
        out.println("  " + String.join(" | ", fieldNames));
        for (Map<String, Object> row : rows) {
            List<String> cells = new ArrayList<>();
            for (Object v : row.values()) {
                cells.add(FormView.text(v));
            }
            out.println("  " + String.join(" | ", cells));
        }
        printMessages();
    }

    private void printColumns(List<AbstractReportColumn> list, String indent) {
        for (AbstractReportColumn column : list) {
            out.println(indent + column.getFieldKey() + ": " + column.getCaption());
            if (column instanceof ReportColumnGroup) {
                printColumns(((ReportColumnGroup) column).getChildren(), indent + "  ");
            }
        }
    }

    private void printMessages() {
        List<String> messages = view.getMessages();
        for (; printedMessages < messages.size(); printedMessages++) {
            out.println("message: " + messages.get(printedMessages));
        }
    }

    // ---- what the page shows, for tests ----

    /** True when a form plug-in's verifyQuery refused the query. */
    public boolean isRefused() {
        return refused;
    }

    /** The messages the page showed ("title: text"). */
    public List<String> getMessages() {
        return view.getMessages();
    }

    /** The rows of the query, each field by its name in the data set. */
    public List<Map<String, Object>> getRows() {
        return rows;
    }

    /** Every column's caption after getColumns, by field key (groups included). */
    public Map<String, String> getCaptions() {
        return captions(columns, new LinkedHashMap<String, String>());
    }

    private static Map<String, String> captions(List<AbstractReportColumn> list, Map<String, String> map) {
        for (AbstractReportColumn column : list) {
            map.put(column.getFieldKey(), column.getCaption().toString());
            if (column instanceof ReportColumnGroup) {
                captions(((ReportColumnGroup) column).getChildren(), map);
            }
        }
        return map;
    }

    /** The columns that setSortAndFilter made sortable or filterable. */
    public List<String> getSortAndFilterColumns() {
        List<String> keys = new ArrayList<>();
        for (SortAndFilterEvent e : sortAndFilter) {
            if (e.isSort() || e.isFilter()) {
                keys.add(e.getColumnName());
            }
        }
        return keys;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }

    /** The ids the F7 picker of the field listed, or null when it was cancelled. */
    public List<Long> getPickerList(String key) {
        return pickerLists.get(key);
    }
}
