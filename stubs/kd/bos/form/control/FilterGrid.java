// Stand-in for the host platform: a filter grid control: the columns a user may filter on and the
// condition entered; it prints both.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition;

    /** The columns come from setFilterColumns: the grid needs no more of the type. */
    public void setMainEntityType(MainEntityType mainEntityType) {
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = new ArrayList<>(filterColumns);
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("filter grid " + getKey() + " on " + entityNumber + ", columns:");
        for (Map<String, Object> column : filterColumns) {
            sb.append(' ').append(column.get("fieldName"));
        }
        sb.append("\n  condition: ").append(condition == null ? "(none)" : SerializationUtils.toJsonString(condition));
        return sb.toString();
    }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
