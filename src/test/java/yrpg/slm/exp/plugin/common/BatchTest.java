/*
 * Checks how CommonUtils splits lists, sets and sets of DynamicObjects into batches sized by the
 * system property yrpg.slm.exp.batchnum. It also checks that saveSet writes new yrpg_paramconfig
 * objects to the store. The property is cleared after each test so a batch size does not carry
 * over.
 */
package yrpg.slm.exp.plugin.common;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Batches of yrpg.slm.exp.batchnum, and saveSet. */
class BatchTest {

    @AfterEach
    void reset() {
        System.clearProperty("yrpg.slm.exp.batchnum");
    }

    @Test
    void batchesOfTheConfiguredSize() {
        // With a batch size of 2, five items split into batches of 2, 2 and 1.
        System.setProperty("yrpg.slm.exp.batchnum", "2");
        List<Object[]> rows = new ArrayList<>();
        Set<Long> ids = new LinkedHashSet<>();
        Set<DynamicObject> objects = new LinkedHashSet<>();
        for (long i = 1; i <= 5; i++) {
            rows.add(new Object[] {i});
            ids.add(i);
            objects.add(new DynamicObjectCollection().addNew());
        }
        List<List<Object[]>> rowBatches = CommonUtils.getSplitList(rows);
        assertEquals(asList(2, 2, 1), rowBatches.stream().map(List::size).collect(Collectors.toList()));
        // The third row is the first element of the second batch, so the batches keep the original
        // arrays in their original order.
        assertSame(rows.get(2), rowBatches.get(1).get(0));
        assertEquals(asList(2, 2, 1), CommonUtils.getSplitList(ids).stream().map(Set::size).collect(Collectors.toList()));
        assertEquals(asList(2, 2, 1), CommonUtils.getSplitDynList(objects).stream().map(Set::size).collect(Collectors.toList()));
        // Clears the property in the middle of the test, so the next calls run without a
        // configured size.
        reset();
        assertEquals(1, CommonUtils.getSplitList(rows).size());
        // An empty input still gives one batch, and that batch is empty.
        assertEquals(1, CommonUtils.getSplitList(new ArrayList<>()).size());
        assertTrue(CommonUtils.getSplitList(new ArrayList<>()).get(0).isEmpty());
    }

    @Test
    void saveSetLandsInTheStore() {
        Store.clear();
        // Loads the parameter data first, so saveSet inserts into a store that already has rows.
        Store.load("src/test/resources/data/params.json");
        Set<DynamicObject> saveSet = new LinkedHashSet<>();
        for (String code : new String[] {"A1", "A2"}) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("yrpg_paramconfig");
            o.set("billno", code);
            o.set("yrpg_number", "N-" + code);
            saveSet.add(o);
        }
        CommonUtils.saveSet(saveSet);
        // Sorting by billno descending puts A2 before A1, which the next assertion relies on.
        DynamicObjectCollection saved = QueryServiceHelper.query("yrpg_paramconfig", "id,yrpg_number",
                new QFilter[] {new QFilter("billno", "in", asList("A1", "A2"))}, "billno desc");
        assertEquals(asList("N-A2", "N-A1"), saved.stream().map(o -> o.getString("yrpg_number")).collect(Collectors.toList()));
        // Each saved object gets its own id, and both ids are above 14.
        assertTrue(saved.get(0).getLong("id") > 14 && saved.get(1).getLong("id") > 14);
        assertNotEquals(saved.get(0).getLong("id"), saved.get(1).getLong("id"));
    }
}
