/*
 * Test helper that reads a scenario from examples/<name>.json and optionally overrides its filter
 * values and adds data files. It then resets the store, sets the scenario's user and runs its form
 * layout through ReportHost. assertNum compares numbers by value.
 */
package yrpg.slm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.host.Layout;
import kd.bos.host.ReportHost;
import kd.bos.host.Store;

/** Runs an examples/ report scenario through ReportHost as the launcher does, with some filter values or rows changed. */
public class ReportRun {

    public static ReportHost run(String example, String changes) throws Exception {
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/" + example + ".json")),
                StandardCharsets.UTF_8));
        // A null changes string is treated as an empty object, so the scenario runs unchanged.
        JSONObject change = JSON.parseObject(changes == null ? "{}" : changes);
        if (change.containsKey("filter")) {
            JSONObject filter = scenario.containsKey("filter") ? scenario.getJSONObject("filter") : new JSONObject();
            // putAll overwrites matching keys. A key mapped to null, as in {'filter':
            // {'yrpg_period_q': null}}, clears that filter value.
            filter.putAll(change.getJSONObject("filter"));
            scenario.put("filter", filter);
        }
        Store.clear();
        Store.load(scenario.getString("data"));
        // This file is loaded after the example data, so its rows override or add to it.
        if (change.containsKey("data")) { // rows that replace or add to the example data
            Store.load(change.getString("data"));
        }
        // getLongValue yields 0 when the scenario has no user entry.
        RequestContext.get().setCurrUserId(scenario.getLongValue("user"));
        // Report output is written to a buffer that is never read, which keeps test logs quiet.
        return ReportHost.run(Layout.load(scenario.getString("form")), scenario,
                new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
    }

    /** Numbers compare by value (10 = 10.00); null stays null. */
    public static void assertNum(String expected, Object actual) {
        if (expected == null || actual == null) {
            assertEquals(expected, actual);
        } else {
            // compareTo ignores scale, so 10 matches 10.00. The actual value goes through
            // toString, so any Number or numeric string works; non-numeric text makes the
            // BigDecimal constructor throw.
            assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())),
                    expected + " <> " + actual);
        }
    }
}
