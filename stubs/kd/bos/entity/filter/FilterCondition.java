// Stand-in for the host platform: a filter grid's condition, rows of field, compare and values joined by
// "and"/"or" (a row's logic joins it to the rows before). A bean, so it round-trips as JSON.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> rows = new ArrayList<>();

    public List<FilterRow> getRows() {
        return rows;
    }

    public void setRows(List<FilterRow> rows) {
        this.rows = rows;
    }

    public static class FilterRow {
        private String field;
        private String compare = "=";
        private List<Object> values = new ArrayList<>();
        private String logic = "and";

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public List<Object> getValues() {
            return values;
        }

        public void setValues(List<Object> values) {
            this.values = values;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
