// Stand-in for the host platform (kd.bos.*), written for this project: exchange rates from the store's bd_exrate.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.bos.algo.expr.Expr;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.DataStore;

public class BaseDataServiceHelper {
    /** 1 when from = to, else the rate of the table's latest effectdate not after date, else null. */
    public static BigDecimal getExchangeRate(Long exRateTable, Long fromCurrency, Long toCurrency, Date date) {
        if (fromCurrency != null && fromCurrency.equals(toCurrency)) return BigDecimal.ONE;
        QFilter[] filters = {new QFilter("exratetable", "=", exRateTable), new QFilter("orgcur", "=", fromCurrency),
                new QFilter("cur", "=", toCurrency), new QFilter("effectdate", "<=", date)};
        List<Object[]> rows = DataStore.select("bd_exrate", "excval", filters, "effectdate desc").rows;
        return rows.isEmpty() ? null : Expr.toDecimal(rows.get(0)[0]);
    }
}
