/*
 * Checks the CommonUtils field-list builders and loaders on a bill with one header field and one
 * entry field. It also checks getSumInfoIds on a filter. The store is loaded once for the whole
 * class, and every test only reads from it.
 */
package yrpg.slm.exp.plugin.common;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Entity field lists and loads, on yrpg_dbkhcxqx: header field yrpg_person, entry yrpg_dbkhckfwfl with yrpg_entryperson. */
class EntityFieldsTest {

    @BeforeAll
    static void load() {
        Store.clear();
        Store.load("src/test/resources/data/delegates.json");
    }

    @Test
    void fieldLists() {
        // The query list holds the header fields first. Entry fields follow as entry.field with an
        // alias, then the header id and the entry id.
        String query = CommonUtils.getAllFields4Query("yrpg_dbkhcxqx", "yrpg_dbkhckfwfl");
        assertEquals("yrpg_person,yrpg_dbkhckfwfl.yrpg_entryperson as yrpg_entryperson,id,yrpg_dbkhckfwfl.id", query);
        // With a null entry name, only the header fields and id are listed.
        assertEquals("yrpg_person,id", CommonUtils.getAllFields4Query("yrpg_dbkhcxqx", null));
        // The load list uses bare field names with no entry prefix, because a load returns nested
        // entry collections.
        assertEquals("yrpg_person,yrpg_entryperson,id", CommonUtils.getAllFields4Load("yrpg_dbkhcxqx"));
        // getAllFieldSet returns the same names as the load list, as a set.
        assertEquals(new HashSet<>(asList("yrpg_person", "yrpg_entryperson", "id")), CommonUtils.getAllFieldSet("yrpg_dbkhcxqx"));
        // the query list gives one row per entry row
        DynamicObjectCollection rows = QueryServiceHelper.query("yrpg_dbkhcxqx", query, new QFilter[] {new QFilter("yrpg_person", "=", 1)});
        // Person 1's bill has two entry rows. The query returns them as two flat rows.
        assertEquals(2, rows.size());
        assertEquals(3L, rows.get(1).getLong("yrpg_entryperson"));
        assertEquals(12L, rows.get(1).getLong("yrpg_dbkhckfwfl.id"));
    }

    @Test
    void loadsByConditions() {
        // Matches on the header person's number, and two bills qualify.
        DynamicObject[] found = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_dbkhcxqx", new QFilter("yrpg_person.number", "like", "U%"));
        assertEquals(2, found.length);
        // Filters on an entry row's person but loads the whole bill with all its entry rows. The
        // first entry row's person is Wang even though the match was on Zhao.
        DynamicObject one = CommonUtils.getDynamicObjectByMultiCondition("yrpg_dbkhcxqx",
                new QFilter("yrpg_dbkhckfwfl.yrpg_entryperson.name", "=", "Zhao"));
        assertEquals(10L, one.getLong("id"));
        assertEquals("Wang", one.getDynamicObjectCollection("yrpg_dbkhckfwfl").get(0).getDynamicObject("yrpg_entryperson").getString("name"));
        // When no bill matches, the result is null rather than an exception.
        assertNull(CommonUtils.getDynamicObjectByMultiCondition("yrpg_dbkhcxqx", new QFilter("yrpg_person.id", "=", 3L)));
    }

    @Test
    void sumInfoIdsKeepOrderAndDuplicates() {
        // users[0] is id 1 and users[1] is id 3, as the expected list below shows.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,name", new QFilter[] {new QFilter("id", "in", asList(3, 1))});
        DynamicObjectCollection chosen = new DynamicObjectCollection();
        chosen.add(users[1]);
        chosen.add(users[0]);
        chosen.add(users[1]);
        FilterInfo filter = new FilterInfo();
        filter.put("yrpg_qorgs", chosen);
        // The ids follow the collection's order and keep repeats: users[1], users[0], users[1]
        // give 3, 1, 3.
        assertEquals(asList(3L, 1L, 3L), CommonUtils.getSumInfoIds(filter, "yrpg_qorgs"));
        // A key that is missing from the filter gives an empty list.
        assertTrue(CommonUtils.getSumInfoIds(filter, "yrpg_none").isEmpty());
    }
}
