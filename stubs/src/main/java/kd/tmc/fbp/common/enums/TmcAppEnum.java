// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMC("tmc"), CFM("cfm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
