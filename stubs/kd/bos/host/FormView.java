// Stand-in for the host platform: a form's view. It builds the model and the controls from the layout, runs the
// plug-ins' events, takes the user's actions (set, click, confirm, operation) and prints what the page shows.
package kd.bos.host;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, String> CONTROL_CLASSES = new HashMap<>();

    static {
        CONTROL_CLASSES.put("Button", "kd.bos.form.control.Button");
        CONTROL_CLASSES.put("ComboEdit", "kd.bos.form.field.ComboEdit");
        CONTROL_CLASSES.put("LargeTextEdit", "kd.bos.form.field.LargeTextEdit");
        CONTROL_CLASSES.put("BasedataEdit", "kd.bos.form.field.BasedataEdit");
        CONTROL_CLASSES.put("FilterGrid", "kd.bos.form.control.FilterGrid");
        CONTROL_CLASSES.put("MobTable", "kd.bos.form.mcontrol.mobtable.MobTable");
        CONTROL_CLASSES.put("Panel", "kd.bos.form.control.Control");
    }

    private final Layout layout;
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private String confirmValue;

    /** Builds the model (a bound form opened with a pk loads that object) and the layout's controls. */
    public FormView(Layout layout, Object pk) {
        this.layout = layout;
        JSONObject json = layout.json();
        String entity = layout.entity();
        MainEntityType type = entity != null ? EntityMetadataCache.getDataEntityType(entity)
                : MainEntityType.parse(layout.number(), json);
        DynamicObject data = entity != null && pk != null ? BusinessDataServiceHelper.loadSingle(pk, type)
                : new DynamicObject(type);
        if (data == null) {
            throw new IllegalArgumentException(entity + " has no object " + pk);
        }
        model = new FormModel(data);
        JSONObject specs = json.getJSONObject("controls");
        for (String key : specs == null ? new ArrayList<String>() : specs.keySet()) {
            JSONObject spec = specs.getJSONObject(key);
            String cls = CONTROL_CLASSES.get(spec.getString("type"));
            try {
                Control control = (Control) Class.forName(cls).getConstructor().newInstance();
                control.setKey(key);
                control.init(spec);
                controls.put(key, control);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("control " + key + " of " + layout.number() + ": " + e, e);
            }
        }
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /** The plug-ins of the given kind, in layout order. */
    public <T> List<T> getPlugins(Class<T> kind) {
        List<T> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (kind.isInstance(p)) {
                list.add(kind.cast(p));
            }
        }
        return list;
    }

    /** Fires the open events (afterCreateNewData only for new data), then packages every MobTable with a
     *  handler. */
    public void open(boolean newData) {
        // Only registerListener, afterCreateNewData, beforeBindData and afterBindData fire here;
        // the platform's form opening also fires other events, such as preOpenForm, and
        // afterLoadData for a loaded object.
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        if (newData) {
            for (AbstractFormPlugin p : plugins) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        for (Control c : controls.values()) {
            if (c instanceof MobTable && ((MobTable) c).hasHandler()) {
                ((MobTable) c).packageData();
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            throw new IllegalArgumentException("layout " + layout.number() + " has no control " + key);
        }
        return (T) control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /**
     * The platform hides or shows the controls on the client, while this stub only records the
     * keys; print still describes every control and lists the recorded keys after them.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibility.put(key, visible);
        }
    }

    /** Whether setVisible last showed (true) or hid (false) the key; null if it never named it. */
    public Boolean isVisible(String key) {
        return visibility.get(key);
    }

    @Override
    public void updateView(String key) {
        getControl(key).update();
    }

    /**
     * The platform shows the message to the user; this stub ignores the message type and only adds
     * the title and text to the list that print writes at the end.
     */
    @Override
    public void showMessage(String title, String message, MessageTypes type) {
        messages.add(title + ": " + message);
    }

    /**
     * No box pops up here: the options and confirm type are ignored, the button names are only
     * printed, and the answer comes later from a confirm action, which calls the stored listener's
     * plug-in.
     */
    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        messages.add("confirm " + title + ": " + message + " " + btnNameMaps);
        confirmListener = listener;
        confirmValue = customValue;
    }

    public List<String> getMessages() {
        return messages;
    }

    // ---- the user's actions ----

    /** Sets a head field, or an entry field in the given row. */
    public void set(String field, Object value, int row) {
        model.setValue(field, value, row);
    }

    public void click(String key) {
        getControl(key).click();
    }

    /** Answers the open confirm box with a button value (6 yes, 2 cancel). */
    public void confirm(int result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(),
                MessageBoxResult.of(result), confirmValue));
    }

    /** Runs an operation: beforeDoOperation on the plug-ins, then a save or submit stores the bound object. */
    public void operation(String key) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key));
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(args);
        }
        // Nothing is read back from args after beforeDoOperation, so a plug-in that cancels the
        // operation does not stop the save here, unlike the platform; no validation or
        // afterDoOperation runs either, and a key other than save or submit does nothing past the
        // event.
        if (("save".equals(key) || "submit".equals(key)) && layout.entity() != null) {
            SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            messages.add(key + ": saved " + layout.entity() + " " + model.getDataEntity().getPkValue());
        }
    }

    /** One scenario action: {"set": f, "value": v, "row": n?} {"click": key} {"confirm": 6|2} {"operation": key}. */
    public void act(JSONObject action) {
        if (action.containsKey("set")) {
            set(action.getString("set"), action.get("value"), action.getIntValue("row"));
        } else if (action.containsKey("click")) {
            click(action.getString("click"));
        } else if (action.containsKey("confirm")) {
            confirm(action.getIntValue("confirm"));
        } else if (action.containsKey("operation")) {
            operation(action.getString("operation"));
        } else if (action.containsKey("grid")) { // the user enters a filter grid's condition
            ((kd.bos.form.control.FilterGrid) getControl(action.getString("grid"))).SetValue(
                    kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(
                            action.getJSONObject("condition").toJSONString(), kd.bos.entity.filter.FilterCondition.class));
        } else {
            throw new IllegalArgumentException("a form takes no action " + action);
        }
    }

    // ---- what the page shows ----

    public void print(PrintStream out) {
        MainEntityType type = model.getType();
        DynamicObject data = model.getDataEntity();
        for (String key : type.getFields().keySet()) {
            out.println(key + " = " + text(data.get(key)));
        }
        for (EntryType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
            out.println(entry.getName() + ": " + rows.size() + " rows");
            for (int i = 0; i < rows.size(); i++) {
                StringBuilder sb = new StringBuilder("  [" + i + "]");
                for (String key : entry.getFields().keySet()) {
                    sb.append(' ').append(key).append('=').append(text(rows.get(i).get(key)));
                }
                out.println(sb);
            }
        }
        for (Control c : controls.values()) {
            String d = c.describe();
            if (d != null) {
                out.println(d);
            }
        }
        for (Map.Entry<String, Boolean> e : visibility.entrySet()) {
            out.println((e.getValue() ? "shown: " : "hidden: ") + e.getKey());
        }
        for (String m : messages) {
            out.println("message: " + m);
        }
    }

    /** A value as the page shows it: basedata by name, numbers plain, dates as yyyy-MM-dd[ HH:mm:ss]. */
    static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(text(o));
            }
            return items.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType().getField("fbasedataid") != null) {
                return text(o.get("fbasedataid"));
            }
            return text(o.get(o.getDataEntityType().getField("name") != null ? "name" : "id"));
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }
}
