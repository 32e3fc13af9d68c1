// Stand-in for the host platform: a search in a list's filter panel. The current common filter is the
// column the user changed ({"FieldName": [name], "Value": [...]}); the filter values hold every column
// under "customfilter" as such maps, which the host turns into the list's filters afterwards.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Object>> currentCommonFilter;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, List<Object>> currentCommonFilter, Map<String, Object> filterValues) {
        this.currentCommonFilter = currentCommonFilter;
        this.filterValues = filterValues;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
