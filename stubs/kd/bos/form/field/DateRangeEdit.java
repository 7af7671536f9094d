// Stand-in for the platform: a date range field; its ends are the fields <key>_startdate and <key>_enddate.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public String getStartDateFieldKey() {
        return key + "_startdate";
    }

    public String getEndDateFieldKey() {
        return key + "_enddate";
    }
}
