// Stand-in for the host platform: the filters a list is opened with, by field name.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
