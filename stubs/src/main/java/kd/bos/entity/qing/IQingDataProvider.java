// Stand-in for the host platform (kd.bos.*), written for this project: BI ("Qing") analysis contract.
package kd.bos.entity.qing;

import java.util.List;

/** A data provider of a BI analysis: its columns ({name, caption, QingFieldType number, ...}) and pages of rows. */
public interface IQingDataProvider {

    List<Object[]> getMeta(String qingPageId);

    QingData getData(String qingPageId, int start, int limit);
}
