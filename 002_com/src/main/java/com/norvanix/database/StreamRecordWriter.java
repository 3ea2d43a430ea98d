/*
 * Records media stream lifecycles in wcs.sdr. insertStream writes a row when a stream starts, and
 * updateStream later fills in its status and its audio and video statistics. Both take the
 * connection shared through ConnectionHolder and return silently when it is null. They bind
 * placeholders by mapping each attribute's StatField ordinal to a fixed parameter index. A stream
 * row is keyed by session id, media session id and name together, so an update only reaches a row
 * whose insert received the same three values.
 */
package com.norvanix.database;

import com.norvanix.packet.Attribute;
import com.norvanix.protocol.stream.StreamMessage;
import com.norvanix.protocol.stream.StreamStatusMessage;
import com.norvanix.stats.attribute.AudioCodecAttribute;
import com.norvanix.stats.attribute.AudioLostAttribute;
import com.norvanix.stats.attribute.AudioRateAttribute;
import com.norvanix.stats.attribute.DateAttribute;
import com.norvanix.stats.attribute.DurationAttribute;
import com.norvanix.stats.attribute.InfoAttribute;
import com.norvanix.stats.attribute.MediaProviderAttribute;
import com.norvanix.stats.attribute.MediaSessionIdAttribute;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.SdpAttribute;
import com.norvanix.stats.attribute.SessionIdAttribute;
import com.norvanix.stats.attribute.StatField;
import com.norvanix.stats.attribute.StatusAttribute;
import com.norvanix.stats.attribute.SubscribersAttribute;
import com.norvanix.stats.attribute.TypeAttribute;
import com.norvanix.stats.attribute.VideoBframesAttribute;
import com.norvanix.stats.attribute.VideoCodecAttribute;
import com.norvanix.stats.attribute.VideoFpsAttribute;
import com.norvanix.stats.attribute.VideoHeightAttribute;
import com.norvanix.stats.attribute.VideoNackAttribute;
import com.norvanix.stats.attribute.VideoPliAttribute;
import com.norvanix.stats.attribute.VideoRateAttribute;
import com.norvanix.stats.attribute.VideoWidthAttribute;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class StreamRecordWriter extends ConnectionHolder {
    public StreamRecordWriter() {
    }

    /**
     * srcNodeId comes from the caller, not the packet, and fills the first column.
     */
    public void insertStream(StreamMessage message, String srcNodeId) throws SQLException {
        Connection connection = getConnection();
        if (connection == null) return;
        // Parameter indexes count placeholders, not columns, because the NULL literals are
        // skipped. Parameters 1 to 6 land in columns 1 to 6, parameter 7 (status) in column 8 and
        // parameter 8 (type) in column 10. Every other column starts NULL.
        PreparedStatement preparedInsertStatement = connection.prepareStatement("insert into wcs.sdr values (?, ?, ?, ?, ?, ?, NULL, ?, NULL, ?, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        preparedInsertStatement.setString(1, srcNodeId);
        // Status is fixed here rather than read from the packet, so each new stream row starts as
        // NEW.
        preparedInsertStatement.setString(7, StreamStatus.NEW.toString());
        // Only six attribute types are bound on insert, and any other attribute is ignored. A
        // repeated type keeps the value bound last.
        for (Attribute attribute : message.getAttributes()) {
            // Timestamp reads the long as milliseconds since the epoch.
            if (attribute.getType() == StatField.date.ordinal()) {
                preparedInsertStatement.setTimestamp(2, new Timestamp(((DateAttribute) attribute).getValue()));
            } else if (attribute.getType() == StatField.sessionId.ordinal()) {
                preparedInsertStatement.setString(3, ((SessionIdAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.mediaProvider.ordinal()) {
                preparedInsertStatement.setString(4, ((MediaProviderAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.name.ordinal()) {
                preparedInsertStatement.setString(5, ((NameAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.mediaSessionId.ordinal()) {
                preparedInsertStatement.setString(6, ((MediaSessionIdAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.type.ordinal()) {
                preparedInsertStatement.setString(8, ((TypeAttribute) attribute).getValue());
            }
        }
        preparedInsertStatement.execute();
        preparedInsertStatement.close();
    }

    public void updateStream(StreamStatusMessage message) throws SQLException {
        Connection connection = getConnection();
        if (connection == null) return;
        // Parameters 1 to 17 are the set columns in the order listed here. Parameters 18 to 20 are
        // the where keys: sessionId, mediaSessionId and name.
        PreparedStatement preparedUpdateStatement = connection.prepareStatement("update wcs.sdr set duration=?, status=?, info=?, subscribers=?, audioLost=?, audioRate=?, audioCodec=?, videoWidth=?, videoHeight=?, videoPLI=?, videoNack=?, videoRate=?, videoFPS=?, videoBframes=?, videoCodec=?, localSdp=?, remoteSdp=? where sessionId=? and mediaSessionId=? and name=?");
        // Attributes are matched by StatField ordinal in any order. Types with no branch below,
        // such as date or type, are ignored on update.
        for (Attribute attribute : message.getAttributes()) {
            if (attribute.getType() == StatField.duration.ordinal()) {
                // Numeric fields use setInt or setShort per attribute, so changing an attribute's
                // value type means changing the matching setter here as well.
                preparedUpdateStatement.setInt(1, ((DurationAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.status.ordinal()) {
                preparedUpdateStatement.setString(2, ((StatusAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.info.ordinal()) {
                preparedUpdateStatement.setString(3, ((InfoAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.subscribers.ordinal()) {
                preparedUpdateStatement.setInt(4, ((SubscribersAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.audioLost.ordinal()) {
                preparedUpdateStatement.setShort(5, ((AudioLostAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.audioRate.ordinal()) {
                preparedUpdateStatement.setInt(6, ((AudioRateAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.audioCodec.ordinal()) {
                preparedUpdateStatement.setString(7, ((AudioCodecAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoWidth.ordinal()) {
                preparedUpdateStatement.setShort(8, ((VideoWidthAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoHeight.ordinal()) {
                preparedUpdateStatement.setShort(9, ((VideoHeightAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoPLI.ordinal()) {
                preparedUpdateStatement.setShort(10, ((VideoPliAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoNack.ordinal()) {
                preparedUpdateStatement.setShort(11, ((VideoNackAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoRate.ordinal()) {
                preparedUpdateStatement.setInt(12, ((VideoRateAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoFPS.ordinal()) {
                preparedUpdateStatement.setShort(13, ((VideoFpsAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoBframes.ordinal()) {
                preparedUpdateStatement.setShort(14, ((VideoBframesAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.videoCodec.ordinal()) {
                preparedUpdateStatement.setString(15, ((VideoCodecAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.sdp.ordinal()) {
                // One SDP attribute type carries both descriptions, and its flag picks the column.
                // A message with both sides therefore needs two sdp attributes, and any flag other
                // than 0 or 1 is ignored.
                SdpAttribute sdpAttribute = (SdpAttribute) attribute;
                // 0 - local SDP, 1 - remote SDP
                if (sdpAttribute.getFlag() == 0) {
                    preparedUpdateStatement.setBytes(16, sdpAttribute.getValue());
                } else if (sdpAttribute.getFlag() == 1) {
                    preparedUpdateStatement.setBytes(17, sdpAttribute.getValue());
                }
            } else if (attribute.getType() == StatField.sessionId.ordinal()) {
                // These three keys bind the where clause. If they differ from those given at
                // insert, no row matches and the statistics are lost.
                preparedUpdateStatement.setString(18, ((SessionIdAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.mediaSessionId.ordinal()) {
                preparedUpdateStatement.setString(19, ((MediaSessionIdAttribute) attribute).getValue());
            } else if (attribute.getType() == StatField.name.ordinal()) {
                preparedUpdateStatement.setString(20, ((NameAttribute) attribute).getValue());
            }
        }
        // The returned row count is discarded, so an update that matches zero rows raises no
        // error.
        preparedUpdateStatement.executeUpdate();
        preparedUpdateStatement.close();
    }
}
