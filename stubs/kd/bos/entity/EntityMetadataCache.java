// Stand-in for the platform: reads the metadata file metadata/<number>.json of a form or entity.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static boolean exists(String number) {
        return EntityMetadataCache.class.getResource("/metadata/" + number + ".json") != null;
    }

    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number, EntityMetadataCache::load);
    }

    private static MainEntityType load(String number) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for " + number);
            }
            JSONObject meta = JSON.parseObject(in, JSONObject.class, Feature.OrderedField, Feature.AllowComment);
            MainEntityType type = new MainEntityType(number, meta);
            type.setDisplayName(new LocaleString(meta.getString("name")));
            fill(type, meta, type.getDBRouteKey());
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject meta, String route) {
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setPropertyType("text".equals(meta.getString("pk")) ? String.class : long.class);
        type.getProperties().add(pk);
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, spec) -> type.getProperties().add(property(type, key, spec.toString(), route)));
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, e) -> {
                JSONObject entry = (JSONObject) e;
                EntryType item = entry.getBooleanValue("link") ? new LinkEntryType(key, entry.getString("table"), route)
                        : new EntryType(key, entry.getString("table"), route);
                fill(item, entry, route);
                EntryProp prop = new EntryProp(item);
                prop.setName(key);
                type.getProperties().add(prop);
            });
        }
    }

    /** A field is "type" or "type|display name"; type is text, long, integer, decimal, datetime, boolean, basedata:x or mulbasedata:x. */
    private static DynamicProperty property(DynamicObjectType owner, String key, String spec, String route) {
        String[] parts = spec.split("\\|", 2);
        String[] kind = parts[0].split(":");
        DynamicProperty p;
        switch (kind[0]) {
            case "long":
                p = new LongProp();
                p.setPropertyType(Long.class);
                break;
            case "decimal":
                p = new DecimalProp();
                p.setPropertyType(java.math.BigDecimal.class);
                break;
            case "datetime":
                p = new DateTimeProp();
                p.setPropertyType(java.util.Date.class);
                break;
            case "basedata":
                p = new BasedataProp(kind[1]);
                break;
            case "mulbasedata":
                DynamicObjectType item = new DynamicObjectType(key, owner.getAlias() + "_" + key, route);
                PKFieldProp pk = new PKFieldProp();
                pk.setName("id");
                pk.setPropertyType(long.class);
                item.getProperties().add(pk);
                BasedataProp ref = new BasedataProp(kind[1]);
                ref.setName("basedataid");
                item.getProperties().add(ref);
                p = new MulBasedataProp(item);
                break;
            default:
                p = new DynamicProperty();
                p.setPropertyType("boolean".equals(kind[0]) ? Boolean.class : "integer".equals(kind[0]) ? Integer.class : String.class);
        }
        p.setName(key);
        p.setDisplayName(parts.length > 1 ? new LocaleString(parts[1]) : null);
        return p;
    }
}
