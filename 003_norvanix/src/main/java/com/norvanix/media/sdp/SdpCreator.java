/*
 * Builds a local SDP session description with up to three media lines, audio, video and MSRP
 * message, in that fixed order. When codps is null (incomingSdp), every local codec is listed.
 * Otherwise the session's description processor supplies the remote payload types, and only the
 * single priority codec picked from them is advertised. Each media line shares the session
 * connection, carries rtpmap and fmtp attributes from the writeRtpMapAndFormats helpers, and ends
 * with a value-less attribute naming its SdpState; a null state omits that line.
 */
package com.norvanix.media.sdp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.CodecNull;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.codec.audio.speex.Speex16000;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.Time;

import msrp.MSRPStack;

public class SdpCreator {
	
	/**
	 * Source of the host address, local ports, MSRP session and remote codec data read on every
	 * create call.
	 */
	private MediaSession mediaSession;

	
	/**
	 * SdpCreator contructor
	 * @param mediaSession MediaSession object
	 */
	public SdpCreator(MediaSession mediaSession){
		this.mediaSession = mediaSession;
	}
	
	
	/**
	 * Create local sdp setup 
	 * @param codps codecs, null for incoming sdp
	 * @param audioState audio state
	 * @param videoState video state
	 * @param msrpState message state
	 * @return sdp description
	 * @throws SdpException if error while create session description
	 */
	public SessionDescription create(List<ICodec> codps, SdpState audioState, SdpState videoState, SdpState msrpState) throws SdpException{
		// Only whether codps is null is used; its contents are not read in this class.
		boolean incomingSdp=false;
		if(codps==null)
			incomingSdp=true;
		
		SessionDescription localSessionDescription = SdpFactory.getInstance().createSessionDescription();
		localSessionDescription.setVersion(SdpFactory.getInstance().createVersion(0));
	    // Origin uses session id 0 and the current time in milliseconds as the session version, so
	    // each created description gets a new version; the host address is reused for the
	    // connection line below.
	    localSessionDescription.setOrigin(SdpFactory.getInstance().createOrigin("Norvanix", 0, new Date().getTime(), "IN", "IP4", mediaSession.getHostAddress()));
	    localSessionDescription.setSessionName(SdpFactory.getInstance().createSessionName(Config.getInstance().getProperty("user_agent")));
	    Connection connection = SdpFactory.getInstance().createConnection(mediaSession.getHostAddress());
	    localSessionDescription.setConnection(connection);
	    // A single default time description is attached.
	    Time time = SdpFactory.getInstance().createTime();
	    Vector times = new Vector();
	  	    
	    times.add(time);
	    localSessionDescription.setTimeDescriptions(times);
	    Vector mediaDescriptions = new Vector();
	    // A null result, from a null state or, for video and message, nothing to offer, leaves
	    // that line out and shifts the later lines up.
	    MediaDescription audioMediaDescription=createAudioDescription(audioState, incomingSdp);
	    if(audioMediaDescription!=null){
    	   // The same Connection object is set on the session and on each media line.
    	   audioMediaDescription.setConnection(connection);
	       mediaDescriptions.add(audioMediaDescription);
	    }
	    Logger.logger.info("Config.VIDEO_ENABLED: " + Config.VIDEO_ENABLED);
	    // Video is considered only when the global VIDEO_ENABLED flag is set, whatever videoState
	    // is.
	    if(Config.VIDEO_ENABLED) {
	    	MediaDescription videoMediaDescription=createVideoDescription(videoState, incomingSdp);
		    if(videoMediaDescription!=null){
		       videoMediaDescription.setConnection(connection);
		       mediaDescriptions.add(videoMediaDescription);
		    }
	    }
		    
	    MediaDescription messageMediaDescription=createMessageDescription(msrpState, incomingSdp);
	    if(messageMediaDescription!=null){
		  messageMediaDescription.setConnection(connection);
		  mediaDescriptions.add(messageMediaDescription);
	    }

	    localSessionDescription.setMediaDescriptions(mediaDescriptions);
		return localSessionDescription;
	}
	
	
	/**
	 * Builds the audio line on the local audio port with ptime 20. With incomingSdp, all local
	 * audio codecs are listed in Codecs order; otherwise the cloned priority codec from the remote
	 * payload types is listed alone. Unlike video, the line is still returned when no payload type
	 * was added.
	 */
	private MediaDescription createAudioDescription(SdpState state, Boolean incomingSdp) throws SdpException{
		if(state==null)
			return null;
		
		 Vector attributes = new Vector();
		 List<ICodec> availableAudioCodecs = Codecs.getInstance().getAudioCodecs();
		 Vector concurrentAudioPayloadTypes = new Vector();
		 List remotePayloadTypes = null;
	     // Only the exact string true enables this; any other value or a missing property leaves
	     // it off.
	     boolean speexG711Transcoding = "true".equals(Config.getInstance().getProperty("speex_g711_speex_transcoding"));
	     Logger.logger.info(4, "SdpCreator create: audioCodecs: " + availableAudioCodecs);
		 ICodec priorityCodec=null;
		 if(incomingSdp){
			 for(ICodec audioCodec: availableAudioCodecs){
				 // With transcoding on, codecs equal to a Speex16000 instance are left out of the
				 // list.
				 if(audioCodec.equals(new Speex16000()) && speexG711Transcoding)
					 continue;
				 concurrentAudioPayloadTypes.add(audioCodec.getPt()+"");
			 }
		 }else{
			 remotePayloadTypes = mediaSession.getSessionDescriptionProcessor().getAudioCodecs();
			 // A CodecNull result adds no payload type, and the loop below then has nothing to
			 // write.
			 priorityCodec = Codecs.getInstance().getPriorityCodec(remotePayloadTypes, incomingSdp).clone();
			 if(!(priorityCodec instanceof CodecNull))
				 concurrentAudioPayloadTypes.add(priorityCodec.getPt()+"");
		 }
		 
		 
		 MediaDescription audioMediaDescription = SdpFactory.getInstance().createMediaDescription("audio",  
                 	mediaSession.getLocalAudioPort(), 1, "RTP/AVP", concurrentAudioPayloadTypes);
		 
		 AttributeField ptimeAttribute = new AttributeField();
		 ptimeAttribute.setName("ptime");
		 ptimeAttribute.setValue("20");
		 attributes.add(ptimeAttribute);
		 
		 // For the priority codec, the rtpmap comes from the local codec but the fmtp values are
		 // the remote ones stored under the same payload type; otherwise each listed type is
		 // looked up again by number and written with its own formats.
		 if (priorityCodec != null && !(priorityCodec instanceof CodecNull)) {
			 List<FmtpParams> remoteFormats = (List<FmtpParams>) mediaSession.getSessionDescriptionProcessor().getRemoteAudioFormats().get(Integer.valueOf(priorityCodec.getPt())); 
			 writeRtpMapAndFormats(priorityCodec, remoteFormats, attributes);
		 } else {
			 for (String pt : (Vector<String>)concurrentAudioPayloadTypes) {
				 writeRtpMapAndFormats(Codecs.getInstance().findCodecByPayloadType(Integer.parseInt(pt)), attributes);
			 }
		 }

		 // Written last as a value-less attribute whose name is the state's string form.
		 AttributeField stateAttribute = new AttributeField();
		 stateAttribute.setAttribute(new NameValue(state+"", "", true));
		 attributes.add(stateAttribute);
		     
		 audioMediaDescription.setAttributes(attributes);
	     
		 return audioMediaDescription;
	}
	
	/**
	 * Same flow as audio, but on the local video port and without ptime or the Speex exclusion.
	 */
	private MediaDescription createVideoDescription(SdpState state, Boolean incomingSdp) throws SdpException{
		if(state==null)
			return null;
		
		 Vector attributes = new Vector();
		 List<ICodec> availableVideoCodecs = Codecs.getInstance().getVideoCodecs();
		 Vector concurrentStaticRtpAvpVideoTypes = new Vector();
		 ICodec priorityCodec=null;
		 List remotePayloadTypes = null;
		 if(incomingSdp){
			 for(ICodec videoCodec: availableVideoCodecs)
				 concurrentStaticRtpAvpVideoTypes.add(videoCodec.getPt()+"");
		 }else{
			 remotePayloadTypes = mediaSession.getSessionDescriptionProcessor().getVideoCodecs();
			 Logger.logger.info("remoteVideoCodecs: " + remotePayloadTypes);
			 priorityCodec = Codecs.getInstance().getPriorityCodec(remotePayloadTypes, incomingSdp).clone();
			 if(!(priorityCodec instanceof CodecNull))
				 concurrentStaticRtpAvpVideoTypes.add(priorityCodec.getPt()+"");
		 }
		 Logger.logger.info("concurrentStaticRtpAvpVideoTypes: " + concurrentStaticRtpAvpVideoTypes);
		 
		 // With nothing to list, for example when the remote types yield CodecNull, the video line
		 // is dropped and null is returned.
		 if (concurrentStaticRtpAvpVideoTypes.size() == 0) return null;
		 
		 MediaDescription videoMediaDescription = SdpFactory.getInstance().createMediaDescription("video",
           	mediaSession.getLocalVideoPort(), 1, "RTP/AVP", concurrentStaticRtpAvpVideoTypes);
		 if (priorityCodec != null && !(priorityCodec instanceof CodecNull)) {
			 writeRtpMapAndFormats(priorityCodec, (List<FmtpParams>) mediaSession.getSessionDescriptionProcessor().getRemoteVideoFormats().get(Integer.valueOf(priorityCodec.getPt())), attributes);
		 } else {
			 for (String pt : (Vector<String>)concurrentStaticRtpAvpVideoTypes) {
				 writeRtpMapAndFormats(Codecs.getInstance().findCodecByPayloadType(Integer.parseInt(pt)), attributes);
			 }
		 }

		 AttributeField stateAttribute = new AttributeField();
		 stateAttribute.setAttribute(new NameValue(state+"", "", true));
		 attributes.add(stateAttribute);
		     
		 videoMediaDescription.setAttributes(attributes);
		 return videoMediaDescription;
	}
	
	/**
	 * Produced only when a state is given and the media session has an MSRP session; the port is
	 * the stack's MSRP port and the format list is the single wildcard.
	 */
	private MediaDescription createMessageDescription(SdpState state, Boolean incomingSdp) throws SdpException{
		if(state==null || mediaSession.getMsrpSession()==null)
			return null;
		
		Vector concurrentStaticRtpAvpMessageTypes = new Vector();
		concurrentStaticRtpAvpMessageTypes.add("*");
		MediaDescription messageMediaDescription = SdpFactory.getInstance().createMediaDescription("message",
                  MSRPStack.getMSRPPort(), 1, "TCP/MSRP", concurrentStaticRtpAvpMessageTypes);
		
		Vector attributes = new Vector();
		
		// Both accept attributes carry a leading space before the wildcard in their value.
		AttributeField acceptTypesAttribute = new AttributeField();
		acceptTypesAttribute.setName("accept-types");
		acceptTypesAttribute.setValue(" *");
		attributes.add(acceptTypesAttribute);
		 
		AttributeField acceptWrappedTypesAttribute = new AttributeField();
		acceptWrappedTypesAttribute.setName("accept-wrapped-types");
		acceptWrappedTypesAttribute.setValue(" *");
		attributes.add(acceptWrappedTypesAttribute);
		
		AttributeField pathAttribute = new AttributeField();
		pathAttribute.setName("path");
		// Path is the MSRP session's URI.
		pathAttribute.setValue(mediaSession.getMsrpSession().getURI().toString());
		attributes.add(pathAttribute);
		
		AttributeField setupAttribute = new AttributeField();
		setupAttribute.setName("setup");
		// Setup active with connection new declares that this side opens a fresh TCP connection.
		setupAttribute.setValue("active");
		attributes.add(setupAttribute);
		
		AttributeField connectionAttribute = new AttributeField();
		connectionAttribute.setName("connection");
		connectionAttribute.setValue("new");
		attributes.add(connectionAttribute);
		
		AttributeField maxSizeAttribute = new AttributeField();
		maxSizeAttribute.setName("max_size");
		maxSizeAttribute.setValue("104857600");
		attributes.add(maxSizeAttribute);

		AttributeField stateAttribute = new AttributeField();
		stateAttribute.setAttribute(new NameValue(state+"", "", true));
		attributes.add(stateAttribute);
		    
		messageMediaDescription.setAttributes(attributes);
		return messageMediaDescription;
	}
	
	/**
	 * Writes rtpmap as pt name/sampleRate, e.g. 96 H264/90000, and adds an fmtp line from the
	 * codec's own formats only when it has any.
	 */
	private void writeRtpMapAndFormats(ICodec codec, Vector<AttributeField> attributes) throws SdpException {
		Logger.logger.info("writeRtpMapAndFormats: codec=" + codec);		
		AttributeField rtpmapAttribute = new AttributeField();
		rtpmapAttribute.setName("rtpmap");
		rtpmapAttribute.setValue(codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate());
		attributes.add(rtpmapAttribute);
		if (codec.getFormats() == null || codec.getFormats().size() == 0) return;
		AttributeField fmtpAttribute = new AttributeField();
		fmtpAttribute.setName("fmtp");
		fmtpAttribute.setValue(codec.getPt() + " " + encodeFormats(codec.getFormats()));
		attributes.add(fmtpAttribute);
	}
	
	/**
	 * Works like the overload above, but the fmtp values are the given remote formats, while the
	 * choice to write fmtp at all still tests the local codec's formats; null remote formats give
	 * an fmtp value of just the payload type and a space.
	 */
	private void writeRtpMapAndFormats(ICodec codec, List<FmtpParams> remoteFormats, Vector<AttributeField> attributes) throws SdpException {
		Logger.logger.info("writeRtpMapAndFormats: codec=" + codec + " remoteFormats=" + remoteFormats);		
		AttributeField rtpmapAttribute = new AttributeField();
		rtpmapAttribute.setName("rtpmap");
		rtpmapAttribute.setValue(codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate());
		attributes.add(rtpmapAttribute);
		if (codec.getFormats() == null || codec.getFormats().size() == 0) return;
		AttributeField fmtpAttribute = new AttributeField();
		fmtpAttribute.setName("fmtp");
		fmtpAttribute.setValue(codec.getPt() + " " + encodeFormats(remoteFormats));
		attributes.add(fmtpAttribute);
	}
	
	/**
	 * Joins formats as name=value, or the bare name when the value is null, separated by a
	 * semicolon and space; e.g. profile-level-id=42e00a and packetization-mode=1 give
	 * profile-level-id=42e00a; packetization-mode=1.
	 */
	private String encodeFormats(List<FmtpParams> formats) {
		Logger.logger.info("encodeFormats: " + formats);
		if (formats == null) return "";
		StringBuffer s = new StringBuffer();
		for (FmtpParams f : formats) {
			if (f.getValue() != null)
				s.append(f.getName() + "=" + f.getValue());
			else
				s.append(f.getName());
			// The separator is skipped only when indexOf puts the entry at the last position, so
			// an entry equal to an earlier one is placed by that earlier index.
			if (formats.indexOf(f) < formats.size() - 1)
				s.append("; ");
		}
		return s.toString();
	}
	
}
