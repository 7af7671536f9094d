// Stand-in for the platform: a bill, base data or form as read from its metadata file.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(String name, JSONObject meta) {
        super(name, meta.getString("table"), meta.getString("route") == null ? "basedata" : meta.getString("route"));
        this.meta = meta;
    }

    /** The whole metadata: plug-ins, controls, list, operations. */
    public JSONObject getMeta() {
        return meta;
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperties().get("id");
    }
}
