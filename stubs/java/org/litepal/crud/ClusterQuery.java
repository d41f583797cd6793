/*
 * Stand-in for LitePal's ClusterQuery (not served by any registry): what DataSupport.where(...)
 * returns; find(Class) reads the rows of the model's table that match the LitePal-style
 * conditions (conditions[0] a where clause with ? placeholders, the rest its arguments).
 */
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions);
    }
}
