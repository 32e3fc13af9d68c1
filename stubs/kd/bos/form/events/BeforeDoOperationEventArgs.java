// Stand-in for the host platform: fired before a form operation runs; its source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }
}
