/*
 * Central string constants naming the bills, entry entities, report columns and field prefixes
 * used by the monthly report code, plus a method that hands out the list of flow-label codes. Most
 * values are plain property keys, and two carry a ".id" suffix that addresses the id of a
 * referenced object.
 */
package yrpg.slm.exp.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 各种场景业务常量
 * 
 */
public class RepMonthConstant {

	public static final String ENTRY_ORGTARGET_ENTRYENTITY = "entryentity";
	public static final String BILLFIAG_ORG_TARGET = "yrpg_orgtarget";
	public static final String BILL_RE_REBUSINESSLIST_RB = "yrpg_re_rebusinesslis_rb";
	public static final String BILL_RE_REBUSINESSLIST = "yrpg_re_rebusinesslist";
	public static final String FIELD_RPT_SALEAMOUNTLQ = "yrpg_saleamountlq";
	public static final String FIELD_RPT_SALEAMOUNT = "yrpg_saleamount";
	public static final String FIELD_ORGCFG_ID = "yrpg_region";
	public static final String FIELD_ORGCFG_PRIORITY = "yrpg_priority";
	public static final String FIELD_RPT_CX_ACHIEVE = "yrpg_c_m_cx_achieve";
	public static final String FIELD_RPT_LASTSALEMOUNT_LJ = "yrpg_c_lj_cx_achieve";
	/**
	 * The ".id" suffix addresses the primary key of the referenced base data object, so this key
	 * suits filters that compare ids directly.
	 */
	public static final String FIELD_REBIZLIST_MAINPRODUCT = "yrpg_mainproductnew.id";
	public static final String FIELD_REBIZLIST_PERIODID = "yrpg_period.id";
	public static final String FIELD_RPT_DISLQ_MOUTH_TARGET = "yrpg_dislq_target";
	public static String FIELD_QYLS_NUMBER = "0301";
	public static String FIELD_RPT_MOUTH_TARGET = "yrpg_mouth_target";
	public static String FIELD_RPT_ORGID = "orgId";
	public static String FIELD_RPT_LASTSALEMOUNT = "yrpg_lastsaleamount";
	public static String FIELD_RPT_MOUTH_TARGET_LJ = "yrpg_mouth_target_lj";
	public static String FIELD_RPT_EXAMINEAMOUNT = "yrpg_examineamount";
	/**
	 * The lq and dislq prefixes below also begin with this one, so a startsWith test on "yrpg_"
	 * matches all three; test the longer prefixes first when telling them apart.
	 */
	public static String PREFIX_ORGTARGET_ENTRYENTITY = "yrpg_";
	public static String PREFIX_ORGTARGET_YRPGENTRYENTITY = "yrpg_lq";
	public static String PREFIX_ORGTARGET_YRPGDISLQENTRYENTITY = "yrpg_dislq";
	
	/**
	 * 除1A之外的32个其他流向标签
	 */
	public static List<String> getFlowLabelsNumberNotEquals1A() {
		// A new list is built on each call, so a caller may change it without affecting later
		// callers; the codes are kept in plain string sort order ("17" before "2", "8P" before
		// "B").
		List<String> flowLabels = new ArrayList<>();
		flowLabels.add("1");
		flowLabels.add("10");
		flowLabels.add("11");
		flowLabels.add("12");
		flowLabels.add("13");
		flowLabels.add("14");
		flowLabels.add("15");
		flowLabels.add("16");
		flowLabels.add("17");
		flowLabels.add("2");
		flowLabels.add("21");
		flowLabels.add("22");
		flowLabels.add("23");
		flowLabels.add("24");
		flowLabels.add("25");
		flowLabels.add("26");
		flowLabels.add("27");
		flowLabels.add("2C");
		flowLabels.add("2D");
		flowLabels.add("2P");
		flowLabels.add("4");
		flowLabels.add("4P");
		flowLabels.add("6");
		flowLabels.add("6P");
		flowLabels.add("8");
		flowLabels.add("80");
		flowLabels.add("8P");
		flowLabels.add("B");
		flowLabels.add("C");
		flowLabels.add("CP");
		flowLabels.add("GP");
		flowLabels.add("OE");
		return flowLabels;
	}
}
