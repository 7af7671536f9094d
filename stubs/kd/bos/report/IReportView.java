// Stand-in for the platform: the view of a report.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    void refresh();
}
