package kd.macc.cad.common.constants;

/**
 * Constants of the cost apps.
 */
public class CommonConstant {
    /** The cost type of actual costing, for cost accounts that name none. */
    public static final Long ACA_COST_TYPE_ID = 1L;
}
