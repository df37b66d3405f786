/*
 * Maps each combo choice to the string stored in the bill field.
 */
package kd.macc.aca.algox.enums;

/**
 * Values of the material allocation bill's combo fields: allocation status, allocation type and use type.
 */
public enum ScaAllocEnum {
    /**
     * Groups reuse values ("1" means allocated, automatic and direct), so compare a constant only
     * within its own field.
     */
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    ALLOCSTATUS_CONFIRM("2"),
    ALLOCTYPE_AUTO("1"),
    ALLOCTYPE_MANUAL("2"),
    /** Direct use: the bill already has its cost object. */
    USETYPE_DRIECT("1"),
    /** Common use: the bill is spread over cost objects. */
    USETYPE_PUBLIC("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
