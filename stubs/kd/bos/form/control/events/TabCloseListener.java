// Stand-in for the platform: hears tabs closing.
package kd.bos.form.control.events;

public interface TabCloseListener {
    void tabClose(TabCloseEvent event);
}
