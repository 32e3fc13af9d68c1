/*
 * Form plugin for the retail business grouping configuration screen. Before binding, it fills two
 * combo boxes with the field keys of two entities and sets up the filter grid on the business list
 * entity, leaving out period columns. After binding, it turns the stored JSON back into a filter
 * condition and shows it in the grid. On save or submit, it writes the grid's condition to the tag
 * field as JSON and also writes a display copy cut to 254 characters.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 零售业务分组配置界面插件
 */
public class BizListGroupFieldEdit extends AbstractBasePlugIn implements Plugin {
	/**
	 * Key of the filter grid control whose condition is stored in, and restored from, the large
	 * text field.
	 */
	private static final String FILTER_CTRL_KEY = "yrpg_filtergridap";

	/**
	 * Business list entity that supplies both the grid's filter columns and the first combo's
	 * items.
	 */
	private static final String ENTITY_BIZLIST = "yrpg_re_rebusinesslist";

	/**
	 * Large text control whose tag field holds the full condition JSON, while its own value holds
	 * only the shortened copy.
	 */
	private static final String CTRL_FILTER_CTRL_KEY = "yrpg_filtervalue";

	/**
	 * Combo items and grid columns are set here so that they exist before afterBindData puts a
	 * saved condition into the grid.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		initCombo(ENTITY_BIZLIST, "yrpg_e_bizlistfield");
		initCombo("yrpg_re_retailexpsumbill", "yrpg_e_sumbill");
		initBizListFilter();
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		// 设置筛选面板默认值
		initBizListFilterValue();
		super.afterBindData(e);
	}

	/**
	 * 初始化筛选面板默认值
	 */
	private void initBizListFilterValue() {
		// The tag field key comes from the control, so the value read is the full JSON and not the
		// 254-character display copy.
		LargeTextEdit largeTextEdit = this.getView().getControl(CTRL_FILTER_CTRL_KEY);
		String tagPropName = largeTextEdit.getTagFieldKey();
		Object filterObj = this.getModel().getValue(tagPropName);
		FilterCondition filterCondition=null;
		// Null or empty means nothing was saved, as on a new record, so the grid stays blank.
		if(filterObj!=null && !"".equals(filterObj)) {
			filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterObj.toString(), FilterCondition.class);
			if(filterCondition!=null){
				FilterGrid filterGrid = this.getView().getControl(FILTER_CTRL_KEY);
				filterGrid.SetValue(filterCondition);
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 保存筛选值
		FormOperate formOperate = (FormOperate) args.getSource();
		String operationKey = formOperate.getOperateKey();
		// save,保存按钮；submit，提交按钮
		if ("submit".equals(operationKey)||"save".equals(operationKey)) {
			// Runs before super so that the model already holds the serialized filter when the
			// platform saves the record.
			saveFilterCtrlValue();
		} 
		super.beforeDoOperation(args);
	}

	/**
	 * 保存筛选界面筛选条件值
	 */
	private void saveFilterCtrlValue() {
		FilterGrid filterGrid = this.getView().getControl(FILTER_CTRL_KEY);
		FilterGrid.FilterGridState filterGridState =filterGrid.getFilterGridState();
		FilterCondition condition = filterGridState.getFilterCondition();
		String filter = null;
		// With no condition, both the tag field and the display field are set to null.
		if (condition != null) {
			filter = SerializationUtils.toJsonString(condition);
		}
		LargeTextEdit largeTextEdit = this.getView().getControl(CTRL_FILTER_CTRL_KEY);
		String tagPropName = largeTextEdit.getTagFieldKey();
		getModel().setValue(tagPropName, filter);
		// 显示字段最多保留前254个字符
		getModel().setValue("yrpg_filtervalue", filter == null ? null : filter.substring(0, Math.min(filter.length(), 254)));
	}

	/**
	 * 初始化表单字段对应结果集信息
	 */
	private void initCombo(String entityFlag, String ctrlFlag) {
		// Each property of the entity becomes one combo item, with its display name as caption and
		// its field key as the stored value, in the map's iteration order.
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityFlag);
		Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
		ComboEdit comboEdit = this.getView().getControl(ctrlFlag);
		List<ComboItem> comboItems = new ArrayList<>();
		for (String key : fields.keySet()) {
			ComboItem comboItem = new ComboItem(new LocaleString(fields.get(key).getDisplayName().toString()), key);
			comboItems.add(comboItem);
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 初始化筛选面板字段
	 */
	private void initBizListFilter() {
		FilterGrid filterGrid = this.getControl(FILTER_CTRL_KEY);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ENTITY_BIZLIST);
		filterGrid.setMainEntityType(mainEntityType);
		filterGrid.setEntityNumber(ENTITY_BIZLIST);
		GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
		// Multi-select base data fields are included among the filterable columns.
		getFilterFieldsParameter.setNeedMulBasedataField(true);
		List<Map<String, Object>> listMap = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
		filterGrid.setFilterColumns(listMap);
		// The columns are read back from the grid and filtered, so only what the grid actually
		// holds is kept.
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		Iterator<Map<String, Object>> iterator = filterColumns.iterator();
		List<Map<String, Object>> newFilterColumns=new ArrayList<>();
		while (iterator.hasNext()) {
			Map<String, Object> field = iterator.next();
			String fieldName=(String)field.get("fieldName");
			// Drops every column whose field name contains "period", so a saved condition never
			// restricts period; the calculation adds its own period equality filter.
			if(fieldName.contains("period")) {
				continue;
			}
			newFilterColumns.add(field);
		}
		filterGrid.setFilterColumns(newFilterColumns);
		// Pushes the changed column list to the client view.
		this.getView().updateView(FILTER_CTRL_KEY);
	}
}
