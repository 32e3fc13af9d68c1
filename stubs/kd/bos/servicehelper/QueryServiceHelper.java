// Stand-in for the host platform: queries on the in-memory store (kd.bos.host.Store.query).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Store.query(entityName, selectFields, filters, orderBy, names);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] row : rows) {
            // Rows get a null entity type here, unlike the platform, whose query rows carry a type
            // built from the selected fields.
            DynamicObject o = new DynamicObject(null);
            for (int i = 0; i < row.length; i++) {
                o.set(names.get(i), row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.find(entityName, filters).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = Store.query(entityName, selectFields, filters, orderBy, names);
        return DataSet.create(names.toArray(new String[0]), rows);
    }
}
