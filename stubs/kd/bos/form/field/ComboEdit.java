// Stand-in for the host platform: a combo box field control; it prints its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder("combo " + getKey() + " (" + items.size() + " items):");
        for (ComboItem item : items) {
            sb.append(' ').append(item.getValue()).append('=').append(item.getCaption());
        }
        return sb.toString();
    }
}
