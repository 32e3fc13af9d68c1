// Stand-in for the host platform: a plug-in that may change a mobile table's columns before they are built;
// the plug-ins here change none, so it declares nothing.
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {
}
