// Stand-in for the host platform: the base of plug-ins of base-data and configuration forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
