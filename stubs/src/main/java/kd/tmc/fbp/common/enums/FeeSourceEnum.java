// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project.
package kd.tmc.fbp.common.enums;

public enum FeeSourceEnum {
    LINKGEN("linkgen"), HAND("hand"), BIZPATCH("bizpatch"), BATCHINPUT("batchinput");

    private final String value;

    FeeSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
