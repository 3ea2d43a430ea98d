/*
 * A VOD source stops once subscribers it had are gone; a LIVE source may loop the file when live
 * looping is enabled.
 */
package com.norvanix.media.vod.agent;

@Deprecated
public enum SourceType {
    VOD, LIVE;
}
