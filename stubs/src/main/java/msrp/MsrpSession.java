// Stand-in for the MSRP library (msrp.*, not served by a registry): the MSRP side of a media
// session. It names its own MSRP path, describes itself in SDP through the project's
// MsrpSdpBuilder and keeps the channel its messages go through; it opens no MSRP connection.
package msrp;

import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.sdp2.MsrpSdpBuilder;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MsrpChannel;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.sdk.setting.Settings;

import java.net.URI;
import java.util.Collections;
import java.util.UUID;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsrpSession {

    private static final Logger LOG = LoggerFactory.getLogger(MsrpSession.class);

    private final MediaSession owner;
    private final URI path;
    private final URI remotePath;
    private MsrpChannel channel;
    private SdpMediaInfo mediaInfo;

    /**
     * @param owner      the media session this MSRP session belongs to
     * @param remotePath the MSRP path of the peer, when already known
     */
    public MsrpSession(MediaSession owner, URI remotePath) {
        this.owner = owner;
        this.remotePath = remotePath;
        this.path = URI.create("msrp://" + Settings.IP.getValue() + ":" + MsrpPorts.getPort() + "/"
                + UUID.randomUUID().toString().replace("-", "") + ";tcp");
    }

    public URI getPath() {
        return path;
    }

    public void setChannel(MsrpChannel channel) {
        this.channel = channel;
    }

    public void setMediaProcessor(SdpMediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    /**
     * @return the m=message section for the local SDP, or null when it cannot be built
     */
    public MediaDescription getMediaDescription(Connection connection, DescriptionConfig config) {
        try {
            return new MsrpSdpBuilder(this).createMediaDescription2(mediaInfo, connection, config, null, false,
                    Collections.emptyList(), 0);
        } catch (SdpException e) {
            LOG.error("Can not describe MSRP session " + path + " of " + owner.getId(), e);
            return null;
        }
    }

    public void init() {
        LOG.info("MSRP session " + path + " started, remote " + remotePath + ", channel " + channel);
    }

    public void stop() {
        channel = null;
    }
}
