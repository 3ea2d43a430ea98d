/*
 * Writes one row into the wcs.cdn table for each CDN event packet. DatabaseManager passes in the
 * current JDBC connection through setConnection and calls insertCdnEvent for every CDN_EVENT
 * packet. The method binds the sending node id to parameter 1. It fills parameters 2 to 7 from the
 * packet's header attributes, each matched by the ordinal of its HeaderField type.
 */
package com.norvanix.database;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.cdn.CdnEventPacket;
import com.norvanix.protocol.header.HeaderDateField;
import com.norvanix.protocol.header.HeaderDstNodeIdField;
import com.norvanix.protocol.header.HeaderField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.header.HeaderPayloadField;
import com.norvanix.protocol.header.HeaderSrcNodeIdField;
import com.norvanix.protocol.header.HeaderTimestampField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdnRecordWriter extends ConnectionHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(CdnRecordWriter.class);

    public CdnRecordWriter() {
    }

    public void insertCdnEvent(CdnEventPacket message, String srcNodeId) throws SQLException {
        Connection connection = getConnection();
        // With no connection held, the event is dropped with only a warning, and no exception
        // reaches the caller.
        if (connection == null) {
            LOGGER.warn("No connection");
            return;
        }
        PreparedStatement preparedInsertStatement = connection.prepareStatement("insert into wcs.cdn values (?, ?, ?, ?, ?, ?, ?)");
        preparedInsertStatement.setString(1, srcNodeId);
        // Attributes may arrive in any order, and each known type binds one fixed placeholder.
        // Unknown types are ignored. If a type repeats, its later value replaces the earlier
        // binding.
        for (Attribute attribute : message.getAttributes()) {
            if (attribute.getType() == HeaderField.date.ordinal()) {
                // Timestamp reads the date attribute's long value as milliseconds since the epoch.
                preparedInsertStatement.setTimestamp(2, new Timestamp(((HeaderDateField) attribute).getValue()));
            } else if (attribute.getType() == HeaderField.ts.ordinal()) {
                preparedInsertStatement.setLong(3, ((HeaderTimestampField) attribute).getValue());
            } else if (attribute.getType() == HeaderField.srcNodeId.ordinal()) {
                preparedInsertStatement.setString(4, ((HeaderSrcNodeIdField) attribute).getValue());
            } else if (attribute.getType() == HeaderField.dstNodeId.ordinal()) {
                preparedInsertStatement.setString(5, ((HeaderDstNodeIdField) attribute).getValue());
            } else if (attribute.getType() == HeaderField.messageName.ordinal()) {
                preparedInsertStatement.setString(6, ((HeaderMessageNameField) attribute).getValue());
            } else if (attribute.getType() == HeaderField.payload.ordinal()) {
                byte[] bytes = ((HeaderPayloadField) attribute).getValue();
                preparedInsertStatement.setBytes(7, bytes);
            }
        }
        preparedInsertStatement.execute();
        preparedInsertStatement.close();
    }
}
