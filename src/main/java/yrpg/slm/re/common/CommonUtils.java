/*
 * Collects period ids from bd_period relative to a given period: every ordinary period of the
 * previous year, or this year's periods from the first up to the given one. Both methods load the
 * given period to reuse its period type and year, exclude adjustment periods in their query, and
 * sort ids by year then number descending. A null id yields null rather than an empty list.
 */
package yrpg.slm.re.common;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonUtils {

	/**
	 * For a period with year N, returns the ids of all non-adjustment periods of year N-1 that
	 * share its period type, latest first; the list is empty when that year has none.
	 */
	public static ArrayList<Long> getLastYearAllMonthPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}
		ArrayList<Long> periodIds = new ArrayList<>();

		// 获取当前期间
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);

		// The full period is loaded only so its period type and year can drive the query filters.
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		// 期间类型过滤
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		// 上一年期间过滤
		QFilter filterYear = new QFilter("periodyear", "=", (currPeriod.getInt("periodyear") - 1));
		// 调整期间过滤
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		// 执行查询
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
				new QFilter[] { filterType, filterYear, adjustFilter }, "periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}
	
	//自今年1月到本月的
	public static ArrayList<Long> getNowAllMonthPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}
		ArrayList<Long> periodIds = new ArrayList<>();

		// 获取当前期间
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(curPeriodId, type);
		// 期间类型过滤
		Object periodtypeid = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
		// 本年期间过滤
		QFilter filterYear = new QFilter("periodyear", "=", currPeriod.getInt("periodyear"));
		
		// 当前是1月，直接返回本期间
		QFilter filterNum = null;
		// Period number 1 returns just the given id without any query, so the adjustment filter is
		// not applied in that case.
		if(currPeriod.getInt("periodnumber")==1) {
			periodIds.add(currPeriod.getLong("id"));
			return periodIds;
		} else {
			// For period number 5 the range is 1 to 5 inclusive, combined with the year below;
			// matches come back as 5, 4, down to 1 by the sort order.
			filterNum = new QFilter("periodnumber", ">=", 1);
			filterNum.and(new QFilter("periodnumber", "<=", currPeriod.getInt("periodnumber")));
		}
		QFilter pfilter = filterYear.and(filterNum);
		
		// 调整期间过滤
		QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
		// 执行查询
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName, "id",
				new QFilter[] { filterType, pfilter, adjustFilter }, "periodyear desc, periodnumber desc");
		if (cols.size() > 0) {
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}
}
