// Stand-in of the host platform: where a child form's return data goes when it closes (a plugin of the parent,
// given itself or by class name).
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String pluginClassName;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.pluginClassName = plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String pluginClassName, String actionId) {
        this.plugin = null;
        this.pluginClassName = pluginClassName;
        this.actionId = actionId;
    }

    /** The plugin given, or null when only its class name is known. */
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
