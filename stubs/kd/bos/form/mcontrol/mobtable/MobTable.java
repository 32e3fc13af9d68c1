// Stand-in for the host platform: a mobile table. Its columns come from the layout ("columns": [keys]); its rows
// are packaged by the handler that its listeners hand over, when the form is shown and on updateView of its key.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {
    private final List<MobTableColumn> columns = new ArrayList<>();
    private final List<MobTablePackageDataHandlerListener> listeners = new ArrayList<>();
    private List<MobTableRowData> rows;

    @Override
    public void init(JSONObject spec) {
        JSONArray keys = spec.getJSONArray("columns");
        for (int i = 0; keys != null && i < keys.size(); i++) {
            columns.add(new MobTableColumn(keys.getString(i)));
        }
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        listeners.add(listener);
    }

    public boolean hasHandler() {
        return !listeners.isEmpty();
    }

    @Override
    public void update() {
        packageData();
    }

    /** Asks the listeners for the handler (the last one set wins) and lets it build the rows. */
    public void packageData() {
        MobTablePackageDataHandlerEvent event = new MobTablePackageDataHandlerEvent(this);
        for (MobTablePackageDataHandlerListener listener : listeners) {
            listener.handle(event);
        }
        if (event.getMobTablePackageDataHandler() == null) {
            return;
        }
        MobTableHandleResult result = event.getMobTablePackageDataHandler()
                .handleData(new MobTablePackageDataHandlerArgs(new ArrayList<>(columns)));
        rows = result.getMobTableRowDataList();
    }

    /** The packaged rows; null before the first packaging. */
    public List<MobTableRowData> getRows() {
        return rows;
    }

    @Override
    public String describe() {
        if (rows == null) {
            return getKey() + ": not filled";
        }
        StringBuilder sb = new StringBuilder(getKey() + ": " + rows.size() + " rows");
        for (MobTableRowData row : rows) {
            sb.append("\n  ").append(row);
        }
        return sb.toString();
    }
}
