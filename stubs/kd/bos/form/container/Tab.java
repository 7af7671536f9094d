// Stand-in for the platform: a tab container; its tabs are pages of forms shown in it.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabCloseEvent;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void fireTabSelected(String tabKey) {
        currentTab = tabKey;
        selectListeners.forEach(l -> l.tabSelected(new TabSelectEvent(this, tabKey)));
    }

    public void fireTabClose(List<String> tabKeys) {
        closeListeners.forEach(l -> l.tabClose(new TabCloseEvent(this, tabKeys)));
    }
}
