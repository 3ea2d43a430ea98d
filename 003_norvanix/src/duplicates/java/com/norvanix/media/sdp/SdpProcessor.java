/*
 * Parses a remote SDP session description into media ports, ordered codec lists, fmtp parameters
 * per payload type and stream directions for audio, video and message media. process() walks every
 * media description; audio and video lines with a nonzero port go to extractCodecs, which maps
 * remote dynamic payload types to local codecs from rtpmap lines, stores fmtp parameters, filters
 * H264 mappings by profile compatibility, then orders codecs by the m-line format list. Message
 * lines go to parseMessageAttribute for the path and direction. process() needs the constructor
 * that takes a session description, and getCommonFormat only finds formats after process() has
 * filled the per-codec format maps.
 */
package com.norvanix.media.sdp;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.format.Format;
import com.norvanix.media.profile.H264Profile;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.SessionDescriptionImpl;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;

/**
 * SdpProcessor for parse remote Sdp.
 */
public class SdpProcessor {
    private SessionDescriptionImpl sessionDescription;
    /**
     * -1 means no media line of that type was seen; 0 is stored when the remote line has port 0,
     * in which case its codecs or attributes are not parsed.
     */
    private int audioPort = -1;
    private int videoPort = -1;
    private int messagePort = -1;
    private List<ICodec> audioCodecs;
    private List<ICodec> videoCodecs;
    /**
     * These stay at their defaults when the remote gives no direction attribute: sendrecv for
     * audio and video, sendonly for message.
     */
    private SdpState sdpStateAudioRemote = SdpState.sendrecv;
    private SdpState sdpStateVideoRemote = SdpState.sendrecv;
	private SdpState sdpStateMessageRemote = SdpState.sendonly;
    /**
     * Remote fmtp parameters keyed by remote payload type number, filled by parseFormats and read
     * when checking H264 compatibility and when building the per-codec maps.
     */
    private Map<Integer, List<Format>> remoteAudioFormats = new HashMap<Integer, List<Format>>();
    private Map<Integer, List<Format>> remoteVideoFormats = new HashMap<Integer, List<Format>>();
    /**
     * Keyed by codec name and filled by setLocalFormats with the remote parameters of each codec
     * accepted in orderCodecList; getCommonFormat reads them.
     */
    private Map<String, List<Format>> localAudioFormats = new HashMap<String, List<Format>>();
    private Map<String, List<Format>> localVideoFormats = new HashMap<String, List<Format>>();
    /**
     * Remote payload type to local payload type, only for dynamic types; extractCodecs replaces it
     * for each media line, so it holds only the most recently parsed line's mappings.
     */
    private Map<Integer, Integer> remoteLocalDynamicPayloadTypesTable;
    /**
     * Value of the last "path" attribute seen on a message media line; null if none.
     */
    private String remoteMessagePath;
    
    public String getRemoteMessagePath()
	{
		return remoteMessagePath;
	}

	public  Map<Integer, List<Format>> getRemoteAudioFormats() {
    	return remoteAudioFormats;
    }
    
    public  Map<Integer, List<Format>> getRemoteVideoFormats() {
    	return remoteVideoFormats;
    }

	public SdpState getSdpStateVideoRemote()
	{
		return sdpStateVideoRemote;
	}

	public SdpState getSdpStateAudioRemote()
	{
		return sdpStateAudioRemote;
	}

	public SdpState getSdpStateMessageRemote()
	{
		return sdpStateMessageRemote;
	}

	public SdpProcessor() {}
    
    /**
     * Only this constructor sets the session description and starts the codec lists as empty
     * lists; the no-arg one leaves all three null.
     */
    public SdpProcessor(SessionDescriptionImpl sessionDescription) {
        this.sessionDescription = sessionDescription;
        this.audioCodecs = new ArrayList<ICodec>();
        this.videoCodecs = new ArrayList<ICodec>();
    }
    
    /**
     * If the same media type appears more than once, the later line overwrites the port and codec
     * list of the earlier one.
     */
    public void process() throws SdpException {
        @SuppressWarnings({ "rawtypes" })
		Vector mediaDescriptions = sessionDescription.getMediaDescriptions(false);
                
        for (Object object : mediaDescriptions) {
            MediaDescriptionImpl mediaDescriptionImpl = (MediaDescriptionImpl) object;            
            Media media = mediaDescriptionImpl.getMedia();
            
            int mediaPort = media.getMediaPort();
            
            // The port is recorded before the zero check so callers can tell a disabled stream (0)
            // from an absent one (-1).
            if (media.getMediaType().equals("audio")) {
                audioPort = mediaPort;
                if(media.getMediaPort() != 0){
                	extractCodecs(mediaDescriptionImpl);
                } 
            } else if (media.getMediaType().equals("video")) {
                videoPort = mediaPort;
                if (media.getMediaPort() != 0){
                	extractCodecs(mediaDescriptionImpl);
                }               
            } else if (media.getMediaType().equals("message")) {
            	messagePort = mediaPort;
            	if(media.getMediaPort() != 0){
                	parseMessageAttribute(mediaDescriptionImpl);
                } 
            }
        }
    }

	/**
	 * Each attribute is checked twice: for the "path" value and for a name equal to one of the
	 * four direction states; when several direction attributes appear, the last one wins.
	 */
	void parseMessageAttribute(MediaDescriptionImpl mediaDescriptionImpl) {
	
		@SuppressWarnings("unchecked")
		Vector<AttributeField> attributeFields = mediaDescriptionImpl.getAttributeFields(); 
		for (int i = 0; i < attributeFields.size(); i++) {
        	AttributeField field = attributeFields.get(i);
        	if(field == null || field.getAttribute() == null){
        		continue;
        	}
        	if("path".equals(field.getAttribute().getName())){
        		remoteMessagePath = field.getAttribute().getValue();
        		Logger.logger.info("REMOTE MESSAGE PATH - "+remoteMessagePath);
        	}
        	
        	// Determine state of stream.
         	String attributeFieldName = field.getAttribute().getName();
         	// Compares against the string form of each SdpState constant, so the attribute name
         	// must match it exactly, including case.
         	if(attributeFieldName.equals(SdpState.inactive+"")){
         		sdpStateMessageRemote = SdpState.inactive;
         	}else if(attributeFieldName.equals(SdpState.recvonly+"")){
         		sdpStateMessageRemote = SdpState.recvonly;
         	}else if(attributeFieldName.equals(SdpState.sendonly+"")){
         		sdpStateMessageRemote = SdpState.sendonly;            		
         	}else if(attributeFieldName.equals(SdpState.sendrecv+"")){
         		sdpStateMessageRemote = SdpState.sendrecv;
         	}
        }
	}

	/**
	 * Attribute order within the media line does not matter, because the H264 correction and codec
	 * ordering run only after every rtpmap and fmtp has been read.
	 */
	@SuppressWarnings("unchecked")
	void extractCodecs(MediaDescriptionImpl mediaDescriptionImpl) throws SdpParseException {
    	String media = mediaDescriptionImpl.getMediaField().getMedia();
    	
        // Retrieves the codecs transmitted in SDP
    	Vector<String> fmt = mediaDescriptionImpl.getMediaField().getFormats();
    	
    	// A fresh table per media line keeps audio payload numbers from being matched against
    	// video codecs; the earlier line's codecs are already resolved into their own list.
    	remoteLocalDynamicPayloadTypesTable = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    	
        // Parse rtpmap, fmtp and sendrecv.
        Vector<AttributeField> attributeFields = mediaDescriptionImpl.getAttributeFields(); 
        for (int i = 0; i < attributeFields.size(); i++) {
        	AttributeField field = attributeFields.get(i);
        	if(field != null && field.getAttribute() != null){
        		String attributeValue = field.getAttribute().getValue();

        		Logger.logger.info(4, "SdpProcessor extractCodecs parse attributeValue="+attributeValue);
        		// Attributes with no value, such as bare direction flags, skip rtpmap/fmtp parsing
        		// here but are still checked for direction below.
        		if ( attributeValue != null && "rtpmap".equals(field.getAttribute().getName()) )
        			parseRtpMap( attributeValue.trim() );
        		else if ( attributeValue != null && "fmtp".equals(field.getAttribute().getName()) )
        			parseFormats( attributeValue.trim(), media );
        	}
          	// Determine state of stream.
        	if("video".equals(media)){
        		if(field != null && field.getAttribute() != null){
	        		String attributeFieldName = field.getAttribute().getName();
	            	if(attributeFieldName.equals(SdpState.inactive+"")){
	            		sdpStateVideoRemote = SdpState.inactive;
	            	}else if(attributeFieldName.equals(SdpState.recvonly+"")){
	            		sdpStateVideoRemote = SdpState.recvonly;
	            	}else if(attributeFieldName.equals(SdpState.sendonly+"")){
	            		sdpStateVideoRemote = SdpState.sendonly;            		
	            	}else if(attributeFieldName.equals(SdpState.sendrecv+"")){
	            		sdpStateVideoRemote = SdpState.sendrecv;
	            	}
        		}
        	}else if("audio".equals(media)){
        		if(field != null && field.getAttribute() != null){
        			String attributeFieldName = field.getAttribute().getName();
        			if(attributeFieldName.equals(SdpState.inactive+"")){
        				sdpStateAudioRemote = SdpState.inactive;
        			}else if(attributeFieldName.equals(SdpState.recvonly+"")){
        				sdpStateAudioRemote = SdpState.recvonly;
        			}else if(attributeFieldName.equals(SdpState.sendonly+"")){
        				sdpStateAudioRemote = SdpState.sendonly;            		
        			}else if(attributeFieldName.equals(SdpState.sendrecv+"")){
        				sdpStateAudioRemote = SdpState.sendrecv;
        			}
        		}
        	}else{
        		Logger.logger.error("WRONG media description: " + mediaDescriptionImpl.getMediaField().getMedia());
        	}
        }
        // Must run after the attribute loop and before ordering, since it can drop H264 mappings
        // that orderCodecList would otherwise accept.
        correctRemoteLocalDynamicPayloadTypesTable();
        if("video".equals(media)){
        	videoCodecs = orderCodecList(fmt);
        	Logger.logger.info(4, "videoCodecs: "+videoCodecs);
        }else if("audio".equals(media)){
        	audioCodecs = orderCodecList(fmt);
        	Logger.logger.info(4, "audioCodecs: "+audioCodecs);
        }else{
        	Logger.logger.error("WRONG media description: " + mediaDescriptionImpl.getMediaField().getMedia());
        }
    }  
    
  /**
   * For each dynamic mapping whose local codec is H264, tries every local H264 codec with the same
   * sample rate and keeps the first one compatible with the remote fmtp; if none is compatible the
   * mapping is removed, so orderCodecList leaves that payload type out. Keys are copied to an
   * array first so put and remove during the loop do not disturb iteration.
   */
  private void correctRemoteLocalDynamicPayloadTypesTable(){
    	
    	synchronized(remoteLocalDynamicPayloadTypesTable){
    		Logger.logger.info("correctRemoteLocalDynamicPayloadTypesTable: "+remoteLocalDynamicPayloadTypesTable);
        	Object[] remoteMapPayloadTypes = remoteLocalDynamicPayloadTypesTable.keySet().toArray();
        	for(int i =0, l=remoteMapPayloadTypes.length; i< l; i++){
        		Integer remotePayloadType = (Integer)remoteMapPayloadTypes[i];
        		Integer localPayloadType = remoteLocalDynamicPayloadTypesTable.get(remotePayloadType);
        		ICodec localCodec = Codecs.getInstance().findCodecByPayloadType(localPayloadType);
        		if(localCodec.getName().equals("H264")){
        			List<ICodec> codecs = Codecs.getInstance().findCodecsByNameAndSampleRate(localCodec.getName(), localCodec.getSampleRate());
            		for (ICodec codec : codecs) {
            			List<Format> remoteFormats = remoteVideoFormats.get(remotePayloadType);
            			// With no fmtp for this payload type, the remote is assumed to offer
            			// profile-level-id 42000A with packetization-mode 0.
            			if(remoteFormats == null || remoteFormats.size() == 0){
        					remoteFormats = new ArrayList<Format>();
        					remoteFormats.add( new Format("profile-level-id", "42000A") );
        					remoteFormats.add( new Format("packetization-mode", "0") );
        				}
        				Logger.logger.info("Local and remote formats are presented for codec "+codec.getName());
						boolean isCompatible = true;
        				String remoteProfileLevelId = Format.extractProfileLevelId(remoteFormats);
        				int remotePacketizationMode = Format.extractPacketizationMode(remoteFormats);
        				H264Profile remoteH264Profile = new H264Profile(remoteProfileLevelId);
        				
    					String localProfileLevelId = Format.extractProfileLevelId(codec.getFormats());
    					int localPacketizationMode = Format.extractPacketizationMode(codec.getFormats());
    					H264Profile localH264Profile = new H264Profile(localProfileLevelId);
    					
    					Logger.logger.info("remoteProfileLevelId: "+remoteProfileLevelId+" remotePacketizationMode: "+remotePacketizationMode+" remoteProfile: "+remoteH264Profile);
    					Logger.logger.info("localProfileLevelId: "+localProfileLevelId+" localPacketizationMode: "+localPacketizationMode+" localProfile: "+localH264Profile);
    					// Compatible means: same profile, remote packetization mode at least the
    					// local one, remote constraint bits covering every local constraint bit,
    					// and remote level at least the local level. For example, remote mode 0
    					// against local mode 1 fails.
    					if(remoteH264Profile.getProfile() != localH264Profile.getProfile()){
    						isCompatible = false;	
    					} 
    					if(remotePacketizationMode < localPacketizationMode){
    						isCompatible = false;
    					} 
    					if(!constrainsFirstGreaterThanSecond(remoteH264Profile.getConstrained(), localH264Profile.getConstrained())){
     						isCompatible = false;	
    					}
    					if(remoteH264Profile.getLevel() < localH264Profile.getLevel()){
    						isCompatible = false;
        				}
    					if(isCompatible){
    						Logger.logger.info("Remote and local formats is compatible");
    						// Points the remote type at this compatible codec's payload type and
    						// stops trying further H264 codecs.
    						remoteLocalDynamicPayloadTypesTable.put(remotePayloadType, codec.getPt());
    						break;
    					}else{
							// Removal is provisional: a later compatible codec in the same loop
							// puts the mapping back.
							remoteLocalDynamicPayloadTypesTable.remove(remotePayloadType);
        					Logger.logger.info("remoteLocalDynamicPayloadTypesTable: "+remoteLocalDynamicPayloadTypesTable);
        				}
        				
        			}
        		}
        	}
    	}
    	Logger.logger.info("correctRemoteLocalDynamicPayloadTypesTable result: "+remoteLocalDynamicPayloadTypesTable);
    }
    
    /**
     * Walks the low 8 bits from most to least significant and fails as soon as a bit is set in
     * second but not in first, so it is true only when first's low byte has every bit of second's
     * low byte. Example: 192 against 255 fails at bit value 32; higher bits are ignored.
     */
    boolean constrainsFirstGreaterThanSecond(int first, int second) {
		for(int i = 0; i < 8; i++){
			int bitFirst = (first >> (7-i)) & 0x01;
			int bitSecond = (second >> (7-i)) & 0x01;
			if((bitFirst - bitSecond) < 0){
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits on whitespace or semicolons, so "96 packetization-mode=1;foo=bar" gives payload type
	 * 96 with two name/value formats.
	 */
	private void parseFormats(String attributeValue, String mediaType) {
    	Logger.logger.info(4, "SdpProcessor parseFormats attributeValue="+attributeValue+" mediaType="+mediaType);
		String splitLexem = "\\s|;";
		String[] formats = attributeValue.split( splitLexem );
        int payloadType;
        try {
            // A non-numeric first token discards the whole fmtp line.
            payloadType = Integer.parseInt(formats[0]);
        } catch (NumberFormatException e) {
            Logger.logger.info(4, "Can not parse. fmtp will be skipped: "+attributeValue);
            return;
        }
        List<Format> formatsPerCodec = new ArrayList<Format>();
        for (int i = 1; i < formats.length; i++) {
            try {
                // A token without "=" (including empty tokens from "; ") throws on values[1] and
                // is skipped; for "a=b=c" only "b" is kept as the value.
                String[] values = formats[i].split("=");
                formatsPerCodec.add( new Format( values[0], values[1] ) );
            } catch (Exception e) {
            	Logger.logger.info(4, "Can not parse. Format will be skipped: "+formats[i]);
            }
        }
        // A later fmtp for the same payload type replaces the earlier list; other media types are
        // dropped.
        if("video".equals(mediaType)){
        	remoteVideoFormats.put(payloadType, formatsPerCodec);
        }else if("audio".equals(mediaType)){
        	remoteAudioFormats.put(payloadType, formatsPerCodec);
        }
        Logger.logger.info(4, "SdpProcessor parseFormats parsed formats: "+formatsPerCodec);
    }
    
    /**
     * Reads "pt name/rate[/params]", so "100 H264/90000" yields 100, "h264", 90000, and "0
     * PCMU/8000/1" takes the rate from between the two slashes.
     */
    private void parseRtpMap(String attribute) {
		// e.g. 100 H264/90000
		Logger.logger.info(4, "SdpProcessor parseRtpMap: "+attribute);
		int spaceIndex = attribute.indexOf(" ");
		// Fails both when there is no space and when the line starts with one.
		if (spaceIndex <= 0) {
			Logger.logger.info(4, "Can not parse. rtpmap will be skipped: "+attribute);
			return;
		}
		int indexSlash = attribute.indexOf("/", spaceIndex);
		int secondIndexSlash = indexSlash == -1 ? -1 : attribute.indexOf("/", indexSlash+1);
		int payloadType;
		try {
			payloadType = Integer.parseInt(attribute.substring(0, spaceIndex));
		} catch (NumberFormatException e) {
			Logger.logger.info(4, "Can not parse. rtpmap will be skipped: "+attribute);
			return;
		}
		String codecName = "";
		int sampleRate = 0;
		if ( indexSlash != -1 ) {
			codecName = attribute.substring(spaceIndex+1, indexSlash).toLowerCase();
		} else {
			codecName = attribute.substring(spaceIndex+1).toLowerCase();			
		}
		try {
			if ( secondIndexSlash != -1 ) {
				sampleRate = Integer.parseInt(removeNonDigit(attribute.substring(indexSlash+1, secondIndexSlash)));
			} else if(indexSlash != -1) {
				sampleRate = Integer.parseInt(removeNonDigit(attribute.substring(indexSlash+1)));
			}
		} catch (NumberFormatException e) {
			Logger.logger.info(4, "Can not parse. rtpmap will be skipped: "+attribute);
			return;
		}
		
		// With no rate given, payload types 34 and 119 get 90000; any other remains 0 for the
		// lookup.
		if (sampleRate == 0) {
		    if (payloadType == 34)
			    sampleRate = 90000;
		    if (payloadType == 119)
		        sampleRate = 90000;
		}
		
		ICodec codec = Codecs.getInstance().findCodecByNameAndSampleRate(codecName, sampleRate);

		// Only dynamic codecs are recorded; static payload types are resolved later in
		// orderCodecList by number alone.
		if(codec != null && !codec.isStaticRtpPayloadType()){
			Logger.logger.info(4, "Map dynamic type: remote "+payloadType+" --> local "+codec.getPt());
			synchronized (remoteLocalDynamicPayloadTypesTable) {
				remoteLocalDynamicPayloadTypesTable.put(payloadType, codec.getPt());
			}
		}
    }
    
    /**
     * Keeps the m-line order of payload types; a dynamic mapping wins over a static lookup of the
     * same number.
     */
    private List<ICodec> orderCodecList(Vector<String> fmt) {
    	List<ICodec> codecs = new ArrayList<ICodec>();
    	for (Object object : fmt) {
    		int payloadType;
    		try {
    			payloadType = Integer.parseInt(object.toString().trim());
    		} catch (NumberFormatException e) {
    			Logger.logger.info(4, "Can not parse. Payload type will be skipped: "+object);
    			continue;
    		}
    		Integer localPayloadType;
    		
    		synchronized(remoteLocalDynamicPayloadTypesTable){
    			localPayloadType = remoteLocalDynamicPayloadTypesTable.get(payloadType);
    		}
    		if(localPayloadType != null){
    			ICodec codec = Codecs.getInstance().findCodecByPayloadType(localPayloadType);
    			if (codec != null) {
    				setLocalFormats(codec, payloadType);
    				// The codec takes the remote payload number, so it is used with the numbering
    				// the remote offered.
    				codec.setPt(payloadType);
                    codecs.add(codec);
                }
    			// A mapped payload type never falls back to the static lookup, even when no codec
    			// is found for its local type.
    			continue;
    		}
    		
    		// FOR STATIC RTP PAYLOAD TYPES
    		ICodec codec = Codecs.getInstance().findCodecByPayloadType(payloadType);
            // Unmapped numbers are accepted only if they name a static codec, so unknown dynamic
            // types are dropped.
            if (codec != null && codec.isStaticRtpPayloadType()) {
            	setLocalFormats(codec, payloadType);
            	codec.setPt(payloadType);
                codecs.add(codec);
            }
		}
        return codecs;
    }

	/**
	 * Stores an empty list when the remote sent no fmtp, so accepted codecs always have an entry;
	 * two payload types with the same codec name leave only the later one's formats.
	 */
	private void setLocalFormats(ICodec codec, int payloadType) {
		if(CodecType.VIDEO.equals(codec.getType())){
			List<Format> formats = remoteVideoFormats.get(payloadType);
			if(formats == null){
				formats = new ArrayList<Format>(); 
			}
        	localVideoFormats.put(codec.getName(), formats);
        	Logger.logger.info(4, "setLocalFormats: localVideoFormats put codec="+codec.getName()+" formats: "+formats);
		}else if(CodecType.AUDIO.equals(codec.getType())){
			List<Format> formats = remoteAudioFormats.get(payloadType);
			if(formats == null){
				formats = new ArrayList<Format>(); 
			} 
        	localAudioFormats.put(codec.getName(), formats);
        	Logger.logger.info(4, "setLocalFormats: localAudioFormats put codec="+codec.getName()+" formats: "+formats);
		}else{
			Logger.logger.error("Unknown codec type: "+codec.getType());
		}
	}
	
	/**
	 * With LocalFirst the remote-derived order decides which shared format is returned, otherwise
	 * the codec's own order does; matching relies on Format equality. Returns null when nothing is
	 * shared or the codec type is neither audio nor video.
	 */
	public Format getCommonFormat(ICodec codec, boolean LocalFirst){
		Logger.logger.info(4, "getCommonFormat codec: "+codec+" localVideoFormats: "+localVideoFormats+" localAudioFormats: "+localAudioFormats);
		List<Format> codecFormats = codec.getFormats();
		if(CodecType.VIDEO.equals(codec.getType())){
			List<Format> localFormats = localVideoFormats.get(codec.getName());
			return getPriorityFormat(codecFormats, localFormats, LocalFirst);
		}else if(CodecType.AUDIO.equals(codec.getType())){
			List<Format> localFormats = localAudioFormats.get(codec.getName());
			return getPriorityFormat(codecFormats, localFormats, LocalFirst);
		}else{
			Logger.logger.error("Unknown codec type: "+codec.getType());
		}
		return null;
	}

	private Format getPriorityFormat(List<Format> codecFormats,
			List<Format> localFormats, boolean LocalFirst) {
		if(LocalFirst){
			for (Format localFormat : localFormats) {
				if(codecFormats.contains(localFormat)){
					return localFormat;
				}
			}	
		}else{
			for (Format codecFormat : codecFormats) {
				if(localFormats.contains(codecFormat)){
					return codecFormat;
				}
			}	
		}
		return null;
	}

    /**
     * Keeps only digit characters, e.g. "8000 " becomes "8000"; with no digits it returns "",
     * which makes the caller's parse throw.
     */
    private String removeNonDigit(String input) {
    	StringBuilder inputBuffer = new StringBuilder();
    	for(int i = 0; i < input.length(); i++) {
    		if(Character.isDigit(input.charAt(i))) {
    			inputBuffer.append(input.charAt(i));
    		}
    	}
        return inputBuffer.toString();
    }
    
    /**
     * These lists are null when the no-arg constructor was used, and empty or last-assigned
     * otherwise.
     */
    public List<ICodec> getAudioCodecs() {
        return audioCodecs;
    }
    
    public List<ICodec> getVideoCodecs() {
        return videoCodecs;
    }
    
    /**
     * -1 when the SDP had no such media line, 0 when the remote disabled it.
     */
    public int getAudioPort() {
        return audioPort;
    }
    
    public int getVideoPort() {
        return videoPort;
    }
}
