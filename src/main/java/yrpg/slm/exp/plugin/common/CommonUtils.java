/*
 * Static helpers for the kd.bos platform that build field-selection strings from entity metadata,
 * split large collections into batches, and look up accounting periods in bd_period. The period
 * helpers load the current period, keep its period type, and query neighbouring non-adjustment
 * periods with a sort order chosen so the wanted rows come first. The remaining helpers check for
 * pending scheduled tasks, read a parameter value, load objects with every field, collect ids from
 * a report filter, and save a set in one call. No state is kept between calls; each call reads the
 * metadata cache or the database.
 */
package yrpg.slm.exp.plugin.common;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class CommonUtils {

	/**
	 * 获取实体所有字段，拼接成sql字符串，如果实体是有子单据体的，查询子单据体全部字段
	 * @param entityName 实体标识
	 * @param entryName 子单据体标识
	 */
	public static String getAllFields4Query(String entityName,String entryName)
    {
        // Header fields are appended bare, while fields of the entry named entryName are written
        // as "entry.field as field" so result columns keep the bare name; fields of any other
        // entry are dropped. Example: header billno plus entry "entryentity" with qty gives
        // "billno,entryentity.qty as qty,id,entryentity.id". A null entryName matches no entry, so
        // only header fields remain.
        StringBuilder fields = new StringBuilder();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        //获得实体所有属性
        Set<String> selectorsSet = entityType.getAllFields().keySet();
        Iterator<String> it = selectorsSet.iterator();
        while(it.hasNext()){
            String fieldName = it.next();
            IDataEntityProperty pro = entityType.findProperty(fieldName);
            if(pro.getParent() instanceof EntryType){
            	if(((EntryType)pro.getParent()).getName().equals(entryName)){
            		fields.append(((EntryType)pro.getParent()).getName()).append(".").append(fieldName).append(" as ").append(fieldName).append(",");
            	}
            }else{
            	fields.append(fieldName).append(',');	
            }
        }
        // Appending "id" last absorbs the trailing comma left by the loop, and the result is just
        // "id" when the entity has no fields.
        fields.append("id");
        if(!StringUtils.isEmpty(entryName)){
        	fields.append(",").append(entryName).append(".id");
        }
        return  fields.toString();
    }
	
	

	/**
	 * 获取实体所有字段，拼接成sql字符串
	 * @param entityName 实体标识
	 */
	public static String getAllFields4Load(String entityName)
	{
	    // Every field key is appended as is, entry fields included and without any entry prefix or
	    // alias, so "billno" and "qty" give "billno,qty,id".
	    StringBuilder fields = new StringBuilder();
	    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
	    //获得实体所有属性
	    Set<String> selectorsSet = entityType.getAllFields().keySet();
	    Iterator<String> it = selectorsSet.iterator();
	    while(it.hasNext()){
	        String fieldName = it.next();
	        fields.append(fieldName).append(',');	
	    }
	    fields.append("id");
	    return  fields.toString();
	}

	
	
	/**
	 * 获取实体属性集合
	 * @param entityName
	 */
	public static Set<String> getAllFieldSet(String entityName) {
		Set<String> fields = new HashSet<>();
	    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
	    //获得实体所有属性
	    Set<String> selectorsSet = entityType.getAllFields().keySet();
	    Iterator<String> it = selectorsSet.iterator();
	    while(it.hasNext()){
	        String fieldName = it.next();
	        fields.add(fieldName);	
	    }
	    // The set ignores this add when the metadata already lists "id".
	    fields.add("id");
	    return  fields;
	}
	
	
	/**
	 * 按批次大小（系统属性yrpg.slm.exp.batchnum，默认5000）拆分列表
	 * @param list
	 * @return
	 */
	public static List<List<Object[]>> getSplitList(List<Object[]> list) {
		// The batch size comes from the system property; a non-numeric value makes parseInt throw
		// NumberFormatException, and 0 makes the division below throw ArithmeticException.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int i = 0;
		List<List<Object[]>> allList = new ArrayList<>(list.size()/batchNum+1);
		List<Object[]> splitList = new ArrayList<>(list.size()>batchNum?batchNum:list.size());
		// The first batch is added before the loop, so an empty input returns a list holding one
		// empty batch rather than an empty list.
		allList.add(splitList);
		for (Object[] datas : list) {
			// i counts the items in the current batch; when it reaches batchNum a new batch is
			// started and i goes back to 0, then to 1 after this item. With batchNum 2, five items
			// give [a,b], [c,d], [e].
			if(i<batchNum){
				splitList.add(datas);
			}else{
				splitList = new ArrayList<>(batchNum);
				splitList.add(datas);
				allList.add(splitList);
				i = 0;
			}
			i++;
		}
		return allList;
	}
	

	/**
	 * 按批次大小（系统属性yrpg.slm.exp.batchnum，默认5000）拆分集合
	 * @param list
	 * @return
	 */
	public static List<Set<DynamicObject>> getSplitDynList(Set<DynamicObject> list) {
		// Same batching rule as the list version, but each batch is a HashSet, so items are
		// grouped in the source set's iteration order and an empty input still yields one empty
		// batch.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int i = 0;
		List<Set<DynamicObject>> allList = new ArrayList<>(list.size()/batchNum+1);
		Set<DynamicObject> splitList = new HashSet<>(list.size()>batchNum?batchNum:list.size());
		allList.add(splitList);
		for (DynamicObject datas : list) {
			if(i<batchNum){
				splitList.add(datas);
			}else{
				splitList = new HashSet<>(batchNum);
				splitList.add(datas);
				allList.add(splitList);
				i = 0;
			}
			i++;
		}
		return allList;
	}
	
	
	
	/**
	 * 按批次大小（系统属性yrpg.slm.exp.batchnum，默认5000）拆分集合
	 * @param list
	 * @return
	 */
	public static List<Set<Long>> getSplitList(Set<Long> list) {
		// Same batching rule for id sets, useful to keep "in" filters to at most batchNum values
		// each.
		int batchNum = Integer.parseInt(System.getProperty("yrpg.slm.exp.batchnum", "5000"));
		int i = 0;
		List<Set<Long>> allList = new ArrayList<>(list.size()/batchNum+1);
		Set<Long> splitList = new HashSet<>(list.size()>batchNum?batchNum:list.size());
		allList.add(splitList);
		for (Long datas : list) {
			if(i<batchNum){
				splitList.add(datas);
			}else{
				splitList = new HashSet<>(batchNum);
				splitList.add(datas);
				allList.add(splitList);
				i = 0;
			}
			i++;
		}
		return allList;
	}
	

	/**
	 * 根据年度、月份，获取会计期间
	 * 
	 * @return
	 */
	public static DynamicObject getPeriodByMonthYear(int year, int month, String selectField, long periodType) {
		// A null selectField falls back to the standard period columns; the four filters pick the
		// regular period with this year, period number and period type.
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		QFilter f = new QFilter("periodyear", "=", year);
		QFilter g = new QFilter("periodnumber", "=", month);
		QFilter t = new QFilter("periodtype", "=", periodType);
		// isadjustperiod '0' excludes adjustment periods, so only ordinary periods match.
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		// 获取期间
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { f, g, t, q });
	}
	
	public static DynamicObject getPeriodByDate(Date date, String selectField, long periodType) {
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		// Both bounds are inclusive, so a date equal to a period's begin or end date still selects
		// that period.
		QFilter f = new QFilter("beginDate", "<=",date);
		QFilter g = new QFilter("enddate", ">=",date);
		QFilter t = new QFilter("periodtype", "=", periodType);
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		// 获取期间
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { f, g, t, q });
	}

	/**
	 * 根据期间号和年度，获取去年同期
	 * 
	 * @return
	 */
	public static DynamicObject getLastYearPeriodByDate(int periodnumber, int nowyear, String selectField,
			long periodType) {
		if (selectField == null) {
			selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
		}
		QFilter f = new QFilter("periodnumber", "=", periodnumber);
		// Only the year shifts: period 8 of year Y becomes period 8 of year Y-1 within the same
		// period type.
		QFilter g = new QFilter("periodyear", "=", nowyear - 1);
		QFilter t = new QFilter("periodtype", "=", periodType);
		QFilter q = new QFilter("isadjustperiod", "=", '0');
		// 获取期间
		return BusinessDataServiceHelper.loadSingle("bd_period", selectField,
				new QFilter[] { f, g, t, q });
	}
	
	/**
	 * 根据当前会计期间id获取上一个会计期间
	 * 
	 * @return
	 */
	public static DynamicObject getPreviousPeriod(Object curPeriodId) {
		// A null id gives null here, while an existing first period also gives null further down
		// when nothing earlier exists.
		if (curPeriodId == null) {
			return null;
		}

		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache
				.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(
				curPeriodId, type);

		// 查询会计期间类型
		Object periodtypeid = currPeriod
				.getDynamicObject("periodtype").getPkValue();

		// Restricting to the current period's type keeps periods of other calendars out of the
		// search.
		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

		QFilter filterYear = new QFilter("periodyear", "=",
				currPeriod.getInt("periodyear"));

		QFilter filterNum = new QFilter("periodnumber", "<",
				currPeriod.getInt("periodnumber"));

		// Together with the or below, pfilter selects periods earlier than the current one: same
		// year with a lower number, or any earlier year.
		QFilter pfilter = filterYear.and(filterNum);

		QFilter pYear = new QFilter("periodyear", "<",
				currPeriod.getInt("periodyear"));

		pfilter.or(pYear);
		
		QFilter q = new QFilter("isadjustperiod", "=", '0');

		// Sorting by year then number, both descending, puts the latest earlier period first; for
		// period 1 of year Y that is the last period of year Y-1.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName,
				"id", new QFilter[] { filterType, pfilter, q },
				"periodyear desc, periodnumber desc");

		// Only the id is queried, then the full period is loaded by that id; an empty result
		// yields null.
		return cols.size() > 0 ? BusinessDataServiceHelper.loadSingle(
				cols.get(0).getLong("id"), type) : null;
	}

	/**
	 * 根据当前会计期间，获取之前的三个会计期间（由近及远）
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getThreePeriod(Object curPeriodId) {
		ArrayList<Long> threePeriods = new ArrayList<>();
		// A null id returns null, but a period with no predecessors returns an empty list, so
		// callers must handle both.
		if (curPeriodId == null) {
			return null;
		}

		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache
				.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(
				curPeriodId, type);

		// 查询会计期间类型
		Object periodtypeid = currPeriod
				.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

		QFilter filterYear = new QFilter("periodyear", "=",
				currPeriod.getInt("periodyear"));

		QFilter filterNum = new QFilter("periodnumber", "<",
				currPeriod.getInt("periodnumber"));

		QFilter pfilter = filterYear.and(filterNum);

		QFilter pYear = new QFilter("periodyear", "<",
				currPeriod.getInt("periodyear"));

		pfilter.or(pYear);
		
		QFilter q = new QFilter("isadjustperiod", "=", '0');

		DynamicObjectCollection cols = QueryServiceHelper.query(entityName,
				"id", new QFilter[] { filterType, pfilter, q },
				"periodyear desc, periodnumber desc");

		if(cols.size()>0){
			// Takes at most three ids, newest first; for period 2 of year Y that is period 1 of Y,
			// then the last two periods of Y-1.
			for (int i = 0; i < 3 && i < cols.size(); i++) {
				threePeriods.add(cols.get(i).getLong("id"));
			}
		}
		return threePeriods;
	}

	/**
	 * 根据当前会计期间，获取上一年对应的月份，比如当前月份为8月份，则为去年1-7月，如果当前为1月份，则为空
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getLastYearAllMonthPeriod(Object curPeriodId) {

		if (curPeriodId == null) {
			return null;
		}
		
		ArrayList<Long> periodIds = new ArrayList<>();
		
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache
				.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(
				curPeriodId, type);

		// 查询会计期间类型
		Object periodtypeid = currPeriod
				.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

		// The search targets the previous year; for current period 8 the query below returns that
		// year's periods 1 to 7.
		QFilter filterYear = new QFilter("periodyear", "=",
				currPeriod.getInt("periodyear")-1);
		
		// Period 1 has no earlier months in the year, so an empty list is returned without
		// querying.
		if(currPeriod.getInt("periodnumber")==1){
			return periodIds;//如果当前是第一个月份，返回空list
		}
		
		//起始月份为1月份
		QFilter filterNum = new QFilter("periodnumber", ">=", 1);
		filterNum.and(new QFilter("periodnumber", "<=", currPeriod.getInt("periodnumber")-1));//查询1月份到当前月份-1的期间
			
		QFilter pfilter =  filterYear.and(filterNum);

		QFilter q = new QFilter("isadjustperiod", "=", '0');

		// Descending order means the ids come back newest first, for example periods 7 down to 1.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName,
				"id", new QFilter[] { filterType, pfilter, q },
				"periodyear desc, periodnumber desc");

		if(cols.size()>0){
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}
	

	/**
	 * 根据当前会计期间，获取到1月份的所有月份，比如当前月份为8月份，则为  1-7月 如果当前为1月份，则为空
	 * @param curPeriodId
	 * @return
	 */
	public static ArrayList<Long> getLastAllMonthPeriod(Object curPeriodId) {

		if (curPeriodId == null) {
			return null;
		}
		
		ArrayList<Long> periodIds = new ArrayList<>();
		
		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache
				.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(
				curPeriodId, type);

		// 查询会计期间类型
		Object periodtypeid = currPeriod
				.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

		// Unlike the method above, this searches the current period's own year, so period 8 yields
		// periods 1 to 7 of the same year.
		QFilter filterYear = new QFilter("periodyear", "=",
				currPeriod.getInt("periodyear"));
		
		if(currPeriod.getInt("periodnumber")==1){
			return periodIds;//如果当前是第一个月份，返回空list
		}
		
		//起始月份为1月份
		QFilter filterNum = new QFilter("periodnumber", ">=", 1);
		filterNum.and(new QFilter("periodnumber", "<=", currPeriod.getInt("periodnumber")-1));//查询1月份到当前月份-1的期间
			
		QFilter pfilter =  filterYear.and(filterNum);

		QFilter q = new QFilter("isadjustperiod", "=", '0');

		DynamicObjectCollection cols = QueryServiceHelper.query(entityName,
				"id", new QFilter[] { filterType, pfilter, q },
				"periodyear desc, periodnumber desc");

		if(cols.size()>0){
			for (DynamicObject col : cols) {
				periodIds.add(col.getLong("id"));
			}
		}
		return periodIds;
	}
	
	
	
	
	
	
	
	/**
	 * 根据当前会计期间id获取下一个会计期间
	 * 
	 * @return
	 */
	public static DynamicObject getNextPeriod(Object curPeriodId) {
		if (curPeriodId == null) {
			return null;
		}

		String entityName = "bd_period";
		MainEntityType type = EntityMetadataCache
				.getDataEntityType(entityName);

		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingle(
				curPeriodId, type);

		// 查询会计期间类型
		Object periodtypeid = currPeriod
				.getDynamicObject("periodtype").getPkValue();

		QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);

		QFilter filterYear = new QFilter("periodyear", "=",
				currPeriod.getInt("periodyear"));

		// Mirrors the previous-period search: it looks for later periods, a higher number in the
		// same year or any later year.
		QFilter filterNum = new QFilter("periodnumber", ">",
				currPeriod.getInt("periodnumber"));

		QFilter pfilter = filterYear.and(filterNum);

		QFilter pYear = new QFilter("periodyear", ">",
				currPeriod.getInt("periodyear"));

		pfilter.or(pYear);
		
		QFilter q = new QFilter("isadjustperiod", "=", '0');

		// Ascending order puts the nearest later period first; if the current period is the last
		// one defined, the result is empty and null is returned.
		DynamicObjectCollection cols = QueryServiceHelper.query(entityName,
				"id", new QFilter[] { filterType, pfilter, q },
				"periodyear asc, periodnumber asc");

		return cols.size() > 0 ? BusinessDataServiceHelper.loadSingle(
				cols.get(0).getLong("id"), type) : null;
	}

	// 判断最近一天内是否存在该编码作业的未完成调度任务
	public static boolean judgeRepeate(String number) {

		// "like" is given the number unchanged, so without wildcards supplied by the caller it
		// only matches that exact job number.
		QFilter numberQFilter = new QFilter("yrpg_job.number", "like", number);

		List<String> status = new ArrayList<String>();

		status.add("BEGIN");
		status.add("READY");

		QFilter statusQFilter = new QFilter("status", "in", status);

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(new Date());

		// Rolling back one day keeps the time of day, so the window runs from this moment
		// yesterday to now.
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		QFilter intervalQFilter = new QFilter("yrpg_dispatchtime", ">=", calendar.getTime());

		// True as soon as one task in state BEGIN or READY, for a matching job, was dispatched
		// inside that window.
		return QueryServiceHelper.exists("yrpg_sch_task",
				new QFilter[] { numberQFilter, statusQFilter, intervalQFilter });
	}

	public static String getNumberByStaticCode(final String staticCode) {
		QFilter qFilter = new QFilter("billno", "=", staticCode);
		// Looks up the parameter record whose billno equals the code and reads only its number
		// field; when no record matches, the empty string is returned.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle("yrpg_paramconfig", "yrpg_number", qFilter.toArray());
		String paramValue = "";
		if (dy != null) {
			paramValue = dy.getString("yrpg_number");
		}
		return paramValue;
	}
	
	/**
	 * 根据实体标识和条件，获取动态对象数组
	 * @param entityName 实体标识
	 * @param filters QFilter过滤条件
	 * @return
	 */
	public static DynamicObject[] getDynamicObjectArrayByMultiCondition(String entityName, QFilter ... filters){
		// The select list is every field key of the entity joined by commas, so every field is
		// filled on each object that matches the filters.
		return BusinessDataServiceHelper.load(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
	}
	
	
	/**
	 * 根据实体标识和条件，获取动态对象
	 * @param entityName
	 * @param filters
	 * @return
	 */
	public static DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter ... filters){
		return BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
	}

	/**
	 *用于将基础资料列表选择（多选值）的值转换为sql查询中的in后面的值集合
	 * @param filter 过滤容器
	 * @param fieldtag 字段标示
	 * @return
	 */
	public static ArrayList<Long> getSumInfoIds(FilterInfo filter, String fieldtag) {

		// A filter with no value for fieldtag leaves the list empty; otherwise each selected
		// object's id is added in the collection's order.
		ArrayList<Long> billidlist = new ArrayList<Long>();
		DynamicObjectCollection billinfos = filter.getDynamicObjectCollection(fieldtag);
		if (billinfos != null) {
			Iterator<DynamicObject> billinfoset = billinfos.iterator();
			while (billinfoset.hasNext()) {
				DynamicObject next = billinfoset.next();
				Long billid = next.getLong("id");
				billidlist.add(billid);
			}
		}
		return billidlist;
	}
	
	public static void saveSet(Set<DynamicObject> saveSet) {
		// The whole set is saved in one call; the array follows the set's iteration order, not the
		// order the objects were added.
		SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
	}
	
}
