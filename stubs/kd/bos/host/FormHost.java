// Stand-in for the host platform: opens a form or mobile form from its layout, runs its plug-ins' events and the
// scenario's actions, and prints the page. Tests use open(...) and the returned view's actions.
package kd.bos.host;

import java.io.PrintStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class FormHost {

    public static void run(Layout layout, JSONObject scenario, PrintStream out) {
        FormView view = open(layout, scenario.get("pk"));
        JSONArray actions = scenario.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            view.act(actions.getJSONObject(i));
        }
        view.print(out);
    }

    public static FormView open(String number, Object pk) {
        return open(Layout.load(number), pk);
    }

    /** Builds the view with the layout's plug-ins and fires the open events. */
    public static FormView open(Layout layout, Object pk) {
        FormView view = create(layout, pk);
        view.open(pk == null);
        return view;
    }

    /** Builds the view and creates the layout's plug-ins (no-arg) with the view injected; fires no event. */
    static FormView create(Layout layout, Object pk) {
        FormView view = new FormView(layout, pk);
        for (String cls : layout.plugins()) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(cls).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + ": " + e, e);
            }
        }
        return view;
    }
}
