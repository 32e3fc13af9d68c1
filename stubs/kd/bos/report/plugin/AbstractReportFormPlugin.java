// Stand-in for the host platform: base of a report's form plug-in. ReportHost calls verifyQuery before the
// query, then setSortAndFilter and setMergeColums on the page's columns; view and model are the form's.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }

    public void setMergeColums(List<String> mergeColums) {
    }
}
