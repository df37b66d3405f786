// Stand-in of the host platform: hears of row selections in a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
