// Stand-in for the platform: an operation of a form and the operation service that runs it.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The entity metadata may give an operation a type ("ops": {"key": "type"}) and plug-ins
 * ("opPlugins": {"key": [classes]}); save, delete, enable and disable change the ORM store, any
 * other operation does nothing there.
 */
public class FormOperate {
    private final String operateKey;
    private final MainEntityType entityType;

    public FormOperate(String operateKey, MainEntityType entityType) {
        this.operateKey = operateKey;
        this.entityType = entityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        JSONObject ops = entityType.getMeta().getJSONObject("ops");
        return ops != null && ops.containsKey(operateKey) ? ops.getString(operateKey) : operateKey;
    }

    /** Runs the operation on the rows with these ids; save writes the bill given. */
    public OperationResult execute(List<Object> pks, DynamicObject bill) {
        // Unlike the platform's operation service, this stub runs no validators and raises only
        // onPreparePropertys and beginOperationTransaction on the operation plug-ins, with no
        // before, end or after transaction events, and it reports every row it handled as a
        // success.
        ORM orm = ORM.create();
        String type = getType();
        DynamicObject[] rows = "save".equals(type) ? new DynamicObject[]{bill}
                : pks.isEmpty() || entityType.getAlias() == null ? new DynamicObject[0]
                : orm.load(entityType.getName(), new QFilter("id", "in", pks).toArray(), null);
        JSONObject opPlugins = entityType.getMeta().getJSONObject("opPlugins");
        JSONArray classes = opPlugins == null ? null : opPlugins.getJSONArray(operateKey);
        for (Object cls : classes == null ? new JSONArray() : classes) {
            AbstractOperationServicePlugIn plugin = newPlugin(cls.toString());
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, rows));
        }
        OperationResult result = new OperationResult();
        if ("delete".equals(type)) {
            orm.delete(entityType, pks.toArray());
        } else if ("enable".equals(type) || "disable".equals(type)) {
            Arrays.stream(rows).forEach(r -> r.set("enable", "enable".equals(type)));
        }
        if ("save".equals(type) || "enable".equals(type) || "disable".equals(type)) {
            orm.save(rows);
        }
        List<Object> done = new ArrayList<>(rows.length > 0 ? Arrays.stream(rows).map(DynamicObject::getPkValue).toList() : pks);
        for (Object pk : done) {
            result.getSuccessPkIds().add(pk);
            Arrays.stream(rows).filter(r -> pk.equals(r.getPkValue()) && r.getDataEntityType().getProperties().containsKey("number"))
                    .forEach(r -> result.getBillNos().put(pk, r.getString("number")));
        }
        return result;
    }

    private static AbstractOperationServicePlugIn newPlugin(String cls) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
