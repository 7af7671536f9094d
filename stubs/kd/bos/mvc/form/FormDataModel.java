// Stand-in for the platform: the data of an open form: one row of the form's entity, its entries and the focused row of each entry.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Every value set is told to the plug-ins.
 */
public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> focusRows = new HashMap<>();

    public FormDataModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.data = new DynamicObject(type);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntry) {
        // The flag is ignored and the held object is returned as it is, whereas the platform loads
        // the entry rows first when it is true.
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    /** The entry holding a field, or null for a field of the form itself. */
    private String entryOf(String key) {
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((ICollectionProperty) p).getItemType().getProperties().containsKey(key)) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + key);
    }

    private DynamicObject row(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : row < 0 || row >= getEntryRowCount(entry) ? null : getEntryEntity(entry).get(row);
    }

    private int focus(String key) {
        String entry = entryOf(key);
        return entry == null ? -1 : focusRows.getOrDefault(entry, -1);
    }

    public void setFocusRow(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    public Object getValue(String key) {
        return getValue(key, focus(key));
    }

    public Object getValue(String key, int row) {
        DynamicObject r = row(key, row);
        return r == null ? null : r.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, focus(key));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject r = row(key, row);
        IDataEntityProperty p = r.getDataEntityType().getProperties().get(key);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) p).getBaseEntityId());
        }
        r.set(key, value);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(row, r)});
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryRowCount(entryKey) - 1;
        focusRows.put(entryKey, row);
        return row;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        focusRows.put(entryKey, Math.min(focusRows.getOrDefault(entryKey, -1), getEntryRowCount(entryKey) - 1));
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.put(entryKey, -1);
    }

    /** The host asks nothing on close, so it keeps no changed flag. */
    public void setDataChanged(boolean changed) {
    }

    /** The variables tune the platform's own entry paging, which the host does not do. */
    public void putContextVariable(String key, Object value) {
    }
}
