// Stand-in for the host platform: a control of a form layout. The view builds it from the layout by type, then
// calls setKey and init(spec).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Reads the control's own settings from its layout entry. */
    public void init(JSONObject spec) {
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The user clicks the control: every click listener gets an event whose source is the control. */
    public void click() {
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
    }

    /** The view's updateView(key) refreshes the control. */
    public void update() {
    }

    /** What the page shows of the control, printed by the host; null when nothing. */
    public String describe() {
        return null;
    }
}
