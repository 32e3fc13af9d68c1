// Stand-in for the host platform: a mobile table asks its listeners for the handler that packages its rows.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
    private MobTablePackageDataHandler handler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler handler) {
        this.handler = handler;
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return handler;
    }
}
