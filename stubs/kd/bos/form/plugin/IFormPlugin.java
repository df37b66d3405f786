// Stand-in of the host platform: a form plugin.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
