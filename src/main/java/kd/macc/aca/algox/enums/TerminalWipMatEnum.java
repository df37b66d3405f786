/*
 * Maps the combo choices of the WIP material count and its check setting to their stored strings;
 * values repeat across groups, so compare only within one field.
 */
package kd.macc.aca.algox.enums;

/**
 * The combo values of the WIP material count (aca_terminalwipmatcheck) and its check setting (aca_checksetting).
 */
public enum TerminalWipMatEnum {
    ALLOCSTATUS_UNALLOC("0"),
    ALLOCSTATUS_ALLOC("1"),
    CHECKTYPE_AMOUNT("2"),
    SOURCE_SYSTEM("1"),
    SOURCE_HAND("2");

    private final String value;

    TerminalWipMatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
