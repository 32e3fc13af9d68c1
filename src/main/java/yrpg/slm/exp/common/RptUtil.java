/*
 * Static helpers for a monthly report. They build QFilters and run algo DataSet queries over org
 * config, org target, customer and report-business entities, and they produce expression strings
 * for DataSet filter, select and updateField. Org ids come from the org config (getQYLSIds,
 * getOrgCfgD) and feed the org-target queries. getUpcustomer maps each org to customers by
 * province name. That mapping is joined to report records in getReBizList and
 * getReBizListWithOutGroupBY, and the results are summed per org and scaled to ten-thousands. The
 * product and period helpers return filter strings that getBizDs applies before summing.
 */
package yrpg.slm.exp.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.constant.RepMonthConstant;

/**
 * Although it extends the form plugin base, every shown member is a static helper called without
 * an instance.
 */
public class RptUtil extends AbstractFormPlugin implements Plugin {
	/**
	 *  获取组织IDs
	 * @param org 指定组织
	 * @return
	 */
	public static List<Long> getQYLSIds(DynamicObject org){
		List<Long> ids = new ArrayList<>();
		// A given org short-circuits the config query, so the list then holds only that org's id.
		if (org != null) {
			ids.add(org.getLong("id"));
			return ids;
		}
		
		// Otherwise the ids come from every audited (status C), enabled org config row, in
		// priority order.
		DataSet orgcfg = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_orgcfg","yrpg_jyykyc_orgcfg","yrpg_org.id,yrpg_priority",
				new QFilter[] { new QFilter("status", "=", "C"),
						new QFilter("enable", "=", "1")},
				"yrpg_priority");
		for(Row row : orgcfg) {
			ids.add(row.getLong("yrpg_org.id"));
		}
		// The DataSet is closed once iteration has finished.
		orgcfg.close();
		return ids;
	}
	
	/**
	 * Returns null for a null or empty collection, so callers must handle null. Otherwise it reads
	 * srcField as a long from each row; rows with ids 5 and 7 give "filterKey in (5,7)".
	 */
	public static QFilter getCollectionQFilters(String filterKey,String srcField,DynamicObjectCollection values) {
		if(values == null || values.size() == 0) {
			return null;
		}
		List<Long> ids = new ArrayList<>();
		for(DynamicObject dynamicObject : values) {
			ids.add(dynamicObject.getLong(srcField));
		}
		
		QFilter qFilter = new QFilter(filterKey, "in", ids);
		return qFilter;
	}
	
	public static QFilter getFlowLableQFiltersByNumber(List<String> number,String filterKey) {
		// Only audited, enabled flow labels whose number is in the list are counted. When none
		// match, null is returned through getCollectionQFilters.
		DynamicObjectCollection flowLabels = QueryServiceHelper.query("algo_InventorySummaryRptDataPlugin_get_flowlabels","yrpg_flowlabel","id",
				new QFilter[] { 
						new QFilter("status", "=", "C"),
						new QFilter("enable", "=", "1"),
						new QFilter("number", "in", number)},
				null);
		return getCollectionQFilters(filterKey,"id",flowLabels);
	}
	
	/**
	 * 月度销售过滤条件，flowstatus 为 3
	 * @param periodIds
	 * @return
	 */
	public static QFilter getMonthSaleQFilters(List<Long> periodIds) {
		QFilter flowLableNotin1A = getFlowLableQFiltersByNumber(RepMonthConstant.getFlowLabelsNumberNotEquals1A(), "yrpg_flowlabel.id");
		if (flowLableNotin1A == null) {
			// No such label is in use, so no sales row can carry one.
			flowLableNotin1A = new QFilter("yrpg_flowlabel.id", "in", new ArrayList<Long>());
		}
		QFilter srcBillFilter = new QFilter("yrpg_flowbillnamesou", "=", "1");
		QFilter qylsNumberFilter = new QFilter("number", "=", RepMonthConstant.FIELD_QYLS_NUMBER);
		// The team is looked up by its number constant because the sales filter compares team ids.
		DynamicObject qyls = QueryServiceHelper.queryOne("yrpg_2nd_saleteam", "id", new QFilter[] {qylsNumberFilter});
		QFilter qylsFilter = new QFilter("yrpg_secsalesteam.id", "=", qyls.getLong("id"));
		QFilter periodFilter = new QFilter("yrpg_period.id", "in", periodIds);
		

		QFilter flowstatusFilter = new QFilter("yrpg_flowstatus", "=", "3");
		
		// All conditions are joined with and: the flow labels, source bill flag 1, the team, the
		// given periods and flow status 3.
		return flowLableNotin1A.and(srcBillFilter.and(qylsFilter)).and(periodFilter).and(flowstatusFilter);
	}
	
	/**
	 * 获取要累计的periodIds
	 * @param period
	 * @return
	 */
	public static List<Long> getLJQFilters(DynamicObject period){
		List<Long> periodIds = new ArrayList<>();
		// Reads periodtype_id as a flat field, so the period object must carry that key.
		Long periodTypeId = period.getLong("periodtype_id");
		int periodyear = period.getInt("periodyear");
		int periodnumber = period.getInt("periodnumber");
		
		// Collects the non-adjustment periods of the same type and year with a lower number; the
		// given period itself is excluded. Period number 1 yields an empty list.
		DataSet periodDataSet = QueryServiceHelper.queryDataSet(
				"algo_InventorySummaryRptDataPlugin_get_periodids"
				,"bd_period"
				, "id"
				,new QFilter[] { 
						new QFilter("periodtype.id", "=", periodTypeId),
						new QFilter("periodyear", "=", periodyear),
						new QFilter("periodnumber", "<", periodnumber),
						new QFilter("isadjustperiod", "=", false)
				},null);
		for(Row row:periodDataSet) {
			periodIds.add(row.getLong("id"));
		}
		periodDataSet.close();
		return periodIds;
	}
	
	/**
	 * 获取基础指标和组织配置指标 --累计销售额，当月目标额
	 * @param year 
	 * @param month 
	 * @param orgId 组织ID
	 * @return
	 */
	public static DataSet getLJPureSalesTarget(int year,int month, List<Long> orgId) {
		// Restricts to audited targets for the year whose entry org is in orgId.
		QFilter filter = getOrgTargetQFilters(year, month, orgId, "entryentity.yrpg_orgnumber.id");
		
		/*
		 * 当月目标额
		 */
		String entryTargetField = RepMonthConstant.PREFIX_ORGTARGET_ENTRYENTITY + month;
		
		// Selects the org id, last year's sale amount and the monthly target column, which is
		// named by prefix plus month. For month 3, that is the prefix followed by 3.
		StringBuffer selectField = new StringBuffer();
		selectField.append("entryentity.yrpg_orgnumber").append(" ").append(RepMonthConstant.FIELD_RPT_ORGID).append(",")
		.append("entryentity.yrpg_lastsaleamount").append(" ").append(RepMonthConstant.FIELD_RPT_LASTSALEMOUNT).append(",")
		.append("entryentity.").append(entryTargetField).append(" ").append(RepMonthConstant.FIELD_RPT_MOUTH_TARGET).append(",");
		
		/*
		 * 当月累计额
		 */
		selectField.append(getSelectFieldLJ(month, RepMonthConstant.PREFIX_ORGTARGET_ENTRYENTITY, RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ,"entryentity"));
		
		// The cumulative target is the sum of monthly columns 1 through month, built by
		// getSelectFieldLJ.
		DataSet ds = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_ljpuresales",
				"yrpg_orgtarget"
				,selectField.toString()
				,new QFilter[] { filter },
		        null);
		
		// Null cumulative and last-sale values become 0 so later arithmetic does not yield null.
		// The monthly target column is left as is.
		ds=ds.updateField(RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ, "case when " +RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ+" is null then 0 else "+RepMonthConstant.FIELD_RPT_MOUTH_TARGET_LJ+" end");
		ds=ds.updateField(RepMonthConstant.FIELD_RPT_LASTSALEMOUNT, "case when " +RepMonthConstant.FIELD_RPT_LASTSALEMOUNT+" is null then 0 else "+RepMonthConstant.FIELD_RPT_LASTSALEMOUNT+" end");
		return ds;
	}
	
	/**
	 * 获取累计分销量
	 * @param year
	 * @param month
	 * @param orgId
	 * @return
	 */
	public static DataSet getlqTarget(int year,int month, List<Long> orgId) {
		// Same year, audit and org filter as the other target queries, keyed on the
		// yrpg_entryentity org field.
		QFilter filter = getOrgTargetQFilters(year, month, orgId, "yrpg_entryentity.yrpg_orgnumberlq.id");
		StringBuffer selectField = new StringBuffer();
		selectField.append("yrpg_entryentity.yrpg_orgnumberlq").append(" ").append(RepMonthConstant.FIELD_RPT_ORGID).append(",")
		.append("yrpg_entryentity.yrpg_saleamountlq").append(" ").append("yrpg_saleamountlq");
		
		DataSet ds = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_ljpuresales"
				,"yrpg_orgtarget"
				,selectField.toString()
				,new QFilter[] { filter },
				null);
		// A null sale amount becomes 0.
		ds=ds.updateField("yrpg_saleamountlq", "case when " +"yrpg_saleamountlq"+" is null then 0 else "+"yrpg_saleamountlq"+" end");
		return ds;
	}
	
	/**
	 * 获取累计分销量及目标
	 * @param year
	 * @param month
	 * @param orgId
	 * @return
	 */
	public static DataSet getDisLqTarget(int year,int month, List<Long> orgId) {
		// Filters on the dis-LQ entry org field; the target column is chosen by month, as in
		// getLJPureSalesTarget.
		QFilter filter = getOrgTargetQFilters(year, month, orgId, "yrpg_dislqentryentity.yrpg_orgnum.id");
		/*
		 * 当月目标额
		 */
		String entryTargetField = RepMonthConstant.PREFIX_ORGTARGET_YRPGDISLQENTRYENTITY + month;
		StringBuffer selectField = new StringBuffer();
		selectField.append("yrpg_dislqentryentity.yrpg_orgnum").append(" ").append(RepMonthConstant.FIELD_RPT_ORGID).append(",")
		.append("yrpg_dislqentryentity.yrpg_saleamount").append(" ").append("yrpg_saleamount").append(",")
		.append("yrpg_dislqentryentity.").append(entryTargetField).append(" ").append("yrpg_dislq_target");
		
		
		DataSet ds = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_ljpuresales"
				,"yrpg_orgtarget"
				,selectField.toString()
				,new QFilter[] { filter },
				null);
		// Both the sale amount and the target are changed from null to 0.
		ds=ds.updateField("yrpg_saleamount", "case when " +"yrpg_saleamount"+" is null then 0 else "+"yrpg_saleamount"+" end");
		ds=ds.updateField("yrpg_dislq_target", "case when " +"yrpg_dislq_target"+" is null then 0 else "+"yrpg_dislq_target"+" end");
		return ds;
	}
	
	/**
	 * 获取OrgTarget filters
	 * @param year
	 * @param month
	 * @param orgId
	 * @param entryFlag
	 * @return
	 */
	private static QFilter getOrgTargetQFilters(int year,int month, List<Long> orgId,String entryFlag) {
		// The year is compared as a string, so the int is converted before filtering.
		QFilter yearFilter = new QFilter("yrpg_periodyear", "=", year+"");
		QFilter auditedFilter = new QFilter("billstatus", "=", "C");
		QFilter orgFilter = new QFilter(entryFlag, "in", orgId);
		
		
		return yearFilter.and(auditedFilter).and(orgFilter);
	}
	
	/**
	 * 累计月份select
	 * @param month
	 * @param ljField
	 * @return
	 */
	public static StringBuffer getSelectFieldLJ(int month,String prefix,String ljField,String entryFlag) {
		StringBuffer selectField = new StringBuffer();
		// Builds a sum expression over columns 1 to month. For month 3, prefix P, entry e and
		// alias L, the result is "e.P1+e.P2+e.P3 L". Month 0 leaves only " L", with no expression.
		for(int i = 1;i <= month ; i++) {
			selectField.append(entryFlag).append(".").append(prefix).append(i);
			if(i < month) {
				selectField.append("+");
			}
		}
		selectField.append(" ").append(ljField);
		return selectField;
	}
	
	/**
	 * 上级零售客户
	 * @param orgCfgFilter
	 * @return
	 */
	public static DataSet getUpcustomer(QFilter orgCfgFilter) {
		//获取上级零售客户
		DataSet provinceRetailDataSet = QueryServiceHelper.queryDataSet(
				"algo_InventorySummaryRptDataPlugin_getUpcustomer_getprovince"
				,"yrpg_province_retail"
				,"yrpg_provincenum.name as yrpg_province_name,yrpg_orgnumber as " + RepMonthConstant.FIELD_RPT_ORGID
				,new QFilter[] { orgCfgFilter }
				,null);
		
		List<String> provinceNameList = new ArrayList<>();
		// The names are read from a copy, so the original DataSet is still available for the join
		// below.
		provinceRetailDataSet.copy().forEach(row -> provinceNameList.add(row.getString("yrpg_province_name")));
		// Customers are matched to provinces by name text against yrpg_province.
		DataSet customerDataSet = QueryServiceHelper.queryDataSet(
				"algo_InventorySummaryRptDataPlugin_getUpcustomer_getcustomer",
				"bd_customer",
				"id as customerid,yrpg_province",
				new QFilter[] { new QFilter("yrpg_province", "in", provinceNameList)}, 
				null);
		// The left join keeps orgs whose province has no customer; those rows carry a null
		// customerid.
		return provinceRetailDataSet
			.leftJoin(customerDataSet)
			.on("yrpg_province_name", "yrpg_province")
			.select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,"customerid"})
			.finish();
	}
	
	/**
	 * 获取组织报备金额
	 * @param entityFlag
	 * @param filter
	 * @param upcustomer
	 * @return
	 */
	public static DataSet getReBizList(String entityFlag,QFilter filter,DataSet upcustomer){
		// The join uses a copy, so the caller's upcustomer DataSet is left unconsumed.
		DataSet copy = upcustomer.copy();
		DataSet reBizListDataSet = QueryServiceHelper.queryDataSet(
				"algo_InventorySummaryRptDataPlugin_getReBizList_getrebusinesslis",
				entityFlag,
				"yrpg_upcustomer.id customerid,"+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT,
				new QFilter[] { filter },
				null);
		// The inner join keeps only report records whose upper customer maps to an org, and it
		// swaps customerid for the org id.
		reBizListDataSet = reBizListDataSet.join(copy,JoinType.INNER)
		.on("customerid", "customerid")
		.select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT})
		.finish();
		
		// Amounts are summed per org, then divided by 10000 and rounded to 2 places; for example,
		// 123456 becomes 12.35.
		reBizListDataSet = reBizListDataSet.groupBy(new String[]{RepMonthConstant.FIELD_RPT_ORGID}).sum(RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT).finish();
		reBizListDataSet = reBizListDataSet.select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,"round(("+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+"/10000),2) " + RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT});
		return reBizListDataSet;
	}
	
	/**
	 *  获取组织报备金额 ，未分组分合计
	 * @param entityFlag
	 * @param filter
	 * @param upcustomer
	 * @return
	 */
	public static DataSet getReBizListWithOutGroupBY(String entityFlag,QFilter filter,DataSet upcustomer){
		DataSet reBizListDataSet = QueryServiceHelper.queryDataSet(
				"algo_InventorySummaryRptDataPlugin_getReBizList_getrebusinesslis",
				entityFlag,
				"yrpg_upcustomer.id customerid,"+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+","+"yrpg_mainproductnew.id"+","+"yrpg_period.id",
				new QFilter[] { filter },
				null);
		// Rows stay ungrouped and keep product and period ids, so getBizDs can filter by product
		// or period before summing.
		reBizListDataSet = reBizListDataSet.join(upcustomer,JoinType.INNER)
		.on("customerid", "customerid")
		.select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT,"yrpg_mainproductnew.id","yrpg_period.id"})
		.finish();
		
		// A null amount becomes 0 on each row.
		reBizListDataSet=reBizListDataSet.updateField(RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT, "case when " +RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+" is null then 0 else "+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+" end");
		return reBizListDataSet;
	}
	
	
	

	/**
	 * 获取组织可用构成金额指标
	 * @param srcDs
	 * @param filter
	 * @return
	 */
	public static DataSet getBizDs(DataSet srcDs,String filter) {
		// filter is an algo expression string, such as one from getLqAlgoFilter or
		// getPeriodAlgoFilter. Null skips filtering.
		if (filter != null) {
			srcDs = srcDs.filter(filter);
		}
		srcDs = srcDs.groupBy(new String[]{RepMonthConstant.FIELD_RPT_ORGID}).sum(RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT).finish();
		
		// After the per-org sum, null becomes 0 before scaling to ten-thousands with 2 decimals.
		srcDs=srcDs.updateField(RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT, "case when " +RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+" is null then 0 else "+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+" end");
		srcDs = srcDs.select(new String[]{RepMonthConstant.FIELD_RPT_ORGID,"round(("+RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT+"/10000),2) " + RepMonthConstant.FIELD_RPT_EXAMINEAMOUNT});
		return srcDs;
	}
	/**
	 * 关键产品编码为 26 的 Filter 
	 */
	public static QFilter KeyProductIsNotLQFilter() {
		QFilter enableQFilter = new QFilter("enable", "=", "1");
		QFilter statusQFilter = new QFilter("status", "=", "C");
		QFilter productNumberQFilter = new QFilter("number", "=", "26");
		// Matches rows whose main product is the enabled, audited key product numbered 26.
		DynamicObject productDynamicObject = QueryServiceHelper.queryOne("yrpg_key_product", "id", new QFilter[] {enableQFilter, statusQFilter, productNumberQFilter});
		long lqId = productDynamicObject.getLong("id");
		return new QFilter("yrpg_mainproductnew.id", "=", lqId);
	}
	
	/**
	 * 关键产品编码不为 26 的 Filter
	 */
	public static QFilter KeyProductIsLQFilter() {
		QFilter enableQFilter = new QFilter("enable", "=", "1");
		QFilter statusQFilter = new QFilter("status", "=", "C");
		QFilter productNumberQFilter = new QFilter("number", "!=", "26");
		// Collects every other enabled, audited key product id. A set with no ids gives an
		// in-filter with no values.
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_key_product", "id", new QFilter[] {enableQFilter, statusQFilter, productNumberQFilter});
		Set<Long> notLqIds = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
		return new QFilter("yrpg_mainproductnew.id", "in", notLqIds);
	}

	/**
	 * 获取关键产品编码为 26 的 algo 过滤字符串
	 * @return
	 */
	public static String getLqAlgoFilter(List<Long> periodIds) {
		QFilter enableQFilter = new QFilter("enable", "=", "1");
		QFilter statusQFilter = new QFilter("status", "=", "C");
		QFilter productNumberQFilter = new QFilter("number", "=", "26");
		QFilter periodFilter = new QFilter("yrpg_period.id", "in", periodIds);
		// Builds an algo "in" string of the ids of product 26. If there are none, the result is
		// "1=1".
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("yrpg_key_product", "id", new QFilter[] {enableQFilter, statusQFilter, productNumberQFilter});
		return getCreateInAlgoFilter(dynamicObjectCollection, "id", "yrpg_mainproductnew.id");
	}
	
	private static String getCreateInAlgoFilter(DynamicObjectCollection dynamicObjectCollection, String sourceField, String filterField) {
		// An empty or null collection gives "1=1", which matches every row. Ids 3 and 8 give
		// "filterField in (3,8)".
		if(dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return "1=1";
		}
		StringBuilder sb = new StringBuilder(filterField);
		sb.append(" in ").append("(");
		for(int i = 0; i < dynamicObjectCollection.size(); i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append(dynamicObjectCollection.get(i).getLong(sourceField));
		}
		sb.append(")");
		return sb.toString();
	}

	public static String getPeriodAlgoFilter(List<Long> periodIds) {
		// Ids 11 and 12 give "yrpg_period.id in (11,12)", for use in DataSet.filter.
		StringBuilder sb = new StringBuilder("yrpg_period.id");
		sb.append(" in ").append("(");
		for(int i = 0; i < periodIds.size(); i++) {
			if(i > 0) {
				sb.append(",");
			}
			sb.append(periodIds.get(i));
		}
		sb.append(")");
		return sb.toString();
	}
	
	
	/**
	 * 获取组织配置表数据
	 * @param regionFilters 区域过滤条件
	 * @return
	 */
	public static DataSet getOrgCfgD(QFilter regionFilters) {
		QFilter auditedFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		
		StringBuffer regionSelectFields = new StringBuffer();
		// The config id is aliased as yrpg_region and the org id as the report org-id field. Rows
		// are sorted by priority.
		regionSelectFields.append("id").append(" ").append("yrpg_region")
		.append(",")
		.append("yrpg_org.id").append(" ").append(RepMonthConstant.FIELD_RPT_ORGID)
		.append(",")
		.append("yrpg_priority");
		DataSet regionDataSet = QueryServiceHelper.queryDataSet("algo_InventorySummaryRptDataPlugin_get_orgcfg"
				,"yrpg_jyykyc_orgcfg"
				,regionSelectFields.toString()
				,new QFilter[] { auditedFilter ,enableFilter , regionFilters},
				"yrpg_priority");
		return regionDataSet;
	}
	
	
	/**
	 * 格式转为百分比
	 * @param molecule 分子
	 * @param denominator 分母
	 * @param coefficient 系数
	 * @return
	 */
	public static String getCompletionRate(String molecule,String denominator,String coefficient) {
		// The coefficient is added to the ratio before it is multiplied by 100. With molecule 120,
		// denominator 100 and coefficient -1, the result is (1.2-1)*100 = 20, followed by "%".
		return "round(((" 
				+ molecule
				+ "/" 
				+ denominator
				+ ")+"
				+ coefficient
				+ ")*100,2)+0.00+'%'";
	}
	
	public static String getDivision(String molecule,String denominator) {
		// Produces "round(a/b,2)+0.00" for molecule a and denominator b.
		return "round(" 
				+ molecule
				+ "/" 
				+ denominator
				+ ",2)+0.00";
	}
	
	public static String genCaseWhenStr(String field) {
		// The same null-to-0 case expression that the methods above write inline.
		return "case when " + field + " is null then 0 else "+field+" end";
	}

}
