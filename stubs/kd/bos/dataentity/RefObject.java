// Stand-in of the host platform: a holder of one value.
package kd.bos.dataentity;

/**
 * Empty in this stub, unlike the platform's RefObject, which holds a value read and written
 * through getValue and setValue.
 */
public class RefObject<T> {
}
