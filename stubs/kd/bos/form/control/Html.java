// Stand-in for the platform: a control showing HTML.
package kd.bos.form.control;

public class Html extends Control {
    public void setConent(String conent) {
        send("setConent", conent);
    }
}
