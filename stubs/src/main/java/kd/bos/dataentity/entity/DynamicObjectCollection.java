// Stand-in for the host platform (kd.bos.*), written for this project: entry rows or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    public DynamicObjectCollection() {
    }
}
