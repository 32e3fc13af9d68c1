// Stand-in for the host platform: a leaf column of a report.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
}
