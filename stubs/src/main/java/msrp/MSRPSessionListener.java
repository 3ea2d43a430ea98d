// Stand-in for the MSRP library (msrp.*, not served by a registry), in the form the plug-in
// generation of the media code (com.norvanix.media.MediaSession, SdpCreator) calls it; like
// MsrpSession it opens no MSRP connection.
package msrp;

/**
 * Receives the events of an MSRP session; the callers take none of them, so it has no members.
 */
public interface MSRPSessionListener {
}
