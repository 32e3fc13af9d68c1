/*
 * Runs the retail sum calculation form on the calc examples. calc opens the form, optionally picks
 * a configuration and clicks calculate. It can then answer a confirmation and returns the execute
 * info text. bills reads the stored sum bills as strings. The tests cover building and rebuilding
 * the bills, and each refusal message.
 */
package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/** The retail sum calculation, run through the form host on the examples' data. */
class RetailExpSumCalFormTest {

    @BeforeEach
    void load() {
        Store.clear();
        Store.load("examples/data/calc.json");
    }

    /** Replaces or adds rows, as a user would have entered them. */
    private static void enter(String json) throws Exception {
        // Store.load takes a file path, so the JSON text is written to a temporary file first,
        // which is deleted when the JVM exits.
        File file = File.createTempFile("calc", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        Store.load(file.getPath());
    }

    private static String calc(Long config, Integer answer) {
        FormView view = FormHost.open("yrpg_retailexpsumcal", null);
        if (config != null) {
            // The configuration is set on row 0 of the field.
            view.set("yrpg_calcfg", config, 0);
        }
        view.click("yrpg_cal");
        if (answer != null) {
            // The answer is passed to the pending confirmation. The tests use 2 and 6, with the
            // outcomes traced below.
            view.confirm(answer);
        }
        return (String) view.getModel().getValue("yrpg_executeinfo");
    }

    /** The stored sum bills: id, then status, bill type, period, org, main product, qty, amount. */
    private static List<String> bills() {
        List<String> list = new ArrayList<>();
        for (DynamicObject b : QueryServiceHelper.query("yrpg_re_retailexpsumbill",
                "id,billstatus,yrpg_billtype,yrpg_period,createorg,yrpg_mainproductnew,yrpg_baseqty,yrpg_amount", null, "id")) {
            // Quantity and amount are shown as int, so any decimals are dropped.
            list.add(b.get("id") + ":" + b.get("billstatus") + " " + b.get("yrpg_billtype") + " " + b.get("yrpg_period") + " " + b.get("createorg")
                    + " " + b.get("yrpg_mainproductnew") + " " + b.getBigDecimal("yrpg_baseqty").intValue() + " " + b.getBigDecimal("yrpg_amount").intValue());
        }
        return list;
    }

    private static String withoutIds(List<String> bills) {
        // Removes every id: prefix, so bill lists compare by content alone.
        return bills.toString().replaceAll("\\d+:", "");
    }

    @Test
    void buildsOneSumBillPerGroupAndAsksBeforeRebuilding() {
        assertEquals("计算完毕。", calc(1L, null));
        // period 6; the saved filter yrpg_chaindiscus = 1 keeps BL-03 out; the recalculation row -2/-20 joins
        List<String> first = bills();
        assertEquals("[A 1 6 1 1 13 130, A 1 6 1 2 3 30, A 1 6 2 1 8 80]", withoutIds(first));
        // Answering 2 to the rebuild question leaves no execute info, and the bills stay exactly
        // as they were.
        assertNull(calc(1L, 2));
        assertEquals(first, bills());
        // Answering 6 recalculates. The content matches the first run, but the first bill's
        // string, id included, is gone, so the old bills were replaced by new ones.
        assertEquals("计算完毕。", calc(1L, 6));
        List<String> rebuilt = bills();
        assertEquals(withoutIds(first), withoutIds(rebuilt));
        assertFalse(rebuilt.contains(first.get(0)));
    }

    @Test
    void refusalsAndMatchingFailureShowInExecuteInfo() throws Exception {
        // With no configuration chosen, the calculation refuses at once.
        assertEquals("没有可用的计算配置方案", calc(null, null));
        // Each entry overrides trigger row 2, one refusal condition at a time: a status still
        // calculating, then a period of 5 instead of 6.
        enter("{\"yrpg_rb_triggerbase_exp\": [{\"id\": 2, \"org\": 2, \"yrpg_period\": 6, \"billstatus\": \"C\", \"yrpg_monthcalstatus\": \"calculating\"}]}");
        assertEquals("零售营销费用计算状态必须为“已完成”", calc(1L, null));
        enter("{\"yrpg_rb_triggerbase_exp\": [{\"id\": 2, \"org\": 2, \"yrpg_period\": 5, \"billstatus\": \"C\", \"yrpg_monthcalstatus\": \"complete\"}]}");
        assertEquals("零售营销费用期间不一致", calc(1L, null));
        // Both trigger rows lose their period, which gives the empty-period refusal.
        enter("{\"yrpg_rb_triggerbase_exp\": [{\"id\": 1, \"billstatus\": \"A\"}, {\"id\": 2, \"billstatus\": \"A\"}]}");
        assertEquals("零售营销费用期间为空", calc(1L, null));
        // None of the refused runs stored a sum bill.
        assertTrue(bills().isEmpty());

        // Restores the example data, so only the lock can block the next run.
        load();
        // Holds the lock under the key the calculation tries, so the run sees a calculation in
        // progress. The finally block releases the lock even if the assertion fails.
        DLock running = DLock.create("slm/sumbillcal", "零售汇总计算");
        assertTrue(running.tryLock());
        try {
            assertEquals("计算中请勿重复计算", calc(1L, null));
        } finally {
            running.unlock();
        }
        // a configuration whose plan is gone: the matching service refuses
        enter("{\"yrpg_bizlistgroupcfg\": [{\"id\": 2, \"yrpg_evalplan\": 9,"
                + " \"yrpg_ee\": [{\"yrpg_e_bizlistfield\": \"yrpg_period\", \"yrpg_e_fieldtype\": \"A\", \"yrpg_e_sumbill\": \"yrpg_period\"}]}]}");
        assertEquals("计算失败,日志如下:未指定评价方案", calc(2L, null));
    }
}
