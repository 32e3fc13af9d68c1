// Stand-in for the host platform: builds a mobile table's rows for the given columns.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public abstract class MobTablePackageDataHandler {
    public abstract MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);

    /** How the client formats the columns: here each column key with its position. */
    public Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        Map<String, Object> fmtInfo = new LinkedHashMap<>();
        for (MobTableColumn column : args.getMobTableColumns()) {
            fmtInfo.put(column.getKey(), fmtInfo.size());
        }
        return fmtInfo;
    }
}
