// Stand-in for the host platform: the base of mobile form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractMobBillPlugIn extends AbstractFormPlugin {
}
