/*
 * Builds an Unpublish.Success status response through a FlowWriter set up with empty data, a new
 * Session, start stage 0 and connection name NetStream. It then prints the first message's bytes
 * in hex and writes them to a file.
 */
package com.norvanix.server.rtmfp.samples;

import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileOutputStream;
import java.util.List;

import org.testng.annotations.Test;

public class NetStreamTest {


    @Test
    public void testUnpublish() throws Exception {
        FlowWriter writer = new FlowWriter();
        writer.setData(new byte[0]);
        writer.setSession(new Session());
        writer.setStartStage(0d);
        writer.setNameConnection("NetStream");
        writer.writeStatusResponse("Unpublish.Success", "bobStream is now unpublished");
        // get(0) throws if the writer produced no message.
        List<FlowBuffer> list = writer.getMessages();

        System.out.println(HexUtil.toHexString(list.get(0).toBuffer().toByteArray()));

        // FileOutputStream throws FileNotFoundException when the c:/tmp directory is absent, which
        // fails the test.
        new FileOutputStream("c:/tmp/test").write(list.get(0).toBuffer().toByteArray());
    }
}
