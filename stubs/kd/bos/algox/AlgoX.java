// Stand-in of the host platform: the entry point of AlgoX jobs.
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
