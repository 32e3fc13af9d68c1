// Stand-in for the host platform: makes an empty row of a mobile table.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {
    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
        return new MobTableRowData(index, columns);
    }
}
