/*
 * Holds one computed row of the financing cost calculation: the bill and entry ids with the
 * diffDays value, the daily balance and the total interest. Every field is final and set once by
 * the constructor.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;

/**
 * 资金成本计算：每行的计算结果
 */
public class LoanCalResult {

    private final Long id;
    private final Long entryId;
    private final BigDecimal diffDays;
    private final BigDecimal dayBalance;
    private final BigDecimal totalInstAmt;

    public LoanCalResult(Long id, Long entryId, BigDecimal diffDays, BigDecimal dayBalance, BigDecimal totalInstAmt) {
        this.id = id;
        this.entryId = entryId;
        this.diffDays = diffDays;
        this.dayBalance = dayBalance;
        this.totalInstAmt = totalInstAmt;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getDayBalance() {
        return dayBalance;
    }

    public BigDecimal getTotalInstAmt() {
        return totalInstAmt;
    }
}
