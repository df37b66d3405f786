// Stand-in of the host platform: the kinds of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Delete
}
