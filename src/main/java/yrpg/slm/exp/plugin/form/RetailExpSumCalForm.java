/*
 * Form plugin that runs the retail summary calculation when the yrpg_cal button is clicked. doCal
 * requires a selected config and gets the single period of the audited trigger records. If summary
 * bills already exist for that period, it asks for confirmation and passes the period id through
 * the dialog to confirmCallBack. exeCal works under a distributed lock: it deletes the period's
 * summary bills and reads the config rows to choose group and sum fields. It then groups the union
 * of business list and recalculation rows, saves one new summary bill per group and calls a remote
 * match service. Outcomes and errors are written to yrpg_executeinfo.
 */
package yrpg.slm.exp.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 零售汇总单汇总计算表单插件
 */
public class RetailExpSumCalForm extends AbstractFormPlugin implements Plugin {

	private static Log log = LogFactory.getLog(RetailExpSumCalForm.class);

	/**
	 * Callback id that links the confirm dialog in doCal to the branch in confirmCallBack.
	 */
	private static final String CALLBACK_IS_DELETE_DATA_CAL = "isDeleteDataCall";

	private static final String ENTITY_BIZLIST_CFG = "yrpg_bizlistgroupcfg";

	private static final String ENTITY_SUMBILL = "yrpg_re_retailexpsumbill";

	private static final String ENTITY_BIZLISTBILL = "yrpg_re_rebusinesslist";

	@Override
	public void registerListener(EventObject e) {
		Button cal = this.getView().getControl("yrpg_cal");
		cal.addClickListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		Control clickCtrl = (Control) evt.getSource();
		String ctrlkey = clickCtrl.getKey();
		this.doCal(ctrlkey);
		super.click(evt);
	}

	/**
	 * Ignores clicks on any control other than yrpg_cal.
	 */
	private void doCal(String ctrlkey) {
		if (!"yrpg_cal".equals(ctrlkey)) {
			return;
		}

		Long periodId = null;
		// Validation failures are not thrown further; their message goes to yrpg_executeinfo and
		// the calculation stops.
		try {
			DynamicObject yrpg_calcfg = (DynamicObject) this.getModel().getValue("yrpg_calcfg");
			if (yrpg_calcfg == null) {
				throw new RuntimeException("没有可用的计算配置方案");
			}
			periodId = checkPeriodAndMonthCalstatus();
		} catch (Exception e) {
			this.getModel().setValue("yrpg_executeinfo", e.getMessage());
			return;
		}
		QFilter filterPeriodId = new QFilter("yrpg_period.id", QCP.equals, periodId);
		// Decides whether the user must confirm deleting this period's existing summary bills
		// before they are regenerated.
		boolean isExists = QueryServiceHelper.exists(ENTITY_SUMBILL, new QFilter[] { filterPeriodId });
		if (isExists) {
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(CALLBACK_IS_DELETE_DATA_CAL,
					this);
			// Button keys 2 and 6 carry custom labels; confirmCallBack only proceeds when the
			// result value is 6, the key of the delete-and-regenerate button.
			Map<Integer, String> btnNameMaps = new HashMap<>();
			btnNameMaps.put(2, "取消");
			btnNameMaps.put(6, "删除当前期间汇总单并重新生成");
			this.getView().showConfirm("零售汇总计算确认",
					"当前期间已经生成过零售汇总单数据，是否清除当期数据并重新生成？",
					MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener, btnNameMaps,
					periodId.toString());
		} else {
			this.exeCal(periodId);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CALLBACK_IS_DELETE_DATA_CAL.equals(callBackId)) {
			// 删除当前期间汇总单并重新生成
			if (6 == messageBoxClosedEvent.getResult().getValue()) {
				Long periodId = Long.valueOf(messageBoxClosedEvent.getCustomVaule());
				this.exeCal(periodId);
			}
		}
		super.confirmCallBack(messageBoxClosedEvent);
	}

	private void exeCal(Long periodId) {
		// The lock name is fixed, so only one calculation runs at a time across all users; tryLock
		// does not wait, and a second caller gets the busy message instead.
		DLock lock = DLock.create("slm/sumbillcal", "零售汇总计算");
		if (lock.tryLock()) {
			try {
				// 计算前先删除本期间生成的零售汇总单
				QFilter filterPeriodId = new QFilter("yrpg_period.id", QCP.equals, periodId);
				// Deletion happens on every run, including when doCal found no bills, so a rerun
				// never leaves duplicate summary bills.
				DeleteServiceHelper.delete(ENTITY_SUMBILL, new QFilter[] { filterPeriodId });

				DynamicObject yrpg_calcfg = (DynamicObject) this.getModel().getValue("yrpg_calcfg");
				String selectFields = ""; // 需要查询的字段
				List<String> arrayGroupFields = new ArrayList<>(); // 汇总分组字段
				List<String> sumFields = new ArrayList<>(); // 需要求和的字段
				List<String> arraySelectFields = new ArrayList<>(); // 需要查询的字段
				String bizListFilter = ""; // 业务列表筛选条件
				FilterBuilder filterBuilder = null;
				String schemenumber = "";
				Map<String, String> sumbillFields = new HashMap<>();
				QFilter filterId = new QFilter("id", QCP.equals, yrpg_calcfg.getPkValue());
				String selectFieldsStr = "yrpg_filtervalue_tag," + "yrpg_evalplan.number,"
						+ "yrpg_ee.yrpg_e_bizlistfield," + "yrpg_ee.yrpg_e_fieldtype," + "yrpg_ee.yrpg_e_sumbill";
				DataSet dataSet = QueryServiceHelper.queryDataSet("RetailExpSumCalForm_get_bizlistgroupcfg",
						ENTITY_BIZLIST_CFG, selectFieldsStr, new QFilter[] { filterId }, null);
				// Each config entry row repeats the header values, so the filter and scheme number
				// end up as the last row's values. Type A adds a group field and type B adds a sum
				// field, e.g. rows (customer,A) and (amount,B) group by customer and sum amount.
				// sumbillFields maps each business list field to its target summary bill field.
				for (Row row : dataSet) {
					bizListFilter = row.getString("yrpg_filtervalue_tag");
					schemenumber = row.getString("yrpg_evalplan.number");
					if ("A".equals(row.getString("yrpg_ee.yrpg_e_fieldtype"))) {
						// 分组字段
						arraySelectFields.add(row.getString("yrpg_ee.yrpg_e_bizlistfield"));
						arrayGroupFields.add(row.getString("yrpg_ee.yrpg_e_bizlistfield"));
					}
					if ("B".equals(row.getString("yrpg_ee.yrpg_e_fieldtype"))) {
						// 需要求和字段
						arraySelectFields.add(row.getString("yrpg_ee.yrpg_e_bizlistfield"));
						sumFields.add(row.getString("yrpg_ee.yrpg_e_bizlistfield"));
					}
					sumbillFields.put(row.getString("yrpg_ee.yrpg_e_bizlistfield"),
							row.getString("yrpg_ee.yrpg_e_sumbill"));
				}
				dataSet.close();

				// 构建过滤条件
				if (!StringUtil.isEmpty(bizListFilter)) {
					MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(ENTITY_BIZLISTBILL);
					FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(bizListFilter,
							FilterCondition.class);
					filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
					filterBuilder.buildFilter(false);
				}
				selectFields = String.join(",", arraySelectFields);
				QFilter bizlistFilter = new QFilter("yrpg_period.id", QCP.equals, periodId);
				if (filterBuilder != null) {
					bizlistFilter = bizlistFilter.and(filterBuilder.getQFilter());
				}
				DataSet bizlistDs = QueryServiceHelper.queryDataSet("RetailExpSumCalForm_get_rebusinesslist",
						ENTITY_BIZLISTBILL, "id," + selectFields, new QFilter[] { bizlistFilter }, null);
				// Recalculation rows use the same select list and period filter, so both data sets
				// line up column for column for the union.
				DataSet recaculateDs = QueryServiceHelper.queryDataSet("RetailExpSumCalForm_get_recaculate",
						"yrpg_re_recaculate", "id," + selectFields, new QFilter[] { filterPeriodId }, null);
				GroupbyDataSet groupbyDataSet = bizlistDs.union(recaculateDs)
						.groupBy(arrayGroupFields.toArray(new String[arrayGroupFields.size()]));
				for (String sumField : sumFields) {
					groupbyDataSet.sum(sumField);
				}
				// The result has one row per distinct combination of group fields, carrying the
				// summed values.
				DataSet sumBillDs = groupbyDataSet.finish();
				List<DynamicObject> sumBills = new ArrayList<>();
				// 获取单据类型
				QFilter billformid = new QFilter("billformid.number", QCP.equals, ENTITY_SUMBILL);
				QFilter isdefault = new QFilter("isdefault", QCP.equals, true);
				DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id",
						new QFilter[] { billformid, isdefault });
				for (Row row : sumBillDs) {
					DynamicObject sumBill = BusinessDataServiceHelper.newDynamicObject(ENTITY_SUMBILL);
					// Copies each configured field from the grouped row into its mapped summary
					// bill field.
					for (String key : sumbillFields.keySet()) {
						sumBill.set(sumbillFields.get(key), row.get(key));
						sumBill.set("billstatus", "A"); // 暂存
						if (billType != null) {
							sumBill.set("yrpg_billtype_id", billType.get("id"));
						}
					}
					sumBills.add(sumBill);
				}
				sumBillDs.close();

				// 保存等待提交的数据
				if (sumBills.size() > 0) {
					OperationResult result = SaveServiceHelper.saveOperate(ENTITY_SUMBILL,
							sumBills.toArray(new DynamicObject[0]), OperateOption.create());
					// Only ids of bills that saved successfully are sent to the match service.
					List<Object> idObjects = result.getSuccessPkIds();
					List<Long> ids = new ArrayList<>();
					for (Object id : idObjects) {
						ids.add(Long.parseLong(id.toString()));
					}
					// 调用匹配服务
					String calResult = (String) DispatchServiceHelper.invokeService("yrpg.slm.rb", "yrpg_rb",
							"CommonMatchService", "execute",
							new Object[] { ids, schemenumber, "yrpg_re_retailexpsumbill", null, false });

					JSONObject resultJson = JSONObject.parseObject(calResult);
					String message;
					// An execResult of "0" is reported as a failure together with the service's
					// message text.
					if ("0".equals(resultJson.get("execResult"))) {
						message = "计算失败,日志如下:" + resultJson.getString("message");
					} else {
						message = "计算完毕。";
					}
					this.getModel().setValue("yrpg_executeinfo", message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				this.getModel().setValue("yrpg_executeinfo", e.getMessage());
			} finally {
				lock.unlock();
			}
		} else {
			this.getModel().setValue("yrpg_executeinfo", "计算中请勿重复计算");
		}
	}

	/**
	 * 检查已审核的零售营销费用期间唯一，且计算状态为已完成
	 * 
	 * @return 期间id
	 */
	private Long checkPeriodAndMonthCalstatus() {
		// Scans audited ("C") trigger records. The first row sets the period, a row with another
		// period throws, and any row whose status is not "complete" throws. The data set is closed
		// before each throw, and no rows at all also throws. Example: periods 101 and 101, both
		// complete, return 101; periods 101 and 102 throw.
		QFilter status = new QFilter("billstatus", QCP.equals, "C");
		DataSet dataSet = QueryServiceHelper.queryDataSet("yrpg_rb_triggerbase_exp", "yrpg_rb_triggerbase_exp",
				"yrpg_period.id,yrpg_monthcalstatus", new QFilter[] { status }, null);
		Long periodId = null;
		for (Row row : dataSet) {
			if (periodId == null) {
				periodId = row.getLong("yrpg_period.id");
			} else {
				if (!periodId.equals(row.getLong("yrpg_period.id"))) {
					dataSet.close();
					throw new RuntimeException("零售营销费用期间不一致");
				}
			}
			if (!"complete".equals(row.getString("yrpg_monthcalstatus"))) {
				dataSet.close();
				throw new RuntimeException("零售营销费用计算状态必须为“已完成”");
			}
		}
		dataSet.close();
		if (periodId == null) {
			throw new RuntimeException("零售营销费用期间为空");
		}
		return periodId;
	}
}
