/*
 * Finds the accounting period just before a given one. It reloads the given period, then queries
 * non-adjustment periods of the same period type that come earlier, and loads the first match in
 * full.
 */
package yrpg.slm.exp.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** 
 * ClassDesC 获取期间
 */
public class PeriodUtil {
	public static DynamicObject getLastPeriod(DynamicObject currPeriodObj) {
		// A null input returns null without querying anything.
		if(currPeriodObj == null) {
			return null;
		}
		String periodDy = "bd_period";
		MainEntityType periodEN = EntityMetadataCache.getDataEntityType(periodDy);
		// The period is reloaded by id, so its period type, year and number are read from the
		// stored record.
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(currPeriodObj.get("id"),periodEN);
		Object periodtypeid=currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter filterType=new QFilter("periodtype.id","=",periodtypeid);

		QFilter filterYear=new QFilter("periodyear","=",currPeriod.getInt("periodyear"));
		QFilter filterNum=new QFilter("periodnumber","<", currPeriod.getInt("periodnumber"));
		QFilter pfilter=filterYear.and(filterNum);
		
		QFilter pYear=new QFilter("periodyear","<",currPeriod.getInt("periodyear"));
		
		pfilter.or(pYear);
		QFilter q=new QFilter("isadjustperiod", "=",'0');
		// The sort is year then number, both descending, so the first row is the latest matching
		// period. For example, with year Y and number 3, the first row is Y/2.
		DynamicObjectCollection cols= QueryServiceHelper.query(periodDy, 
				"id",
				new QFilter[] {filterType,pfilter,q},
				"periodyear desc, periodnumber desc");
		// No earlier period, such as for the first period on record, gives null.
		if (cols.size() > 0) {
			return BusinessDataServiceHelper.loadSingle(cols.get(0).getLong("id"), periodEN);
		}
		return null;
	}

}
