/*
 * Round-trip checks for three message kinds. Each test fills a message, turns it into a JSON
 * string with unWrap, prints it, then reads it back as the base CDNMessage, so the "type" property
 * must select the subclass. No assertions are made, so a test fails only when serialization or
 * parsing throws.
 */
package com.norvanix.cdn.message;

import com.norvanix.cdn.config.CDNRole;
import com.norvanix.cdn.profile.AudioStreamProfile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.cdn.transport.JSONWrapper;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessageSerializationTest {

    private static JSONWrapper jsonDataWrapper;

    @BeforeClass
    public static void init() {
        // A single shared JSONWrapper is fetched once, before any test runs.
        jsonDataWrapper = JSONWrapper.getInstance();
    }


    @Test
    public void messageV2() {
        RoleRefresh impl = new RoleRefresh();
        impl.setRole(CDNRole.EDGE);

        String json = jsonDataWrapper.unWrap(impl);
        System.out.println(json);

        // Parsed against the base class, not RoleRefresh, so that the subtype lookup is exercised.
        CDNMessage message = jsonDataWrapper.wrap(json, CDNMessage.class);
        System.out.println(message);
    }

    @Test
    public void messageV2_1() {
        VersionRefresh impl = new VersionRefresh();
        impl.setVersion("2.1");

        String json = jsonDataWrapper.unWrap(impl);
        System.out.println(json);

        CDNMessage message = jsonDataWrapper.wrap(json, CDNMessage.class);
        System.out.println(message);
    }


    @Test
    public void messageV2_3() {
        RouteCalculationRequest impl = new RouteCalculationRequest();
        impl.setId("1");
        impl.setStream("stream");
        ArrayList<String> groups = new ArrayList<>();
        groups.add("group");
        impl.setGroups(groups);
        // Default-constructed profiles are enough here, because only their serialization is
        // exercised.
        impl.setAudioProfile(new AudioStreamProfile());
        impl.setVideoProfile(new VideoStreamProfile());

        String json = jsonDataWrapper.unWrap(impl);
        System.out.println(json);

        CDNMessage message = jsonDataWrapper.wrap(json, CDNMessage.class);
        System.out.println(message);
    }
}
