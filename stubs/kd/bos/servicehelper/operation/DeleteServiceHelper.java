// Stand-in for the host platform: deletes the matching rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Store.delete(entityName, filters);
    }
}
