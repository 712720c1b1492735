/*
 * Records one repayment as an immutable value: the loan it belongs to, the amount, the date and
 * the creditor. Because it carries creditorId, a repayment can be tied to a single creditor as
 * well as to a loan.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 资金成本计算：还款记录
 */
public class RepayInfo {

    private final Long loanId;
    private final BigDecimal repayAmt;
    private final Date repayDate;
    private final Long creditorId;

    public RepayInfo(Long loanId, BigDecimal repayAmt, Date repayDate, Long creditorId) {
        this.loanId = loanId;
        this.repayAmt = repayAmt;
        this.repayDate = repayDate;
        this.creditorId = creditorId;
    }

    public Long getLoanId() {
        return loanId;
    }

    public BigDecimal getRepayAmt() {
        return repayAmt;
    }

    public Date getRepayDate() {
        return repayDate;
    }

    public Long getCreditorId() {
        return creditorId;
    }
}
