/*
 * Lists the kinds of calculation mutex.
 */
package kd.macc.aca.algox.enums;

/**
 * The mutexes of the cost calculation, each held per cost account.
 */
public enum AcaMutexEnum {
    /**
     * name() is stored as fmutextype, so renaming a constant changes the stored key.
     */
    CALC_CALCULATE
}
