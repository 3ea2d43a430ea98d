package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.cdn.profile.VideoStreamProfile;

import java.util.ArrayList;

/**
 * List of VideoStreamProfile
 */
public class VideoStreamProfileList extends ArrayList<VideoStreamProfile> {

}
