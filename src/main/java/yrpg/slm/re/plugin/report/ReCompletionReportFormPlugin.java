/*
 * Adds yrpg_qjls to the report's merged columns, then passes the list on to the base form plugin.
 */
package yrpg.slm.re.plugin.report;

import java.util.List;

import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 运营商完成情况统计报表
 */
public class ReCompletionReportFormPlugin extends AbstractReportFormPlugin {
    @Override
    public void setMergeColums(List<String> mergeColums) {
        mergeColums.add("yrpg_qjls");
        super.setMergeColums(mergeColums);
    }
}
