// Stand-in of the host platform: a job output that drops the rows.
package kd.bos.algo.output;

public class IgnoreOutput {
    public IgnoreOutput() {
    }
}
