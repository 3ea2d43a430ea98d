/*
 * Records connection lifecycles in wcs.conndr. insertConnection adds a row when a connection
 * opens, and updateConnection later sets its status, info and duration by session id. Both read
 * the connection shared through ConnectionHolder and return silently when it is null, so packets
 * that arrive while the database is unreachable leave no trace. An update only reaches a row if an
 * earlier insert stored the same session id.
 */
package com.norvanix.database;

import com.norvanix.packet.Attribute;
import com.norvanix.protocol.connection.ConnectMessage;
import com.norvanix.protocol.connection.ConnectionDateField;
import com.norvanix.protocol.connection.ConnectionDurationField;
import com.norvanix.protocol.connection.ConnectionFieldKey;
import com.norvanix.protocol.connection.ConnectionInfoField;
import com.norvanix.protocol.connection.ConnectionSessionIdField;
import com.norvanix.protocol.connection.ConnectionStatusField;
import com.norvanix.protocol.connection.ConnectionStatusMessage;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ConnectionRecordWriter extends ConnectionHolder {

    public void insertConnection(ConnectMessage message, String srcNodeId) throws SQLException {
        Connection connection = getConnection();
        if (connection == null) return;
        // Values follow table column order: node id, date, session id and status, with the two
        // trailing columns inserted as NULL.
        PreparedStatement preparedInsertStatement = connection.prepareStatement("insert into wcs.conndr values (?, ?, ?, ?, NULL, NULL)");
        preparedInsertStatement.setString(1, srcNodeId);
        // Status is set here rather than taken from the packet, so every new row starts as NEW
        // until a status event changes it.
        preparedInsertStatement.setString(4, ConnectionStatus.NEW.toString());
        for (Attribute attribute : message.getAttributes()) {
            if (attribute.getType() == ConnectionFieldKey.date.ordinal()) {
                preparedInsertStatement.setTimestamp(2, new Timestamp(((ConnectionDateField) attribute).getValue()));
            } else if (attribute.getType() == ConnectionFieldKey.sessionId.ordinal()) {
                preparedInsertStatement.setString(3, ((ConnectionSessionIdField) attribute).getValue());
            }
        }
        preparedInsertStatement.execute();
        preparedInsertStatement.close();
    }

    public void updateConnection(ConnectionStatusMessage message) throws SQLException {
        Connection connection = getConnection();
        if (connection == null) return;
        // Parameter numbers follow the placeholders in this SQL, not the order in which attributes
        // arrive: status is 1, info 2, duration 3, and session id 4 in the where clause.
        PreparedStatement preparedUpdateStatement = connection.prepareStatement("update wcs.conndr set status=?, info=?, duration=? where sessionId=?");
        for (Attribute attribute : message.getAttributes()) {
            if (attribute.getType() == ConnectionFieldKey.status.ordinal()) {
                preparedUpdateStatement.setString(1, ((ConnectionStatusField) attribute).getValue());
            } else if (attribute.getType() == ConnectionFieldKey.sessionId.ordinal()) {
                preparedUpdateStatement.setString(4, ((ConnectionSessionIdField) attribute).getValue());
            } else if (attribute.getType() == ConnectionFieldKey.info.ordinal()) {
                preparedUpdateStatement.setString(2, ((ConnectionInfoField) attribute).getValue());
            } else if (attribute.getType() == ConnectionFieldKey.duration.ordinal()) {
                preparedUpdateStatement.setInt(3, ((ConnectionDurationField) attribute).getValue());
            }
        }
        // If no row holds the session id, nothing changes and no error is raised, because the
        // returned row count is discarded.
        preparedUpdateStatement.executeUpdate();
        preparedUpdateStatement.close();
    }
}
