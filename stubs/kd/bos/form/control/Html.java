// Stand-in for the platform: a control showing HTML.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public String getConent() {
        return conent;
    }

    public void setConent(String conent) {
        this.conent = conent;
        send("setConent", conent);
    }
}
