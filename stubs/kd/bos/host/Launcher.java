// Stand-in for the host platform: the launcher that does the host's part for one scenario file. It loads the
// scenario's data into the store, logs in as its user, opens the form or report by its number and lets the
// matching host fire the events and print what the page would show.
package kd.bos.host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;

public class Launcher {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <scenario.json>");
            System.exit(2);
        }
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)), out);
    }

    public static void run(JSONObject scenario, PrintStream out) throws Exception {
        Store.clear();
        Object data = scenario.get("data");
        if (data instanceof JSONArray) {
            for (Object file : (JSONArray) data) {
                Store.load(file.toString());
            }
        } else if (data != null) {
            Store.load(data.toString());
        }
        if (scenario.containsKey("user")) {
            RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        }
        Layout layout = Layout.load(scenario.getString("form"));
        out.println("== " + layout.number() + " (" + layout.kind() + ")");
        switch (layout.kind()) {
            case "report":
                ReportHost.run(layout, scenario, out);
                break;
            case "list":
                ListHost.run(layout, scenario, out);
                break;
            default:
                FormHost.run(layout, scenario, out);
        }
    }
}
