// Stand-in for the host platform (kd.bos.*), written for this project: base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    /** The primary key (the "id" field). */
    public abstract Object getPkValue();
}
