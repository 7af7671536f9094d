// Stand-in for the platform: the open views of the session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, FormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void register(FormView view) {
        views.put(view.getPageId(), view);
    }

    public void unregister(FormView view) {
        views.remove(view.getPageId());
    }

    public boolean existView(String pageId) {
        return pageId != null && views.containsKey(pageId);
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        // Same as getView in this stub; the platform's variant gives the view without its
        // plug-ins.
        return views.get(pageId);
    }
}
