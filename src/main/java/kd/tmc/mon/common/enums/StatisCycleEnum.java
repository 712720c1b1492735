/*
 * Lists the statistic periods a report can choose, each mapped to the lowercase string code that
 * getCode returns.
 */
package kd.tmc.mon.common.enums;

/**
 * 统计周期
 */
public enum StatisCycleEnum {
    TODAY("today"),
    LASTYEAR("lastyear"),
    THISYEAR("thisyear"),
    LASTMONTH("lastmonth"),
    THISMONTH("thismonth"),
    CONSTOM("custom");

    private final String code;

    StatisCycleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
