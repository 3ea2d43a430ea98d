package com.norvanix.media.sdp;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;

import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.DynamicCodec;
import com.norvanix.rtp.HeaderExtensionType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import gov.nist.javax.sdp.fields.AttributeField;

import java.util.List;
import java.util.Map;

import javax.sdp.SdpException;

/**
 * Read-only view of one parsed SDP media section plus negotiation hooks.
 */
public interface SdpMediaInfo {

	public String getRemoteAddress();

	public String getSpropParameterSets(int payloadType);

	public String getConfig(int payloadType);

	public Map<Integer, List<FmtpParams>> getRemoteFormats();

	/**
	 * The direction attribute from the remote section, or the configured default.
	 */
	public SdpDirection getSdpState();

	/**
	 * Parses SDP of incoming media session
	 *
	 * @param remoteHost the remote host
	 * @param secured determines if SDP should contain cryptographic information
	 * @throws SdpException the SDP exception
	 */
	public void process(String remoteHost, boolean secured) throws SdpException;

	public Codec findCodec(Integer payloadType);

	/**
	 * Check if specified RTP feedback option is available in this media session options.
	 *
	 * @param fbOption
	 * @return true if there is RTP feedback option in current media session
	 */
	public boolean hasRtcpFeedback(String fbOption);

	public boolean hasExtmap(String fbOption);

    public String getExtmap(String option); 

	public List<Codec> getAllCodecs();
	
	public List<DynamicCodec> getDynamicCodecs();

	public List<Codec> getCodecs();

	/**
	 * Removes the codec from its list and from the payload-type index.
	 */
	public void removeCodec(Codec codec);

	public int getMediaPort();

	public boolean isRtcpMux();

	/**
	 * Returns the media port + 1 when no rtcp-mux was offered.
	 */
	public int getRtcpPort();

	public SrtpCryptoAttribute getSrtpCrypto();

	public List<AttributeField> getCandidates();

	public String getTransportProtocol();

	public String getMessagePath();

	/**
	 * Media-level value first, then session-level.
	 */
	public String getAttribute(String name);

	public RtpSsrcInfo getSsrcInfo();

	public boolean isSkipMedia();

	public boolean isRtc();

	public void putExtension(String name, HeaderExtensionType type);

    public Map<Integer, HeaderExtensionType> getExtensionMap();

	public int getUniqueId();

    public String getMid();
	
    public void setMid(String mid);

    public List<HeaderExtensionType> getPendingExtensions();
    
    public List<HeaderExtensionType> getNegotiatedExtensions();

    public String getLegacyField();

    public boolean isSimulcast();

	public List<String> getRids();

	public List<String> getRidIds();
}
