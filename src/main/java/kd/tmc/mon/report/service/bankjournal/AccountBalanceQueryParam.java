/*
 * Carries the filters of an account balance query: lists of organization, bank account and
 * currency ids, plus a begin and an end date. Each value is held exactly as given, with no checks
 * or defaults applied.
 */
package kd.tmc.mon.report.service.bankjournal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 查询参数
 */
public class AccountBalanceQueryParam implements Serializable {

    private List<Long> orgIds; // 组织
    private List<Long> accountIds; // 银行账户
    /**
     * Currency ids to filter by; like the other fields it stays null until its setter is called.
     */
    private List<Long> currencyIds;
    private Date beginDate; // 开始日期
    private Date endDate; // 结束日期

    public List<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Each setter returns this, so a query can be built in one chained expression, e.g. new
     * AccountBalanceQueryParam().setOrgIds(ids).setBeginDate(d).
     */
    public AccountBalanceQueryParam setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public AccountBalanceQueryParam setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
        return this;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public AccountBalanceQueryParam setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * The begin and end dates are stored independently; nothing here requires the begin date to
     * precede the end date.
     */
    public AccountBalanceQueryParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public AccountBalanceQueryParam setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }
}
