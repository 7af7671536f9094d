// Stand-in for the platform: a code editor holding text.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        send("setText", text);
    }
}
