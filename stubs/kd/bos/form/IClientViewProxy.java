// Stand-in for the platform: the client side of a view: its state and the actions sent to it.
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);

    void addAction(String action, Object arg);
}
