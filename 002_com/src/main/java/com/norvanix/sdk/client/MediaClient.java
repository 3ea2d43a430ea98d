/*
 * Declares the contract a media client offers to the streaming pipeline. Incoming audio, video and
 * RTCP reach it through the play and notify callbacks, and media sessions attach through
 * addMediaSession and setMediaSession. Optional features such as mixers, snapshots, stream
 * injection and video dumping have default bodies that do nothing or return null, false or 0, so
 * an implementation overrides only what it supports. Callers of getters such as getSubscribers
 * must handle null.
 */
package com.norvanix.sdk.client;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IAudioStreamProfile;
import com.norvanix.cdn.profile.IComponentStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.VideoFormat;
import com.norvanix.media.sync.TimePair;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mp4.MediaWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.processing.MediaProcessor;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.VideoSession;
import com.norvanix.sdk.client.injector.IStreamInjector;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.operations.exception.StreamConflictException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;

import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public interface MediaClient {

   void callbackHold(String type, Boolean hold);

   void notifyAudioCodec(String codecName, String type);

   void notifyVideoFormat(VideoFormat videoFormat, String type);

   void notifyRecordComplete(RecordReport recordReport);

   boolean playAudio(String type, Codec codec, byte[] audio, long ts, long orderIn);

   /**
    * The chunk-based playback path does nothing by default, so chunks handed to a client that does
    * not override it are dropped.
    */
   default void playAudio(AudioDataChunk chunk){}

   void lostAudioPacket(int sequencenumber);

   void playVideo(String type, Codec codec, byte[] video, boolean keyframe, long orderIn, Integer sequencenumber, long displayTs);

   void playVideo(String type, RtpPacket rtpPacket, IVideoStreamProfile profile);

   void playVideo(AbstractDepacketizer depacketizer);

   void notifyControlPacket(RtcpPacket data);

   WCSClient getWCSClient();

   MediaConfig getMediaConfig();

   void notifyAudioTime(TimePair timePair);

   void notifyVideoTime(TimePair timePair);

   /**
    * Defaults to false, so a client that does not override this always reports itself as not
    * initialized.
    */
   default boolean isInitialized() {
      return false;
   }

   default int getSubscribersCount() {
      return 0;
   }

   default void takeSnapshot(SnapshotListener snapshotListener) {
   }

   default void addAudioMixer(Mixer mixer) {
   }

   default void addVideoMixer(Mixer mixer) {
   }

   default void removeAudioMixer(Mixer mixer) {
   }

   default void removeVideoMixer(Mixer mixer) {
   }

   /**
    * Multi-stream recorders get the encoded audio and video of the published stream. A client that
    * does not feed them only logs the call.
    */
   default void addMultipleAudioRecorder(MediaWriter recorder) {
      // getClass runs on the implementing object, so the error names the concrete client that
      // received a recorder it does not feed.
      LoggerFactory.getLogger(MediaClient.class).error("Multi-stream recorder " + recorder.getId() + " is not fed by " + getClass().getSimpleName());
   }

   /**
    * Video registration forwards to the audio method. A client that overrides only
    * addMultipleAudioRecorder therefore also receives video recorders through that override.
    */
   default void addMultipleVideoRecorder(MediaWriter recorder) {
      addMultipleAudioRecorder(recorder);
   }

   /**
    * Removal is logged only at debug level, unlike addition, which logs at error level.
    */
   default void removeMultipleAudioRecorder(MediaWriter recorder) {
      LoggerFactory.getLogger(MediaClient.class).debug("Multi-stream recorder " + recorder.getId() + " was not fed by " + getClass().getSimpleName());
   }

   /**
    * Forwards to the audio removal method in the same way that video addition forwards to audio
    * addition.
    */
   default void removeMultipleVideoRecorder(MediaWriter recorder) {
      removeMultipleAudioRecorder(recorder);
   }

   default int getMediaSessionsSize() {
      return 0;
   }

   /**
    * Returns null, not an empty set, so a caller must check for null before iterating.
    */
   default Set<MediaSession> getSubscribers() {
      return null;
   }

   default boolean mediaSessionSubscribed(String name) {
      return false;
   }

   default boolean isProcessingMedia() {
      return false;
   }

   default MediaProcessor<VideoSession, IVideoStreamProfile> getVideoProcessor() {
      return null;
   }

   /**
    * Null by default as well, meaning no profile list is available unless an implementation
    * provides one.
    */
   default List<IComponentStreamProfile> getProfiles() {
      return null;
   }

   void onVideoOrientation(String type, int correctedRotation);

   boolean addMediaSession(MediaSession mediaSession);

   default void init(IAudioStreamProfile audioProfile, List<IVideoStreamProfile> videoProfiles) {
   }

   default void processStreamEvent(StreamEvent streamEvent) {
   }

   void stopInternal();

   void removeMediaSession(MediaSession mediaSession);

   void setH264CodecExtraData(byte[] sps, RtpVideoConfig retrieveVideoTag);

   boolean isUsed();

   void setMediaSession(MediaSession mediaSession);

   default MediaSession getMediaSession() {
      return null;
   }

   default boolean isCdnNotified() {
      return false;
   }

   default IStreamInjector getStreamInjector() {
      return null;
   }

   default boolean isInjected() {
      return false;
   }
   
   default String getInjectableName() { return null;}

   /**
    * The default neither switches anything nor throws, even though the signature allows both
    * exceptions.
    */
   default void switchFrameInjector() throws StreamNotFoundException, StreamConflictException {

   }

   /**
    * Defaults to false. Together with the null getStreamInjector, this marks a client without
    * injection support.
    */
   default boolean isStreamInjectSupported() {
      return false;
   }

   default void startVideoDumper() {
   }

   default void stopVideoDumper() {
   }
}
