// Stand-in for the treasury framework (kd.tmc.fbp.*), written for this project: the result of the loan interest
// service for one bill.
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;

public class IntBillInfo implements Serializable {
    private BigDecimal amount;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
