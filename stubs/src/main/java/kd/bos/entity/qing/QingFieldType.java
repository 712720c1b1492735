// Stand-in for the host platform (kd.bos.*), written for this project: BI ("Qing") analysis contract.
package kd.bos.entity.qing;

/** Column types of a BI analysis. */
public enum QingFieldType {
    String(1), Date(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
