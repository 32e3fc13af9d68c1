// Stand-in for the host platform: turns a filter grid's condition into the QFilter a query applies: each row
// is "field compare value" (in / not in take the whole value list), joined to the rows before by its logic.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType mainEntityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType mainEntityType, FilterCondition condition) {
        this.mainEntityType = mainEntityType;
        this.condition = condition;
    }

    // The caller passes false; the flag changes nothing here.
    public void buildFilter(boolean flag) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getRows()) {
            String head = row.getField().split("\\.")[0];
            if (mainEntityType.getField(head) == null && mainEntityType.getEntry(head) == null) {
                throw new IllegalArgumentException(mainEntityType.getName() + " has no field " + row.getField());
            }
            String compare = row.getCompare().trim().toLowerCase();
            List<Object> values = row.getValues();
            Object value = compare.endsWith("in") ? values : values == null || values.isEmpty() ? null : values.get(0);
            QFilter f = new QFilter(row.getField(), compare, value);
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
        if (qFilter == null) {
            // an empty condition lets every row pass
            qFilter = new QFilter("id", "is not null", null);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
