/*
 * Holds the amounts of one sub item of a WIP adjustment. The amount fields start at zero and their
 * setters turn null into zero, so they are never null and calcAfterAdjustAmt can add them
 * directly.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One sub item (cost element and sub-element) of a WIP adjustment's sub-material row, kept as JSON in
 * subitemjson_tag.
 */
public class WipAdjustSubItem {
    private String datatype;
    private Long selement;
    private Long ssubelement;
    /**
     * The amounts start at zero, so an item built without calling the setters still computes.
     */
    private BigDecimal swipamt = BigDecimal.ZERO;
    private BigDecimal sadjustamt = BigDecimal.ZERO;
    private BigDecimal safteradjustamt = BigDecimal.ZERO;

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSwipamt() {
        return swipamt;
    }

    public void setSwipamt(BigDecimal swipamt) {
        this.swipamt = swipamt == null ? BigDecimal.ZERO : swipamt;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt == null ? BigDecimal.ZERO : sadjustamt;
    }

    public BigDecimal getSafteradjustamt() {
        return safteradjustamt;
    }

    public void setSafteradjustamt(BigDecimal safteradjustamt) {
        this.safteradjustamt = safteradjustamt == null ? BigDecimal.ZERO : safteradjustamt;
    }

    /** The amount after the adjustment: WIP amount plus adjustment. */
    public void calcAfterAdjustAmt() {
        // Overwrites any value set through setSafteradjustamt. Example: swipamt 100 and sadjustamt
        // -20 give 80.
        safteradjustamt = swipamt.add(sadjustamt);
    }
}
