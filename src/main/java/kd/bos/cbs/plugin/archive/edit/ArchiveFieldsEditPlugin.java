/*
 * Dialog for choosing properties of an entity. It is opened with the custom params ismulti,
 * entitynumber, fields and is_only_date, which are copied into the page cache. One row is listed
 * per choosable property, optionally limited to date-time properties, and rows already named in
 * fields are ticked. Each row click flips that row's tick and keeps the cache's comma-separated
 * fields string in step. OK checks that one to three rows are ticked and returns the cached string
 * to the parent; any other path returns null.
 */
package kd.bos.cbs.plugin.archive.edit;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cbs.plugin.archive.common.constant.ArchiveConstant;
import kd.bos.cbs.plugin.archive.common.util.ArchiveFormUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.bos.xdb.service.ActionUtil;

/**
 * @Description 选择分表分区字段
 */
public class ArchiveFieldsEditPlugin extends AbstractFormPlugin implements ArchiveConstant, RowClickEventListener {

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
		EntryGrid eg = this.getControl("entryentity");
		eg.addRowClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = this.getView();
		String isMulti = (String) view.getFormShowParameter().getCustomParam("ismulti");
		String entityNumber = (String) view.getFormShowParameter().getCustomParam("entitynumber");
		String selectedFields = (String) view.getFormShowParameter().getCustomParam("fields");
		String isOnlyDate = (String) view.getFormShowParameter().getCustomParam("is_only_date");

		// Later events read these values from the page cache, not from the show parameter.
		this.getPageCache().put("ismulti", isMulti);
		this.getPageCache().put("entitynumber", entityNumber);
		this.getPageCache().put("fields", selectedFields);
        this.getPageCache().put("is_only_date", isOnlyDate);
		// Rows must be listed before showSelectedField ticks them by fieldnumber.
		this.listShardingFields();
		this.showSelectedField();

	}

	private void showSelectedField() {
		String selectedFields = this.getPageCache().get("fields");
		if (StringUtils.isNotEmpty(selectedFields)) {
			String[] fields = selectedFields.split(",");
			IDataModel model  = this.getModel();
			DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
			for (int i = 0; i < entryEntity.size(); i++) {
				for (String field : fields) {
					// Names match exactly and case-sensitively. Names with no matching row are
					// ignored.
					if (field.equals(entryEntity.get(i).getString("fieldnumber"))) {
						model.setValue("fieldchoose", true, i);
					}
				}
			}
		}
	}

	/**
	 * 列出所有支持分表分区字段
	 */
	private void listShardingFields() {
		IDataModel model = this.getModel();
		// Clearing the entry first means a repeated call does not duplicate rows.
		model.deleteEntryData("entryentity");
		String formId = this.getPageCache().get("entitynumber");
		String isOnlyDate = this.getPageCache().get("is_only_date");

		if (StringUtils.isNotEmpty(formId)) {
			List<IDataEntityProperty> dps = ArchiveFormUtils.getEntityPropertiesForChoose(formId, false);
			// "true" is matched case-insensitively. Any other value, or null, keeps all
			// properties.
			if (Boolean.TRUE.toString().equalsIgnoreCase(isOnlyDate)) {
				dps = dps.stream().filter(DateTimeProp.class::isInstance).collect(Collectors.toList());
			}
			for (IDataEntityProperty dp : dps) {
				int rowIndex = model.createNewEntryRow("entryentity");
				model.setValue("fieldnumber", dp.getName(), rowIndex);
				// When a property has no display name, its upper-cased name is shown instead, so
				// createtime shows as CREATETIME.
				model.setValue("fieldname", Optional.ofNullable(dp.getDisplayName()).orElseGet(() -> new LocaleString(dp.getName().toUpperCase()))
						, rowIndex);
				model.setValue("fieldchoose", false, rowIndex);
			}
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		IDataModel model = this.getModel();
		int rowIndex = evt.getRow();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		String selectFieldName = entryEntity.get(rowIndex).getString("fieldnumber");
		boolean selected = (Boolean) model.getValue("fieldchoose");

		IPageCache pageCache = this.getPageCache();
		// Only the exact string "false" selects single mode. The cache and every tick are cleared
		// before toggling, so the clicked row is at most the only one ticked.
		if (Boolean.FALSE.toString().equals(pageCache.get("ismulti"))) {
			pageCache.put("fields", "");
			cancelAllRow(entryEntity);
		}

		if (selected) {
			model.setValue("fieldchoose", false, rowIndex);
			this.buildFields(selectFieldName, false);
		} else {
			model.setValue("fieldchoose", true, rowIndex);
			this.buildFields(selectFieldName, true);
		}
		
	}

	private void cancelAllRow(DynamicObjectCollection entryEntity) {
		// 取消单选时所有复选框
		for (int i = 0; i < entryEntity.size(); i++) {
			this.getModel().setValue("fieldchoose", false, i);
		}

	}

	/**
	 * Example: with cache "a,b", deselecting a gives "b", and then selecting c gives "b,c".
	 */
	private void buildFields(String selectFieldName, boolean toSelected) {

		IPageCache pageCache = this.getPageCache();
		String cacheFields = pageCache.get("fields");


		if (StringUtils.isEmpty(cacheFields))  {
			cacheFields = "";
		}
		StringBuilder fields = new StringBuilder(cacheFields);

		if (toSelected) {
			if (fields.length() > 0) {
				fields.append(",");
			}
			fields.append(selectFieldName);
		} else {
			String[] afterFieldArray = Arrays.stream(cacheFields.split(",")).filter(field -> !selectFieldName.equals(field))
					.toArray(String[]::new);
			fields.setLength(0);
			fields.append(ActionUtil.joinArray(afterFieldArray, ","));
		}

		pageCache.put("fields", fields.toString());
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		String retData = null;
		if ("btnok".equals(key)) {

			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
			// The 1–3 limit counts ticked rows, but the value returned is the cached string. With
			// no rows, retData stays null.
			if (entryEntity.size() > 0) {
				List<DynamicObject> dynamicObjectList = entryEntity.stream()
						.filter((dy) -> dy.getBoolean("fieldchoose")).collect(Collectors.toList());
				if (dynamicObjectList.size() == 0) {
					this.getView().showMessage(ResManager.loadKDString("请勾选一个属性。", "ArchiveChooseFieldsEditPlugin_0", "bos-cbs-plugin"));
					return;
				}

				if (dynamicObjectList.size() > 3) {
					this.getView().showMessage(ResManager.loadKDString("最多选择三个属性。", "ArchiveChooseFieldsEditPlugin_1", "bos-cbs-plugin"));
					return;
				}
				IPageCache pageCache = this.getPageCache();
				retData = pageCache.get("fields");
			}
		}

		// The dialog returns its data and closes on every button handled here, including when
		// nothing is selected.
		this.getView().returnDataToParent(retData);
		this.getView().close();
	}
}
