// Stand-in for the host platform: a common filter column of a list's filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private final String caption;
    private final FilterContext context;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, String caption, FilterContext context) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.context = context;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public FilterContext getContext() {
        return context;
    }
}
