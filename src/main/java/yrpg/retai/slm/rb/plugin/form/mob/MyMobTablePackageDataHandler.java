/*
 * Builds the rows of a mobile table from the DataSet handed to the constructor, one row per
 * record, with a name, a monthly target, a completed amount and two rate fields copied across by
 * the same keys. The framework calls handleData with the table's columns; each record becomes a
 * template row built from those columns and filled with values. The finished list is returned
 * together with the format info from the base class.
 */
package yrpg.retai.slm.rb.plugin.form.mob;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

class MyMobTablePackageDataHandler extends MobTablePackageDataHandler {
    /**
     * Held as given and read only when handleData runs, not when the handler is built.
     */
    private DataSet resultDataSet;

    public MyMobTablePackageDataHandler(DataSet resultDataSet) {
        this.resultDataSet = resultDataSet;
    }

    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
        List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
        // 循环resultDataSet中的行，构建出对应的mobTableRowDataList
        int index = 0;

        // index starts at 0 and goes up by one per record, so the third record gets row index 2;
        // an empty set gives an empty list, and format info is still set below.
        for(Row row : resultDataSet) {
            // 构建出前端用到的数据对象
            MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
            // 拿到该行数据并给mobTableRowData赋值
            mobTableRowData.setValue("yrpg_name", row.getString("yrpg_name"));
            // Each getter sets the type handed to the column: text here, a decimal for the amount,
            // text for both rates, which end in "%".
            mobTableRowData.setValue("yrpg_avgmonthtarget", row.getString("yrpg_avgmonthtarget"));
            // Only this field is read as a BigDecimal, so the column gets a number rather than
            // text.
            mobTableRowData.setValue("yrpg_by_cx_complete", row.getBigDecimal("yrpg_by_cx_complete"));
            mobTableRowData.setValue("yrpg_by_cx_rate", row.getString("yrpg_by_cx_rate"));
            mobTableRowData.setValue("yrpg_lj_cx_rate", row.getString("yrpg_lj_cx_rate"));

            // 添加到返回值中
            mobTableRowDataList.add(mobTableRowData);
            index++;
        }
        mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
        // getFmtInfo is inherited and gets the same args as this call, so the column formats are
        // returned with the rows in a single result.
        mobTableHandleResult.setFmtInfo(getFmtInfo(args));
        return mobTableHandleResult;
    }
}
