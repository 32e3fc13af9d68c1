// Stand-in for the host platform: the query parameter a report hands its plug-ins (the filter panel's values).
package kd.bos.entity.report;

public class ReportQueryParam {
    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
