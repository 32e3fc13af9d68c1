/*
 * Runs the business list's filter plugin in two ways. In the first, a JSON scenario is played
 * through the launcher and its printed trace is searched for expected lines. In the second, the
 * list form is opened directly and the search-click event is fired by hand. The trace is split at
 * the "-- search" marker: text before it covers opening the list and text after it covers the
 * search. Each scenario is parsed afresh, so a test can overwrite its keys without affecting the
 * other tests.
 */
package yrpg.slm.re.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.host.FormHost;
import kd.bos.host.Launcher;

/** The business list's base period filter, opened and searched through the list host. */
class RebusinessFilterListPluginTest {

    /**
     * The launcher prints into an auto-flushing UTF-8 stream, and the bytes are decoded with the
     * same charset, so non-ASCII text in the trace comes back intact for the contains() checks.
     */
    private static String run(JSONObject scenario) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Launcher.run(scenario, new PrintStream(bytes, true, "UTF-8"));
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The path is relative, so it resolves against the working directory the tests run in.
     */
    private static JSONObject scenario() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/list_filter.json")), StandardCharsets.UTF_8));
    }

    @Test
    void periodsFollowTheUseOrgsOnOpenAndOnSearch() throws Exception {
        String out = run(scenario());
        // orgs 1 and 2 each have a trigger row of period 6: duplicates stay on open
        assertTrue(out.contains("(yrpg_period.id) default: [6, 6]"), out);
        assertTrue(out.contains("yrpg_re_rebusinesslist: 5 rows"), out);
        // the search with org 3 replaces the period values with org 3's period 5
        String search = out.substring(out.indexOf("-- search"));
        assertTrue(search.contains("query yrpg_period.id in [5]"), out);
        assertTrue(search.contains("BL-06"), out);
        // Each key must be printed after the search marker and before the first "query useorg"
        // line of the search.
        for (String key : new String[]{"baritemap", "yrpg_recaculate", "tbldel", "tblaudit", "yrpg_baritemap", "tblrefresh", "tblclose", "yrpg_pushexp"}) {
            assertTrue(search.substring(0, search.indexOf("query useorg")).contains(key), key);
        }
    }

    @Test
    void controlFilterOutweighsDefaultsAndOtherFirstColumnKeepsPeriods() throws Exception {
        JSONObject s = scenario();
        // Pinning use org 3 through a control filter replaces the orgs the defaults would use, so
        // the opening default period becomes org 3's single period 5 instead of [6, 6].
        s.put("controlFilters", JSON.parseObject("{\"useorg.id\": [3]}"));
        // The scenario's actions are replaced by a single search that sets only the period, to 6.
        s.put("actions", JSON.parseArray("[{\"search\": {\"yrpg_period.id\": [6]}}]"));
        String out = run(s);
        assertTrue(out.contains("(yrpg_period.id) default: [5]"), out);
        // the search changed the period, not the orgs: the user's period stays
        assertTrue(out.substring(out.indexOf("-- search")).contains("query yrpg_period.id in [6]"), out);
    }

    @Test
    void searchOnATextFieldKeepsThePeriods() {
        // the layout's columns hold ids only, so the search event is fired here with a text column first
        RebusinessFilterListPlugin plugin = FormHost.open("yrpg_re_rebusinesslist_list", null)
                .getPlugins(RebusinessFilterListPlugin.class).get(0);
        // Each filter column is a map of parallel FieldName and Value lists, and the current
        // column is the text field billno.
        Map<String, List<Object>> current = new HashMap<>();
        // Mutable ArrayLists let the plugin rewrite a value without an
        // UnsupportedOperationException, so any rewrite reaches the assertion below rather than
        // being hidden by a throw.
        current.put("FieldName", new ArrayList<Object>(Arrays.asList("billno")));
        current.put("Value", new ArrayList<Object>(Arrays.asList("BL-06")));
        Map<String, List<Object>> period = new HashMap<>();
        period.put("FieldName", new ArrayList<Object>(Arrays.asList("yrpg_period.id")));
        period.put("Value", new ArrayList<Object>(Arrays.asList("6")));
        Map<String, Object> filterValues = new HashMap<>();
        filterValues.put("customfilter", Arrays.asList(current, period));
        // The event receives the text column as the current one and both columns under
        // "customfilter". The period column must come out still holding the string "6".
        plugin.filterContainerSearchClick(new FilterContainerSearchClickArgs(current, filterValues));
        assertEquals(Arrays.asList("6"), period.get("Value"));
    }
}
