package kd.macc.cad.common.constants;

/**
 * The duties of cost centres.
 */
public class DutyIdConstants {
    /** Basic production. */
    public static final Long BASIC_PRODUCT_ID = 4L;
}
