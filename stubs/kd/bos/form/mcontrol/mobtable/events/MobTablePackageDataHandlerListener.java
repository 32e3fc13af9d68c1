// Stand-in for the host platform: hands a mobile table the handler that packages its rows.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {
    void handle(MobTablePackageDataHandlerEvent event);
}
