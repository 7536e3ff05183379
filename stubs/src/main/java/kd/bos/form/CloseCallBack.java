// Stand-in for the kd.bos host: whom to tell when a shown form closes
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) { this.plugin = plugin; this.actionId = actionId; }
    public IFormPlugin getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
