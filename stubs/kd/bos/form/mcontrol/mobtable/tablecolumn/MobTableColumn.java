// Stand-in for the host platform: a column of a mobile table.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumn {
    private final String key;

    public MobTableColumn(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
