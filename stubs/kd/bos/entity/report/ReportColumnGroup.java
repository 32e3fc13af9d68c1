// Stand-in for the host platform: a column group (a caption over child columns) of a report.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
