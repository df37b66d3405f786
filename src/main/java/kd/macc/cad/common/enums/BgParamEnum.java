package kd.macc.cad.common.enums;

/**
 * Background parameters of the cost apps (their number is the constant's name).
 */
public enum BgParamEnum {
    /** Material allocation bills are imported directly from the source bills by collection schemes. */
    DIRECT_MAT_ALLOC
}
