// Stand-in of the host platform: where a child form's return data goes when it closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String pluginClassName;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.pluginClassName = null;
        this.actionId = actionId;
    }

    /** The callback goes to the form's plugin of that class. */
    public CloseCallBack(String pluginClassName, String actionId) {
        this.plugin = null;
        this.pluginClassName = pluginClassName;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public String getActionId() {
        return actionId;
    }
}
