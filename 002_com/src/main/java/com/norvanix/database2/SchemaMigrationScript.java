/*
 * Prints two ClickHouse ALTER TABLE statements that redefine the eventType column of StreamEvent
 * and CDNEvent as Enum8, mapping each enum constant's toString text to its ordinal.
 */
package com.norvanix.database2;

import com.norvanix.rels.event.CdnEventType;
import com.norvanix.rels.event.SessionState;

public class SchemaMigrationScript {

    public static void main(String[] args) {
        System.out.println(buildStreamEventSql());
        System.out.println(buildCdnEventSql());
    }

    private static String buildStreamEventSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table StreamEvent modify column eventType Enum8(");
        int counter = 0;
        // Ordinals follow declaration order, so reordering or inserting constants changes the
        // stored numbers; Enum8 values are signed 8-bit, so codes go up to 127 at most.
        for (SessionState state : SessionState.values()) {
            counter++;
            sql.append(" '").append(state.toString()).append("'").append(" = ").append(state.ordinal());
            // The comma follows every entry but the last: for constants A and B the output is "...
            // Enum8( 'A' = 0, 'B' = 1);".
            if (counter != SessionState.values().length) {
                sql.append(",");
            }
        }
        sql.append(");");
        return sql.toString();
    }

    private static String buildCdnEventSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table CDNEvent modify column eventType Enum8(");
        int counter = 0;
        for (CdnEventType type : CdnEventType.values()) {
            counter++;
            sql.append(" '").append(type.toString()).append("'").append(" = ").append(type.ordinal());
            if (counter != CdnEventType.values().length) {
                sql.append(",");
            }
        }
        sql.append(");");
        return sql.toString();
    }

}
