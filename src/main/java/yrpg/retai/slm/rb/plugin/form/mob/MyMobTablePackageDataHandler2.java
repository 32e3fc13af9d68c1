/*
 * Fills a mobile table from the DataSet passed to the constructor, one row for each record, with
 * the name and four figures for the lq columns. handleData takes the columns from its args, builds
 * a template row for each record and fills it with values. The name is read from the dataset field
 * yrpg_name but written to the column yrpg_name1, so the table's key differs from the source
 * field. The row list goes back with the inherited format info.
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

class MyMobTablePackageDataHandler2 extends MobTablePackageDataHandler {
    /**
     * Stored as given; its records are read only inside handleData.
     */
    private DataSet resultDataSet;

    public MyMobTablePackageDataHandler2(DataSet resultDataSet) {
        this.resultDataSet = resultDataSet;
    }

    @Override
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
        List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
        // 循环resultDataSet中的行，构建出对应的mobTableRowDataList
        int index = 0;

        // Rows are numbered from 0 in dataset order, so the first record gets index 0 and the
        // fifth gets 4; a set with no records gives an empty list, yet the format info is still
        // attached.
        for(Row row : resultDataSet) {
            // 构建出前端用到的数据对象
            MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
            // 拿到该行数据并给mobTableRowData赋值
            mobTableRowData.setValue("yrpg_name1", row.getString("yrpg_name"));
            // Each getter sets the type handed to the column: text here, a decimal for the amount,
            // text for both rates, which end in "%".
            mobTableRowData.setValue("yrpg_last_year_lqxse", row.getString("yrpg_last_year_lqxse"));
            // The completed amount is read as a BigDecimal, while the other four values are read
            // as strings.
            mobTableRowData.setValue("yrpg_by_lq_cx_complete", row.getBigDecimal("yrpg_by_lq_cx_complete"));
            mobTableRowData.setValue("yrpg_by_cx_lq_rate", row.getString("yrpg_by_cx_lq_rate"));
            mobTableRowData.setValue("yrpg_lj_cx_lq_rate", row.getString("yrpg_lj_cx_lq_rate"));

            // 添加到返回值中
            mobTableRowDataList.add(mobTableRowData);
            index++;
        }
        mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
        // The format info comes from the base class's getFmtInfo with the same args and goes into
        // the same result as the rows.
        mobTableHandleResult.setFmtInfo(getFmtInfo(args));
        return mobTableHandleResult;
    }
}
