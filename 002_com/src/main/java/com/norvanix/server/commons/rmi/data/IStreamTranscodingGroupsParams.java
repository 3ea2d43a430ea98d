package com.norvanix.server.commons.rmi.data;

import com.norvanix.server.commons.rmi.data.impl.TranscodingGroupParams;

import java.util.Set;

/**
 * Groups this stream's transcoding; proxy groups may be null for streams without audio or video.
 */
public interface IStreamTranscodingGroupsParams extends IContext {

    /**
     * Stream session Id
     *
     * @return stream session Id
     */
    public String getMediaSessionId();

    /**
     * Set stream session Id
     *
     * @param id stream session Id
     */
    public void setMediaSessionId(String id);

    /**
     * Get stream audio transcoding group
     * This group is not set for streams without audio
     *
     * @return audio transcoding group
     */
    public TranscodingGroupParams getProxyAudioGroup();

    /**
     * Set stream audio transcoding group
     * This group is not set for streams without audio
     *
     * @param group audio transcoding group
     */
    public void setProxyAudioGroup(TranscodingGroupParams group);

    /**
     * Get stream video transcoding group
     * This group is not set for audio-only streams
     *
     * @return video transcoding group
     */
    public TranscodingGroupParams getProxyVideoGroup();

    /**
     * Set stream video transcoding group
     * This group is not set for audio-only streams
     *
     * @param group video transcoding group
     */
    public void setProxyVideoGroup(TranscodingGroupParams group);

    /**
     * Get audio transcoding groups
     *
     * @return audio transcoding groups
     */
    public Set<TranscodingGroupParams> getAudioGroups();

    /**
     * Set audio transcoding groups
     *
     * @param groups audio transcoding groups
     */
    public void setAudioGroups(Set<TranscodingGroupParams> groups);

    /**
     * Get video transcoding groups
     *
     * @return video transcoding groups
     */
    public Set<TranscodingGroupParams> getVideoGroups();

    /**
     * Set video transcoding groups
     *
     * @param groups video transcoding groups
     */
    public void setVideoGroups(Set<TranscodingGroupParams> groups);

    /**
     * Get transcoding groups list
     *
     * @return transcoding groups list
     */
    public Set<TranscodingGroupParams> getGroups();

    /**
     * The proxy audio and video groups as a set; it holds fewer than two when a proxy group is
     * unset.
     */
    public Set<TranscodingGroupParams> getProxyGroups();
}
