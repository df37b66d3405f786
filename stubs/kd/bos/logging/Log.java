// Stand-in of the host platform: a logger (plain).
package kd.bos.logging;

public interface Log {
}
