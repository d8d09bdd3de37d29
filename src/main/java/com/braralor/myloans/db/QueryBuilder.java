/*
 * Joins each filter's GetFilter text with " AND " into one condition string, keeping the list
 * order. An empty list gives an empty string.
 */
package com.braralor.myloans.db;

import java.util.ArrayList;

public class QueryBuilder {

    public static String GetQueryFilter(ArrayList<QueryFilter> filters) {
        StringBuilder builder = new StringBuilder();
        int count = 0;

        for (QueryFilter f : filters) {

            // The count flag keeps " AND " off the first filter only.
            if (count == 0) {
                builder.append(f.GetFilter());
                count++;
            } else {
                builder.append(" AND " + f.GetFilter());
            }
        }
        return builder.toString();
    }
}
