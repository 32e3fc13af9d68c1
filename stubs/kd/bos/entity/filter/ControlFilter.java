// Stand-in for the host platform: one control filter, the values a field is held to.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = new ArrayList<>(value);
    }

    public List<Object> getValue() {
        return value;
    }
}
