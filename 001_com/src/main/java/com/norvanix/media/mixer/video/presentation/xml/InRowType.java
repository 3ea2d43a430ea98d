/*
 * Exposes a node's raw width sizing; DivType, RowType and VideoType implement it.
 */
package com.norvanix.media.mixer.video.presentation.xml;

public interface InRowType {
    XmlSizingType getWidth();
}
