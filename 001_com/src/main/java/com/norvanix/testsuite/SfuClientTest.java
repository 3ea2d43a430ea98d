/*
 * Registers a stub client for a fixed user in the participant registry returned by getInstance,
 * then checks it by id and by count; each test first removes that user's id so a registration left
 * by the other test does not carry over.
 */
package com.norvanix.testsuite;

import com.norvanix.sfu.participant.ParticipantRegistry;
import com.norvanix.sfu.aaa.model.User;

import org.junit.Assert;
import org.junit.Test;

public class SfuClientTest {

    private static final User user = new User("test", "nick", "passwd");

    @Test
    public void registerClient() {
        ParticipantRegistry registry = ParticipantRegistry.getInstance();
        registry.remove(user.getId());
        registry.register(new StubWsClient(), user);
        Assert.assertTrue(registry.isRegistered(user.getId()));
    }

    @Test
    public void countRegisteredClients() {
        ParticipantRegistry registry = ParticipantRegistry.getInstance();
        registry.remove(user.getId());
        registry.register(new StubWsClient(), user);
        Assert.assertEquals(1, registry.getClients().size());
    }

}
