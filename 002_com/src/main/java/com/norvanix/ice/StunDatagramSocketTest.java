/*
 * Exercises STUN encoding with a local StunStack whose credentials manager holds one anonymous
 * CredentialsAuthority returning fixed key bytes. Each test builds the same chain of a mock media
 * client, an IceAgent, an IceMediaStream and a Component, so that a message-integrity attribute
 * can be tagged with the component's parent stream name. One test encodes such an attribute
 * against a fixed message, and the other encodes a Binding response built by StunUtil; each only
 * checks for a non-null result.
 */
package com.norvanix.ice;

import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.server.commons.util.HexUtils;

import java.net.SocketException;

import org.ice4j.StunException;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.attribute.AttributeFactory;
import org.ice4j.attribute.MessageIntegrityAttribute;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.message.MessageFactory;
import org.ice4j.message.Request;
import org.ice4j.message.Response;
import org.ice4j.security.CredentialsAuthority;
import org.ice4j.stack.StunStack;
import org.junit.Test;

public class StunDatagramSocketTest {
    @Test
    public void encodeMessageIntegrityAttribute() throws SocketException {
        StunStack stunStack =  new StunStack();
        String username = "b355d640-c094-11e8-95e8-73f79aed83657tvdj1co7q3fs0:xLE6";
        // Both key lookups return the same bytes whatever arguments they get, so the encoded value
        // does not depend on whether a local or a remote key is requested.
        CredentialsAuthority credentialsAuthority = new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String s) {
                return HexUtils.hexStringToByteArray("336f6b6867686367643737706e313263756d6b63657363346a33");
            }

            @Override
            public byte[] getRemoteKey(String s, String s1) {
                return HexUtils.hexStringToByteArray("336f6b6867686367643737706e313263756d6b63657363346a33");
            }

            @Override
            public boolean checkLocalUserName(String s) {
                return false;
            }
        };
        // Registered before any encode call so that the stack's credentials manager has an
        // authority to consult.
        stunStack.getCredentialsManager().registerAuthority(credentialsAuthority);
        MockMediaClient mockMediaClient = new MockMediaClient("id");
        IceAgent iceAgent = new IceAgent("", mockMediaClient);
        IceMediaStream iceMediaStream = new IceMediaStream(iceAgent, "video");
        Component component = new Component(1, iceMediaStream, KeepAliveStrategy.ALL_SUCCEEDED, 30001, mockMediaClient, Transport.UDP);
        MessageIntegrityAttribute macAttribute;

        // The attribute carries the username above and the parent stream name; encode then works
        // on the 108-byte range starting at offset 0 of the fixed message.
        macAttribute = AttributeFactory.createMessageIntegrityAttribute(username);
        macAttribute.setMedia(component.getParentStream().getName());
        byte[] encode = macAttribute.encode(stunStack, HexUtils.hexStringToByteArray("010100702112a442794c49346f79356c622f6b4f002000080001dcd6e1baa6280006003762333535643634302d633039342d313165382d393565382d373366373961656438333635377476646a31636f3771336673303a784c45360080220009696365346a2e6f72670000000000000000000000000000000000000000000000000000000000000000000000"), 0, 108);
        assert encode != null;
    }

    @Test
    public void encodeResponse() throws SocketException, StunException {
        StunStack stunStack =  new StunStack();
        String username = "577072d0-bc21-11e8-a9a3-7b82ce03f62d8835c1cnp7dmvg:r5h7";
        CredentialsAuthority credentialsAuthority = new CredentialsAuthority() {
            @Override
            public byte[] getLocalKey(String s) {
                return "localKey".getBytes();
            }

            @Override
            public byte[] getRemoteKey(String s, String s1) {
                return "remoteKey".getBytes();
            }

            @Override
            public boolean checkLocalUserName(String s) {
                return false;
            }
        };
        stunStack.getCredentialsManager().registerAuthority(credentialsAuthority);
        MockMediaClient mockMediaClient = new MockMediaClient("id");
        IceAgent iceAgent = new IceAgent("", mockMediaClient);
        IceMediaStream iceMediaStream = new IceMediaStream(iceAgent, "video");
        Component component = new Component(1, iceMediaStream, KeepAliveStrategy.ALL_SUCCEEDED, 30001, mockMediaClient, Transport.UDP);

        Request request = MessageFactory.createBindingRequest();
        // A fixed 12-byte (96-bit) transaction ID keeps the request the same from run to run.
        request.setTransactionID(HexUtils.hexStringToByteArray("4C74464E52474C554865454E"));
        // createBindingResponseMessage reads the USERNAME attribute back out of the request and
        // casts it, so the request must carry one.
        request.putAttribute(AttributeFactory.createUsernameAttribute(username));
        TransportAddress mappedAddress = new TransportAddress("127.0.0.1", 30002, Transport.UDP);
        // The response reuses the request's transaction ID, uses mappedAddress as the reflexive
        // address and gets username, fingerprint and message-integrity attributes.
        Response response = StunUtil.createBindingResponseMessage(request, mappedAddress, component);
        System.out.println("Request - " + request + "\n\n" + "Response - " + response);
        // Encoding goes through stunStack, whose registered authority supplies the fixed key
        // bytes.
        byte[] encode = response.encode(stunStack);
        assert encode != null;
    }

}
