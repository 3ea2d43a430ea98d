/*
 * Captures the bytes a flow receives so they can be compared with a stored reference. Flagged
 * data, fragments and message fragments are appended to one 300000-byte CookieBuffer in arrival
 * order. verify reads the reference file and compares the hex text of both byte sequences. Release
 * still goes through the normal RtmfpFlow processing, so parsed messages reach these same
 * callbacks.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.buffer.CookieBuffer;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultCheckFlow extends RtmfpFlow {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResultCheckFlow.class);

    /**
     * The path is resolved through Utils.getFullPath when verify runs.
     */
    private static final String RESULT_FILE_PATH = "src/test/resources/flow/result.data";

    private CookieBuffer result = new CookieBuffer(new byte[300000]);


    public ResultCheckFlow(int id, byte[] handler, String name, RtmfpClient conn, Session session) {
        super(id, handler, name, conn, session);
    }

    /**
     * Appends the bytes of the reader's underlying buffer; name is not used.
     */
    protected void appendReader(String name, AMFReader reader) {
        result.append(reader.getReader().toByteArray());
    }

    @Override
    public void onFlaggedData(byte flags, PacketBuffer data) {
        result.append(data.toByteArray());
    }

    @Override
    public void onFragment(int sequenceNumber, PacketBuffer data) {
        // Moves back 4 bytes so the four bytes before the current position are captured too; data
        // is left at that earlier position.
        data.setPosition(data.getPosition() - 4);
        result.append(data.toByteArray());
    }

    @Override
    public void onMessageFragment(int sequenceNumber, PacketBuffer data) {
        data.setPosition(data.getPosition() - 4);
        result.append(data.toByteArray());
    }

    @Override
    public void release(PacketBuffer data, byte flags) {
        super.release(data, flags);
    }

    /**
     * A single read takes at most 300000 bytes of the file. The hex strings must match in full, so
     * equal content requires equal length and equal bytes.
     */
    public boolean verify() throws IOException {
        InputStream is = new FileInputStream(Utils.getFullPath(RESULT_FILE_PATH));
        byte[] buffer = new byte[300000];
        int actualLength = is.read(buffer);
        String fileBufferData = HexUtil.toHexString(Arrays.copyOfRange(buffer, 0, actualLength));

        LOGGER.info("Result: " + fileBufferData);

        String resultData = HexUtil.toHexString(result.toByteArray());
        LOGGER.info("Data: " + resultData);

        if (fileBufferData.equals(resultData)){
            LOGGER.info("Data and Result is equals");
            return true;
        } else {
            LOGGER.info("Data and Result is NOT equals");
            return false;
        }
    }

}
