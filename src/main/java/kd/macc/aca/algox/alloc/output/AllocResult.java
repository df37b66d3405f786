/*
 * Carries the outcome of one allocation run between the helpers and their callers, and union
 * merges two runs into one. The reason map starts empty and mutable so helpers add to it in place,
 * while errorList stays null until it is set.
 */
package kd.macc.aca.algox.alloc.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of an allocation run: success, the reasons by key ("success", "false", or a bill number with its
 * failure), detail rows {title, level, text} and whether the allocation report holds errors.
 */
public class AllocResult {
    /**
     * Starts true; a run is marked failed by setting it false.
     */
    private boolean success = true;
    private Map<String, String> reasonMap = new HashMap<>();
    private List<String[]> errorList;
    private boolean reportContainError;

    /** Both results in one: success only when both succeeded. */
    public AllocResult union(AllocResult other) {
        // A new result is built, so neither input changes.
        AllocResult result = new AllocResult();
        result.setSuccess(success && other.isSuccess());
        result.getReasonMap().putAll(reasonMap);
        // The other result's reasons go in last and win when a key is the same.
        result.getReasonMap().putAll(other.getReasonMap());
        // The merged list stays null when neither side has one, so null keeps meaning no detail
        // rows.
        if (errorList != null || other.getErrorList() != null) {
            List<String[]> errors = new ArrayList<>();
            errors.addAll(errorList == null ? List.of() : errorList);
            errors.addAll(other.getErrorList() == null ? List.of() : other.getErrorList());
            result.setErrorList(errors);
        }
        result.setReportContainError(reportContainError || other.isReportContainError());
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }
}
