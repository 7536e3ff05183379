// Stand-in for the kd.bos host: base of list plug-ins
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) { }
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
    public void packageData(PackageDataEvent e) { }
}
