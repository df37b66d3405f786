// Stand-in of the host platform: what a report form is opened with.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    /** The report's query; the report forms show nothing of their own, so it is not kept. */
    public void setQueryParam(ReportQueryParam queryParam) {
    }
}
