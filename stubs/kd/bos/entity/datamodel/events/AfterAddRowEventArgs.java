// Stand-in of the host platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
