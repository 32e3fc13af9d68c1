// Stand-in for the host platform: listener of a basedata field's picker (F7) before it opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
