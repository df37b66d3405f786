/*
 * A plain bean holding one sub-item's element ids and amounts, with a getter and a setter for each
 * field.
 */
package kd.macc.aca.algox.costcalc.common;

import java.math.BigDecimal;

/**
 * One sub-item (cost element and sub-element) of a process sub-entry row, as kept in its JSON.
 */
public class ActSubItemRow {

    /**
     * The element and sub-element ids identify the sub-item, and the amounts below belong to that
     * pair.
     */
    private Long selement;
    private Long ssubelement;
    /**
     * Every amount is a boxed BigDecimal that starts null, so an amount absent from the JSON reads
     * as null rather than zero; BigDecimalUtil.getOrZero turns such a null into zero before any
     * arithmetic.
     */
    private BigDecimal spdstartamt;
    private BigDecimal spdstartadjamt;
    private BigDecimal spdcurramt;
    private BigDecimal spdsumamt;
    private BigDecimal spdcarryamt;
    private BigDecimal spdpccomamt;
    private BigDecimal spdcomamt;
    private BigDecimal spdendamt;
    private BigDecimal spdendadjamt;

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

    public BigDecimal getSpdstartamt() {
        return spdstartamt;
    }

    public void setSpdstartamt(BigDecimal spdstartamt) {
        this.spdstartamt = spdstartamt;
    }

    public BigDecimal getSpdstartadjamt() {
        return spdstartadjamt;
    }

    public void setSpdstartadjamt(BigDecimal spdstartadjamt) {
        this.spdstartadjamt = spdstartadjamt;
    }

    public BigDecimal getSpdcurramt() {
        return spdcurramt;
    }

    public void setSpdcurramt(BigDecimal spdcurramt) {
        this.spdcurramt = spdcurramt;
    }

    public BigDecimal getSpdsumamt() {
        return spdsumamt;
    }

    public void setSpdsumamt(BigDecimal spdsumamt) {
        this.spdsumamt = spdsumamt;
    }

    public BigDecimal getSpdcarryamt() {
        return spdcarryamt;
    }

    public void setSpdcarryamt(BigDecimal spdcarryamt) {
        this.spdcarryamt = spdcarryamt;
    }

    public BigDecimal getSpdpccomamt() {
        return spdpccomamt;
    }

    public void setSpdpccomamt(BigDecimal spdpccomamt) {
        this.spdpccomamt = spdpccomamt;
    }

    public BigDecimal getSpdcomamt() {
        return spdcomamt;
    }

    public void setSpdcomamt(BigDecimal spdcomamt) {
        this.spdcomamt = spdcomamt;
    }

    public BigDecimal getSpdendamt() {
        return spdendamt;
    }

    public void setSpdendamt(BigDecimal spdendamt) {
        this.spdendamt = spdendamt;
    }

    public BigDecimal getSpdendadjamt() {
        return spdendadjamt;
    }

    public void setSpdendadjamt(BigDecimal spdendadjamt) {
        this.spdendadjamt = spdendadjamt;
    }
}
