/*
 * Checks that CDN messages survive a JSON round trip through JSONWrapper: each message is turned
 * into JSON with unWrap and read back with wrap as the base CDNMessage type, then cast to its
 * concrete class, so a wrong type mapping fails at the cast. The tests cover profile updates and
 * route requests with their audio and video profiles, node refreshes with and without nodes,
 * access-list refreshes and route responses.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.transport.JSONWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;

/**
 * Messages between CDN nodes travel as JSON and are read back as CDNMessage: the "type" property
 * picks the message class, and stream profiles inside keep their audio or video class.
 */
public class CDNMessageJsonTest {
    private final JSONWrapper json = JSONWrapper.getInstance();

    private CDNMessage roundTrip(CDNMessage message) {
        // Reading as CDNMessage rather than the concrete class is what exercises the type-based
        // dispatch; a null result fails here instead of as a cast error later.
        CDNMessage read = json.wrap(json.unWrap(message), CDNMessage.class);
        Assert.assertNotNull(read);
        return read;
    }

    @Test
    public void profileUpdateKeepsProfileClass() {
        VideoStreamProfile video = new VideoStreamProfile(640, 360, 30, 25, 500000L, "H264", null, null, null, null, 0);
        ProfileUpdate update = new ProfileUpdate();
        update.setName("stream1");
        update.setAvailable(true);
        update.setProfile(video);

        ProfileUpdate read = (ProfileUpdate) roundTrip(update);
        Assert.assertEquals(MessageType.PROFILE_UPDATE, read.getType());
        // assertEquals relies on the profile's equals, so the video values are compared, not only
        // the class.
        Assert.assertEquals(video, read.getProfile());

        RouteCalculationRequest request = new RouteCalculationRequest();
        request.setId("42");
        request.setAudioProfile(new AudioStreamProfile(64000L, "opus", 48000, 2));
        request.setVideoProfile(video);
        RouteCalculationRequest readRequest = (RouteCalculationRequest) roundTrip(request);
        // Only the class of the audio profile is checked; its values are not compared.
        Assert.assertTrue(readRequest.getAudioProfile() instanceof AudioStreamProfile);
        Assert.assertEquals(video, readRequest.getVideoProfile());
    }

    @Test
    public void refreshesAndUpdatesKeepTheirContent() {
        NodeRefresh nodes = new NodeRefresh();
        nodes.setNodes(new HashSet<>(Arrays.asList("10.0.0.1", "10.0.0.2")));
        // Comparing sets ignores order, so the two addresses may come back in any order.
        Assert.assertEquals(nodes.getNodes(), ((NodeRefresh) roundTrip(nodes)).getNodes());

        // A refresh without nodes is a request for the peer's list, so no nodes must stay null
        Assert.assertNull(((NodeRefresh) roundTrip(new NodeRefresh())).getNodes());

        StreamAccessListUpdate acl = new StreamAccessListUpdate();
        acl.setName("stream1");
        acl.setAdd(Collections.singleton("key1"));
        StreamAccessListRefresh refresh = new StreamAccessListRefresh();
        refresh.setAccessLists(Collections.singleton(acl));
        StreamAccessListRefresh readRefresh = (StreamAccessListRefresh) roundTrip(refresh);
        // Takes the single access list of the refresh; an empty set after reading would throw
        // NoSuchElementException here.
        StreamAccessListUpdate readAcl = readRefresh.getAccessLists().iterator().next();
        Assert.assertEquals("stream1", readAcl.getName());
        Assert.assertEquals(Collections.singleton("key1"), readAcl.getAdd());

        RouteCalculationResponse response = new RouteCalculationResponse();
        response.setId("42");
        response.setNode("10.0.0.3");
        RouteCalculationResponse readResponse = (RouteCalculationResponse) roundTrip(response);
        Assert.assertEquals("42", readResponse.getId());
        Assert.assertEquals("10.0.0.3", readResponse.getNode());
    }
}
