// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank"), FINORG("finorg"), SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
