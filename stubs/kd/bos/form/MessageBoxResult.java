// Stand-in of the host platform: the answer to a message box (OK of an OKCancel box reports Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
