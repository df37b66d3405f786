/*
 * Immutable value holding one saved WIP count. The constructor turns null quantities into zero, so
 * both quantity getters never return null. The operator and time are kept as given and may be
 * null.
 */
package kd.macc.aca.common.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A saved WIP count (aca_wipcostchecksave): the finished-quantity adjustment, the counted quantity, who saved it
 * and when.
 */
public class WipCostCheckSave {
    private final BigDecimal finAdjustQty;
    private final BigDecimal checkQty;
    private final Long operatorId;
    private final Date operateTime;

    /**
     * Zero replaces null only for the two quantities.
     */
    public WipCostCheckSave(BigDecimal finAdjustQty, BigDecimal checkQty, Long operatorId, Date operateTime) {
        this.finAdjustQty = finAdjustQty == null ? BigDecimal.ZERO : finAdjustQty;
        this.checkQty = checkQty == null ? BigDecimal.ZERO : checkQty;
        this.operatorId = operatorId;
        this.operateTime = operateTime;
    }

    public BigDecimal getFinAdjustQty() {
        return finAdjustQty;
    }

    public BigDecimal getCheckQty() {
        return checkQty;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Date getOperateTime() {
        return operateTime;
    }
}
