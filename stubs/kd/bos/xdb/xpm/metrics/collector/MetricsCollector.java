// Stand-in for the platform: one measure of a statement, shown as "[name] key=value, ...".
package kd.bos.xdb.xpm.metrics.collector;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MetricsCollector {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public MetricsCollector(String name) {
        this.name = name;
    }

    public MetricsCollector put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "[" + name + "] " + values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
    }
}
