// Stand-in for the host platform: a small replacement of another app's matching service, built from its one
// caller (RetailExpSumCalForm): it loads the given bills of the given entity and the plan by its number and
// answers JSON: execResult "1" and what it matched, or "0" and why.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CommonMatchService {

    // The caller passes null and false as the last two arguments; they change nothing here.
    public String execute(List<Long> billIds, String planNumber, String entityName, Object option, boolean flag) {
        JSONObject result = new JSONObject();
        result.put("execResult", "0");
        DynamicObject plan = planNumber == null ? null
                : QueryServiceHelper.queryOne("yrpg_evalplan", "id,number,name", new QFilter[]{new QFilter("number", "=", planNumber)});
        if (plan == null) {
            result.put("message", planNumber == null ? "未指定评价方案" : "评价方案不存在：" + planNumber);
            return result.toJSONString();
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        List<Long> missing = new ArrayList<>(billIds);
        for (DynamicObject bill : bills) {
            missing.remove(Long.valueOf(bill.getLong("id")));
        }
        if (!missing.isEmpty()) {
            result.put("message", entityName + " 单据不存在：" + missing);
            return result.toJSONString();
        }
        result.put("execResult", "1");
        result.put("message", "方案 " + plan.getString("number") + " " + plan.getString("name") + " 已匹配 "
                + entityName + " 单据 " + bills.length + " 张：" + billIds);
        return result.toJSONString();
    }
}
