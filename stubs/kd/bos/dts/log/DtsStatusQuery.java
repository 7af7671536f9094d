// Stand-in for the platform: what the data sync service recorded: the status of each config, the changes that failed to sync (per account) and the sync log.
package kd.bos.dts.log;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dts.define.DestinationRuleConfig;
import kd.bos.dts.log.query.PageInfo;

/**
 * Status texts are keys of the bundle bos-cbs-plugin: configs are running, stopped or failed; log
 * entries SUCCESS or FAILED. Times are UTC ISO-8601 texts (dts_timestap).
 */
public class DtsStatusQuery {
    private static final DtsStatusQuery INSTANCE = new DtsStatusQuery();
    private static final String[] CONFIG_KEYS = {"entity_number", "businesstype", "destination_type", "region"};
    private final List<Map<String, Object>> statuses = new ArrayList<>();
    private final List<Map<String, String>> exceptions = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();

    public static DtsStatusQuery get() {
        return INSTANCE;
    }

    private static boolean sameConfig(Map<String, ?> a, Map<String, ?> b) {
        for (String k : CONFIG_KEYS) {
            if (!Objects.equals(a.get(k), b.get(k))) {
                return false;
            }
        }
        return true;
    }

    /** Records the status of a config, in place of the one recorded before for it. */
    public synchronized void recordStatus(Map<String, Object> status) {
        statuses.removeIf(s -> sameConfig(s, status));
        statuses.add(new HashMap<>(status));
    }

    public synchronized List<Map<String, Object>> getConfigStatusList() {
        return statuses.stream().map(HashMap::new).collect(Collectors.toList());
    }

    /** Records a change of the current account that failed to sync. */
    public synchronized void recordException(Map<String, String> exception) {
        Map<String, String> row = new HashMap<>(exception);
        row.put("account", RequestContext.get().getAccountId());
        exceptions.add(row);
    }

    /** The failed changes of the account, filtered by what is given, rows start to start + size - 1. */
    public synchronized PageInfo<Map<String, String>> queryStatusExceptionList(String accountId, String entityNumber, String businessType,
                                                                              Date beginDate, Date endDate, int start, int size) {
        List<Map<String, String>> found = exceptions.stream().filter(e -> accountId.equals(e.get("account"))
                && matches(e, entityNumber, businessType) && within(e.get("dts_timestap"), beginDate, endDate))
                .map(HashMap::new).collect(Collectors.toList());
        int from = Math.min(Math.max(start, 0), found.size());
        return new PageInfo<>(found.subList(from, Math.min(from + size, found.size())), found.size());
    }

    private static boolean matches(Map<String, String> row, String entityNumber, String businessType) {
        return (entityNumber == null || entityNumber.isEmpty() || entityNumber.equals(row.get("entity_number")))
                && (businessType == null || businessType.isEmpty() || businessType.equals(row.get("businesstype")));
    }

    private static boolean within(String time, Date begin, Date end) {
        if (begin == null && end == null) {
            return true;
        }
        try {
            Instant t = Instant.parse(time);
            return (begin == null || !t.isBefore(begin.toInstant())) && (end == null || !t.isAfter(end.toInstant()));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The failed changes of a config in the current account; with remove they are taken away (synced again). */
    public synchronized int exceptionsOf(DestinationRuleConfig c, boolean remove) {
        Map<String, String> key = new HashMap<>();
        key.put("entity_number", c.entityNumber);
        key.put("businesstype", c.businessType);
        key.put("destination_type", c.destinationType);
        key.put("region", c.region == null ? null : c.region.replace(",", ""));
        key.put("account", RequestContext.get().getAccountId());
        List<Map<String, String>> found = exceptions.stream().filter(e -> sameConfig(e, key)
                && key.get("account").equals(e.get("account"))).collect(Collectors.toList());
        if (remove) {
            exceptions.removeAll(found);
        }
        return found.size();
    }

    public synchronized void recordSyncLog(Map<String, String> log) {
        logs.add(new HashMap<>(log));
    }

    public synchronized List<Map<String, String>> querySyncLog(String entityNumber, String businessType) {
        return logs.stream().filter(l -> matches(l, entityNumber, businessType)).map(HashMap::new).collect(Collectors.toList());
    }
}
