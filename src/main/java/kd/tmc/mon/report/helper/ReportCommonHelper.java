/*
 * Flattens a report's filter items into a map from property name to value, in which a repeated
 * name keeps its last value. getCreditorFilter reads such a map.
 */
package kd.tmc.mon.report.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

public class ReportCommonHelper {

    /**
     * 报表过滤条件转为 字段名 -> 值
     */
    public static Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = new HashMap<>(16);
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        return paramMap;
    }
}
