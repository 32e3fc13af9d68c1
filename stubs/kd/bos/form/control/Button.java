// Stand-in for the host platform: a button; addClickListener comes from Control.
package kd.bos.form.control;

public class Button extends Control {
}
