// Stand-in for the platform: records every action sent to the client, in order, and holds the client's view state that the host sets (for example the selected rows of a report list).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final Map<String, Object> viewStates = new HashMap<>();

    public Object getViewState(String key) {
        return viewStates.get(key);
    }

    public void setViewState(String key, Object state) {
        viewStates.put(key, state);
    }

    public void addAction(String action, Object arg) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("a", action);
        boolean plain = arg == null || arg instanceof String || arg instanceof Number || arg instanceof Boolean
                || arg instanceof Map || arg instanceof List;
        a.put("p", plain ? arg : String.valueOf(arg));
        actions.add(a);
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    /** The arguments of the recorded actions with this name. */
    public List<Object> args(String action) {
        return actions.stream().filter(a -> action.equals(a.get("a"))).map(a -> a.get("p")).collect(Collectors.toList());
    }
}
