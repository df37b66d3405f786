package kd.macc.aca.common.constants;

import java.util.Set;

/**
 * Constants of the WIP adjustment bills.
 */
public class WipAdjustConstants {
    /** The sub-element types that count as material (001) or material expense (002). */
    public static final Set<String> MAT_SUBELE_TYPES = Set.of("001", "002");
}
