/*
 * Lists the three modes as lower-case constants, so name() returns none, process or costcenter.
 */
package kd.macc.cad.common.enums;

/**
 * How a cost account costs processes: not at all, by process (operation), or by process cost centre.
 */
public enum ProcessCostModeEnum {
    none, process, costcenter
}
