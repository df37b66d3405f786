/*
 * Holds a progress report's text, counts, unit and duration for a caller to fill in and read; the
 * class has no logic.
 */
package kd.macc.cad.common.dto;

/**
 * The state of a progress: what it is doing, how far it is, of how much, in what unit.
 */
public class ProgressParamDto {
    private String opContent;
    /**
     * complete and total start at 0 rather than null, so a fresh object reads as 0 of 0.
     */
    private Integer complete = 0;
    private Integer total = 0;
    private String unit;
    /**
     * unit and durationTimes have setters only, and nothing in this class reads them.
     */
    private Integer durationTimes = 0;

    public String getOpContent() {
        return opContent;
    }

    public void setOpContent(String opContent) {
        this.opContent = opContent;
    }

    public Integer getComplete() {
        return complete;
    }

    public void setComplete(Integer complete) {
        this.complete = complete;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setDurationTimes(Integer durationTimes) {
        this.durationTimes = durationTimes;
    }
}
