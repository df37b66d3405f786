// Stand-in of the host platform: the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    YesNo, OKCancel
}
