/*
 * A report form plugin that turns on both sorting and filtering for five fixed columns and leaves
 * all other columns unchanged.
 */
package yrpg.slm.re.plugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReBusinessListReportFormPlugin extends AbstractReportFormPlugin {

    // 设置哪些列参与过滤和排序
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // 定义哪些列参与过滤和排序
        List<String> columns = columnsCollection();
        for (SortAndFilterEvent allColumn : allColumns) {
            // Names must match exactly; a column that is not in the list keeps whatever sort and
            // filter settings it already had.
            if (columns.contains(allColumn.getColumnName())) {
                allColumn.setSort(true);
                allColumn.setFilter(true);
            }
        }
    }

    //  定义哪些列参与过滤和排序
    private List<String> columnsCollection() {
        // A new list is built on each call; it holds the five column keys that get sorting and
        // filtering.
        List<String> columns = new ArrayList<>();
        columns.add("yrpg_createorgname");
        columns.add("yrpg_branchofficename");
        columns.add("yrpg_terminalpersonname");
        columns.add("yrpg_terminalname");
        columns.add("yrpg_mainproductnewname");
        return columns;
    }
}
