// Stand-in for the host platform: what a filter panel shares with its columns (the list's control filters).
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {
    private final ControlFilters controlFilters;

    public FilterContext(ControlFilters controlFilters) {
        this.controlFilters = controlFilters;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
