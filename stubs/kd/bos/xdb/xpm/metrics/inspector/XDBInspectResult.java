// Stand-in for the platform: what the inspector found for a statement.
package kd.bos.xdb.xpm.metrics.inspector;

import java.util.List;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class XDBInspectResult {
    private final MetricsCollector[] metricsCollectors;
    private final List<String> allSQL;

    public XDBInspectResult(MetricsCollector[] metricsCollectors, List<String> allSQL) {
        this.metricsCollectors = metricsCollectors;
        this.allSQL = allSQL;
    }

    public MetricsCollector[] getMetricsCollectors() {
        return metricsCollectors;
    }

    public List<String> getAllSQL() {
        return allSQL;
    }
}
