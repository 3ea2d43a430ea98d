package com.norvanix.server.commons.rmi.data;

import java.util.List;

/**
 * Transcoding group parameters
 * Definition: a group of subscribers with an unique set of transcoding parameters,
 * so another transcoding process is not started for these parameters, and the same transcoding process is used
 * Note: audio and video groups have default indexes
 */
public interface ITranscodingGroupParams extends IContext{

    /**
     * Selects whether the codec field names an audio or a video codec, and whether width and
     * height apply.
     */
    public boolean isAudio();

    /**
     * Changing this changes how the codec value is read.
     */
    public void setAudio(boolean value);

    /**
     * Audio codec if audio flag is set, otherwise video codec
     *
     * @return codec
     */
    public String getCodec();

    /**
     * Audio codec if audio flag is set, otherwise video codec
     *
     * @param codec codec
     */
    public void setCodec(String codec);

    /**
     * Video width, irrelevant for groups flagged as "audio"
      * @return video width
     */
    public int getWidth();

    /**
     * Video width, irrelevant for groups flagged as "audio"
     *
     * @param width video width
     */
    public void setWidth(int width);

    /**
     * Video height, irrelevant for groups flagged as "audio"
     *
     * @return video height
     */
    public int getHeight();

    /**
     * Video height, irrelevant for groups flagged as "audio"
     *
     * @param height  video height
     */
    public void setHeight(int height);

    /**
     * List of the group subscribers, use pushSinkSubscribers to get a valid value
     *
     * @return list of the subscribers
     */
    public List<String> getSubscribersId();

    /**
     * List of the group subscribers
     * Note: this might not be reflected in getSubscribersId value before group processor is initiated
     *
     * @param streams list of the subscribers
     */
    public void setSubscribersId(List<String> streams);
}
