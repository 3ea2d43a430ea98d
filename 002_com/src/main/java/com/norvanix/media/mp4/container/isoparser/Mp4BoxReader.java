/*
 * Static helpers that dig codec configuration out of MP4 boxes. readAvcConfig opens the file as
 * its own IsoFile and returns the avcC box of an avc1 video track, or null if there is none.
 * readAudioConfig works on an already built Track and returns its AAC AudioSpecificConfig. It
 * throws FormatNotSupportedException when the codec is not AAC or no esds box is found.
 */
package com.norvanix.media.mp4.container.isoparser;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.apple.AppleWaveBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.util.Path;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.IOException;
import java.util.List;

public class Mp4BoxReader {
    public static AvcConfigurationBox readAvcConfig(String path) throws IOException {
        IsoFile isoFile = new IsoFile(path);
        List<TrackBox> trackBoxes = Path.getPaths(isoFile, "moov/trak/");
        TrackBox videoTrack = null;
        // There is no break, so when several tracks have an avc1 entry the last one wins.
        for (TrackBox trackBox : trackBoxes) {
            if (Path.getPath(trackBox, "mdia/minf/stbl/stsd/avc1") != null) {
                videoTrack = trackBox;
            }
        }
        // Null when no track has an avc1 entry or when that entry has no avcC box.
        AvcConfigurationBox avcConfigurationBox = videoTrack == null ? null : Path.getPath(videoTrack, "mdia/minf/stbl/stsd/avc1/avcC");
        // The IsoFile is closed before the box is returned.
        isoFile.close();
        return avcConfigurationBox;
    }

    public static AudioSpecificConfig readAudioConfig(Track track) throws FormatNotSupportedException {
        SampleDescriptionBox sampleDescriptionBox = track.getSampleDescriptionBox();
        // The sample entry is cast to AudioSampleEntry, so callers pass only audio tracks.
        AudioSampleEntry audioSpecificConfigBox = (AudioSampleEntry) sampleDescriptionBox.getSampleEntry();
        if (!audioSpecificConfigBox.getType().equals("mp4a")) {
            throw new FormatNotSupportedException("Codec is not aac, type " + audioSpecificConfigBox.getType());
        }
        List<? extends ESDescriptorBox> esDescriptorBoxes = audioSpecificConfigBox.getBoxes(ESDescriptorBox.class);

        // Some files nest the esds box inside a wave box under the sample entry; only the first
        // wave box is searched.
        if (esDescriptorBoxes == null || esDescriptorBoxes.isEmpty()) {
            List<? extends AppleWaveBox> appleWaveBoxes = audioSpecificConfigBox.getBoxes(AppleWaveBox.class);
            if (appleWaveBoxes != null && !appleWaveBoxes.isEmpty()) {
                esDescriptorBoxes = appleWaveBoxes.get(0).getBoxes(ESDescriptorBox.class);
            }
        }

        if (esDescriptorBoxes != null && !esDescriptorBoxes.isEmpty()) {
            // Only the first esds box is used.
            return esDescriptorBoxes.get(0).getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo();
        } else {
            throw new FormatNotSupportedException("Failed to find esds box");
        }
    }

}
