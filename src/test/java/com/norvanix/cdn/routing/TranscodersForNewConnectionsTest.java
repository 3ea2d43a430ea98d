package com.norvanix.cdn.routing;

import com.norvanix.cdn.node.CDNNodeState;

import org.junit.Assert;
import org.junit.Test;

/**
 * New streams are spread over the transcoders that accept new streams, one after another, and a
 * stream keeps its transcoder until that transcoder stops taking new streams.
 */
public class TranscodersForNewConnectionsTest {

    @Test
    public void roundRobinWithStickyStreams() throws Exception {
        TranscodersForNewConnections transcoders = new TranscodersForNewConnections(60000);
        // false means the set is not depleted; it turns true only when the last transcoder stops
        // taking new streams.
        Assert.assertFalse(transcoders.onTranscoderState("t1", CDNNodeState.NEW_STREAMS_ALLOWED));
        Assert.assertFalse(transcoders.onTranscoderState("t2", CDNNodeState.NEW_STREAMS_ALLOWED));

        Assert.assertEquals("t1", transcoders.getNext("a"));
        Assert.assertEquals("t2", transcoders.getNext("b"));
        Assert.assertEquals("t1", transcoders.getNext("c"));
        // "a" keeps t1, although plain rotation would hand out t2 next.
        Assert.assertEquals("t1", transcoders.getNext("a"));

        // t1 leaves the rotation: its streams move on, t2 takes every new stream
        Assert.assertFalse(transcoders.onTranscoderState("t1", CDNNodeState.PASSIVE));
        Assert.assertEquals("t2", transcoders.getNext("a"));
        Assert.assertEquals("t2", transcoders.getNext("d"));
        // "b" already sat on t2, so it stays there.
        Assert.assertEquals("t2", transcoders.getNext("b"));
    }

    @Test
    public void noTranscoderLeft() throws Exception {
        TranscodersForNewConnections transcoders = new TranscodersForNewConnections(60000);
        transcoders.onTranscoderState("t1", CDNNodeState.NEW_STREAMS_ALLOWED);
        // CONNECTIONS_ALLOWED also takes t1 out of rotation, and with none left the call reports
        // depletion.
        Assert.assertTrue(transcoders.onTranscoderState("t1", CDNNodeState.CONNECTIONS_ALLOWED));
        try {
            transcoders.getNext("a");
            Assert.fail("A stream got a transcoder while none takes new streams");
        } catch (Exception expected) {
            // depleted
        }
    }
}
