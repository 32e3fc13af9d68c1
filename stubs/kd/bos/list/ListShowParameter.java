// Stand-in for the host platform: how a list (e.g. a picker's list) is shown; holds its list filter.
package kd.bos.list;

public class ListShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
