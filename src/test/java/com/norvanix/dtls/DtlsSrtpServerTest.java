package com.norvanix.dtls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.UseSRTPData;
import org.junit.Test;

/**
 * DTLS-SRTP key agreement between the client and the server side over loopback UDP, as a media
 * session runs it.
 */
public class DtlsSrtpServerTest {

    private static final int MTU = 1500;
    private static final int[] PROFILES = {SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80};

    private static AlertListener listener(String fingerprint, AtomicReference<String> wrong) {
        return new AlertListener() {
            @Override
            public void onAlert(short alertLevel, short alertDescription, String message, Throwable cause) {
            }

            @Override
            public void onWrongFingerprint(String expected, String actual) {
                wrong.set(actual);
            }

            @Override
            public String getFingerprint() {
                return fingerprint;
            }
        };
    }

    /**
     * Runs both sides; the server announces {@code serverSeen} as the client's fingerprint.
     */
    private static byte[][] handshake(String serverSeen, AtomicReference<String> wrong) throws Exception {
        SecureRandom random = new SecureRandom();
        String local = "sha-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
        try (DatagramSocket clientSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket serverSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetSocketAddress clientAddress = (InetSocketAddress) clientSocket.getLocalSocketAddress();
            InetSocketAddress serverAddress = (InetSocketAddress) serverSocket.getLocalSocketAddress();
            DtlsSrtpServer server = new DtlsSrtpServer(new UseSRTPData(PROFILES, null), listener(serverSeen, wrong), random);
            CompletableFuture<byte[]> serverKeys = CompletableFuture.supplyAsync(() -> {
                try {
                    new DTLSServerProtocol().accept(server, new DtlsDatagramTransport(serverSocket, clientAddress, MTU, true));
                    return server.getKeyingMaterial();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            byte[] mki = new byte[0];
            DtlsClient client = new DtlsClient(new UseSRTPData(PROFILES, mki), listener(local, wrong), random, false);
            new DTLSClientProtocol().connect(client, new DtlsDatagramTransport(clientSocket, serverAddress, MTU, true));
            return new byte[][] {client.getKeyingMaterial(), serverKeys.get(10, TimeUnit.SECONDS)};
        }
    }

    @Test
    public void bothSidesExportTheSameSrtpKeys() throws Exception {
        String local = "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
        byte[][] keys = handshake(local, new AtomicReference<>());
        assertNotNull(keys[0]);
        assertEquals(DtlsClient.KEYING_MATERIAL_LENGTH, keys[1].length);
        assertArrayEquals(keys[0], keys[1]);
    }

    @Test
    public void certificateNotMatchingTheFingerprintIsRefused() throws Exception {
        AtomicReference<String> wrong = new AtomicReference<>();
        try {
            handshake("SHA-256 00:11", wrong);
        } catch (Exception expected) {
            // the server ends the handshake with bad_certificate
        }
        assertEquals(CertificateHelper.computeFingerprint("SHA-256", null), wrong.get());
    }
}
