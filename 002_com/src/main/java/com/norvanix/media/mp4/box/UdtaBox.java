package com.norvanix.media.mp4.box;

import java.io.IOException;
import java.io.InputStream;

public class UdtaBox extends AbstractAtom {

    public UdtaBox(InputStream is,int atomSize) throws IOException {
        super("udta", is, atomSize);
    }
}
