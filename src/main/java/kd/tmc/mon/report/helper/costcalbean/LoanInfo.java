/*
 * Carries one loan row into the financing cost calculation: its ids, amounts, rate, loan date,
 * search window, loan type and creditor. The inputs are fixed at construction. Only dayBalance and
 * totalInstAmt can change: they are written through their setters once computed and read back
 * afterwards.
 */
package kd.tmc.mon.report.helper.costcalbean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 资金成本计算：贷款行（单据或分录）
 */
public class LoanInfo {

    private final Long id;
    private final Long entryId;
    private final BigDecimal noRepayAmt;
    private final BigDecimal drawAmount;
    /**
     * Unlike the BigDecimal amounts, radio is a Double, so arithmetic that mixes it with them
     * needs a conversion.
     */
    private final Double radio;
    private final BigDecimal loanRate;
    private final Date loanDate;
    private final Date searchStartDate;
    private final Date searchEndDate;
    private final String loanType;
    private final Long creditorId;
    /**
     * Stays null until setDayBalance is called, so a read before the calculation sees null, not
     * zero.
     */
    private BigDecimal dayBalance;
    private BigDecimal totalInstAmt;

    /**
     * The eleven arguments map one to one onto the final fields in declaration order, so swapping
     * two adjacent Dates or BigDecimals still compiles.
     */
    public LoanInfo(Long id, Long entryId, BigDecimal noRepayAmt, BigDecimal drawAmount, Double radio,
                    BigDecimal loanRate, Date loanDate, Date searchStartDate, Date searchEndDate, String loanType,
                    Long creditorId) {
        this.id = id;
        this.entryId = entryId;
        this.noRepayAmt = noRepayAmt;
        this.drawAmount = drawAmount;
        this.radio = radio;
        this.loanRate = loanRate;
        this.loanDate = loanDate;
        this.searchStartDate = searchStartDate;
        this.searchEndDate = searchEndDate;
        this.loanType = loanType;
        this.creditorId = creditorId;
    }

    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getNoRepayAmt() {
        return noRepayAmt;
    }

    public Double getRadio() {
        return radio;
    }

    public Date getLoanDate() {
        return loanDate;
    }

    public Date getSearchStartDate() {
        return searchStartDate;
    }

    public Date getSearchEndDate() {
        return searchEndDate;
    }

    public String getLoanType() {
        return loanType;
    }

    public Long getCreditorId() {
        return creditorId;
    }

    public BigDecimal getDayBalance() {
        return dayBalance;
    }

    public void setDayBalance(BigDecimal dayBalance) {
        this.dayBalance = dayBalance;
    }

    public BigDecimal getTotalInstAmt() {
        return totalInstAmt;
    }

    public void setTotalInstAmt(BigDecimal totalInstAmt) {
        this.totalInstAmt = totalInstAmt;
    }
}
