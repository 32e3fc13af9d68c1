// Stand-in for the host platform: a decimal leaf column of a report.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
