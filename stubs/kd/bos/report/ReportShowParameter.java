// Stand-in of the host platform: what a report form is opened with.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public void setQueryParam(ReportQueryParam param) {
        queryParam = param;
    }
}
