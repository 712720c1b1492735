// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
