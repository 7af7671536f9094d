/*
 * Tests the strategy picker form bos_cbs_shard_strategy. The form receives an entity number,
 * sharding fields and the current strategy in the custom param shardEntityInfoMap, and lists
 * candidate strategies as entry rows with a tick box. The helpers read the strategy names and
 * ticks back from entryentity. The tests check which list each field type yields and that the
 * current strategy starts ticked. They also check that OK returns the single ticked strategy with
 * its Chinese label and refuses zero or several ticks.
 */
package kd.bos.cbs.plugin.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.ExampleHost;
import kd.bos.mvc.form.FormView;

class ShardingChooseStrategyTest {
    /**
     * Packs the three values into one JSONObject under shardEntityInfoMap; fields may be a comma
     * list such as "billdate,qty", and strategy may be null.
     */
    private static FormView open(String fields, String strategy) {
        JSONObject info = new JSONObject();
        info.put("number", "test_shard_bill");
        info.put("shardingfields", fields);
        info.put("strategy", strategy);
        FormShowParameter p = ExampleHost.parameter("bos_cbs_shard_strategy");
        p.setCustomParam("shardEntityInfoMap", info);
        return ExampleHost.open(p);
    }

    private static List<String> strategies(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("strategy")).collect(Collectors.toList());
    }

    private static List<Boolean> ticks(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getBoolean("strategybox")).collect(Collectors.toList());
    }

    @Test
    void dateFieldOffersSixStrategiesAndOkReturnsTheOneTicked() {
        FormView v = open("billdate", "DateMonthStrategy");
        assertEquals(List.of("DateDayStrategy", "DateMonthStrategy", "DateYearStrategy", "DateModStrategy", "MapStrategy",
                "custom_strategy"), strategies(v));
        // The current strategy, DateMonthStrategy, sits at index 1 and is the only row ticked on
        // open.
        assertEquals(List.of(false, true, false, false, false, false), ticks(v));
        // Opening records exactly one setChildVisible call on the entry.
        assertEquals(List.of("3:[strategydetail3]=true"), v.getClientProxy().args("entryentity.setChildVisible"));
        // Clicking row 4 (MapStrategy) moves the tick there, clearing the earlier one, so a single
        // tick remains.
        ExampleHost.rowClick(v, "entryentity", 4);
        assertEquals(List.of(false, false, false, false, true, false), ticks(v));
        ExampleHost.click(v, "btnok");
        assertEquals(Map.of("strategy", "MapStrategy", "strategyzh_cn", "映射策略"), v.getReturnData());
        assertTrue(v.isClosed());
    }

    @Test
    void fieldTypeDecidesTheStrategies() {
        // The four fields id, qty, amount and parent all yield the same four choices.
        List<String> key = List.of("IDSequenceStrategy", "HashModStrategy", "MapStrategy", "custom_strategy");
        for (String field : new String[]{"id", "qty", "amount", "parent"}) {
            assertEquals(key, strategies(open(field, null)), field);
        }
        // The text field memo loses IDSequenceStrategy, and mixing a date field with a number
        // field leaves only the map and custom choices.
        assertEquals(List.of("HashModStrategy", "MapStrategy", "custom_strategy"), strategies(open("memo", "")));
        assertEquals(List.of("MapStrategy", "custom_strategy"), strategies(open("billdate,qty", "none")));
        // base data whose id is no long offers nothing
        assertEquals(List.of(), strategies(open("entity", null)));
    }

    @Test
    void okNeedsExactlyOneStrategy() {
        FormView v = open("memo", null);
        // The first OK has nothing ticked; the second has rows 0 and 2 ticked. Each press shows
        // one message in that order, and the form stays open with no return data.
        ExampleHost.click(v, "btnok");
        v.getModel().setValue("strategybox", true, 0);
        v.getModel().setValue("strategybox", true, 2);
        ExampleHost.click(v, "btnok");
        assertEquals(List.of("请勾选一种策略", "只能选择一种策略"), v.getClientProxy().args("showMessage"));
        assertFalse(v.isClosed());
        assertNull(v.getReturnData());
    }
}
