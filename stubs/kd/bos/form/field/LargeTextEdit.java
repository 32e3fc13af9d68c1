// Stand-in for the host platform: a large text field control; its full text lives in the tag field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class LargeTextEdit extends Control {

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
