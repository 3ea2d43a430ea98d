// Stand-in for the MSRP library (msrp.*, not served by a registry), in the form the plug-in
// generation of the media code (com.norvanix.media.MediaSession, SdpCreator) calls it; like
// MsrpSession it opens no MSRP connection.
package msrp;

/**
 * The listener a media session registers when it has nothing to do with MSRP events.
 */
public class SimpleMSRPSessionListener implements MSRPSessionListener {
}
