// Stand-in for the host platform (kd.bos.*), written for this project: BI ("Qing") analysis contract.
package kd.bos.entity.qing;

import java.util.List;
import java.util.Map;

/** One page of BI rows; dataindex maps a column name to its position in a row. */
public class QingData {
    private Map<String, Integer> dataindex;
    private List<Object[]> rows;

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
}
