// Stand-in for the host platform: what a mobile table handler returns.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
    private List<MobTableRowData> rows;

    public void setMobTableRowDataList(List<MobTableRowData> rows) {
        this.rows = rows;
    }

    public List<MobTableRowData> getMobTableRowDataList() {
        return rows;
    }

    /** How the client formats the columns: no page here reads it. */
    public void setFmtInfo(Map<String, Object> fmtInfo) {
    }
}
