/*
 * Holds the amounts and radio of one sub item of an opening WIP bill. These start at zero and
 * their setters map null to zero, so readers never see a null BigDecimal, while the element ids
 * may stay null.
 */
package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One sub item (cost element and sub-element) of an opening WIP bill's sub-material row, kept as JSON in
 * subitemjson_tag.
 */
public class WipInitSubItem {
    /**
     * The element and sub-element ids have no default and accept null.
     */
    private Long selement;
    private Long ssubelement;
    private BigDecimal samount = BigDecimal.ZERO;
    private BigDecimal syearinamt = BigDecimal.ZERO;
    private BigDecimal syearcomamt = BigDecimal.ZERO;
    /**
     * radio is stored as given apart from the null check; no code here computes or bounds it.
     */
    private BigDecimal radio = BigDecimal.ZERO;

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

    public BigDecimal getSamount() {
        return samount;
    }

    public void setSamount(BigDecimal samount) {
        this.samount = samount == null ? BigDecimal.ZERO : samount;
    }

    public BigDecimal getSyearinamt() {
        return syearinamt;
    }

    public void setSyearinamt(BigDecimal syearinamt) {
        this.syearinamt = syearinamt == null ? BigDecimal.ZERO : syearinamt;
    }

    public BigDecimal getSyearcomamt() {
        return syearcomamt;
    }

    public void setSyearcomamt(BigDecimal syearcomamt) {
        this.syearcomamt = syearcomamt == null ? BigDecimal.ZERO : syearcomamt;
    }

    public BigDecimal getRadio() {
        return radio;
    }

    public void setRadio(BigDecimal radio) {
        this.radio = radio == null ? BigDecimal.ZERO : radio;
    }
}
