/*
 * Runs DTLS handshakes between BouncyCastle client and server protocol objects over two loopback
 * UDP sockets, each transport pointed at the other socket's address. The handshake test runs
 * client and server on separate threads and requires both to finish with non-null keying material.
 * The two timeout tests run only one side, with nothing answering from the peer socket, and
 * require that side to fail before a deadline. Each thread reports through a CompletableFuture
 * that the test thread blocks on.
 */
package com.norvanix.tests.dtls;

import com.norvanix.dtls.AlertListener;
import com.norvanix.dtls.CertificateHelper;
import com.norvanix.dtls.DtlsClient;
import com.norvanix.dtls.DtlsDatagramTransport;
import com.norvanix.dtls.DtlsSrtpServer;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.tests.net.LocalSocketUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.tls.DTLSClientProtocol;
import org.bouncycastle.tls.DTLSServerProtocol;
import org.bouncycastle.tls.SRTPProtectionProfile;
import org.bouncycastle.tls.UseSRTPData;
import org.junit.Assert;
import org.junit.Test;

public class DtlsHandshakeTest {

    /**
     * Adds the key length and the salt length and divides by 8 to turn bits into bytes; for
     * example, a 128-bit key with a 112-bit salt would give 240 / 8 = 30 bytes.
     */
    private static final int SRTP_KEY_LENGTH = (DtlsClient.srtpCryptoSuite.getEncKeyLength() + DtlsClient.srtpCryptoSuite.getSaltKeyLength())/8;
    private static final boolean verbose = false;
    /**
     * One SecureRandom is shared by every thread, both for key bytes and for the DTLS client and
     * server objects.
     */
    private static final SecureRandom random = new SecureRandom();

    @Test
    public void testDtlsHandshake() throws PortAllocationException, SocketException, ExecutionException, InterruptedException {
        DatagramSocket firstSocket = LocalSocketUtil.createLocalSocket();
        InetSocketAddress firstAddress = (InetSocketAddress)firstSocket.getLocalSocketAddress();
        DatagramSocket secondSocket = LocalSocketUtil.createLocalSocket();
        InetSocketAddress secondAddress = (InetSocketAddress)secondSocket.getLocalSocketAddress();

        CompletableFuture clientDone = new CompletableFuture();
        CompletableFuture serverDone = new CompletableFuture();

        // Client side; it is created here but started only after the server thread.
        Thread thread = new Thread(()-> {
            int[] profiles = new int[] { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 };
            boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();

            DtlsDatagramTransport transport = null;
            try {
                // Wraps the first socket, sends to the second socket's address and passes
                // LocalSocketUtil.MTU (1500).
                transport = new DtlsDatagramTransport(firstSocket, secondAddress, LocalSocketUtil.MTU, useSocketTimeout);
            } catch (IOException e) {
                clientDone.completeExceptionally(e);
                return;
            }

            DTLSClientProtocol protocol = new DTLSClientProtocol();
            byte[] keyBytes = new byte[SRTP_KEY_LENGTH];
            // The client fills the second UseSRTPData argument with SRTP_KEY_LENGTH random bytes,
            // while the server passes null there.
            random.nextBytes(keyBytes);
            DtlsClient client = new DtlsClient(new UseSRTPData(profiles, keyBytes), new AlertListener() {
                @Override
                public void onAlert(short level, short type, String message, Throwable cause) {

                }

                @Override
                public void onWrongFingerprint(String expected, String actual)
                {

                }

                @Override
                public String getFingerprint() {
                    // Returns the fingerprint prefixed with its algorithm name and a space; on
                    // IOException it returns null instead of throwing.
                    try {
                        return "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
                    } catch (IOException e) {
                        return null;
                    }
                }
            },
            random, verbose);


            try {
                // Blocks this thread until the handshake ends; an IOException completes the future
                // exceptionally and returns before the keying-material check.
                protocol.connect(client, transport);
            } catch (IOException e) {
                clientDone.completeExceptionally(e);
                return;
            }

            // A handshake that returns without keying material still counts as a failure.
            if (client.getKeyingMaterial() == null) {
                clientDone.completeExceptionally(new RuntimeException("Client's shared secret is null"));
            } else {
                clientDone.complete(true);
            }
        });


        // Server side, started at once; its transport wraps the second socket and sends to the
        // first socket's address.
        new Thread(()-> {
            int[] profiles = new int[] { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 };
            boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();

            DtlsDatagramTransport transport = null;
            try {
                transport = new DtlsDatagramTransport(secondSocket, firstAddress, LocalSocketUtil.MTU, useSocketTimeout);
            } catch (IOException e) {
                serverDone.completeExceptionally(e);
                return;
            }

            DTLSServerProtocol protocol = new DTLSServerProtocol();
            DtlsSrtpServer server = new DtlsSrtpServer(new UseSRTPData(profiles, null), new AlertListener() {
                @Override
                public void onAlert(short level, short type, String message, Throwable cause) {

                }

                @Override
                public void onWrongFingerprint(String expected, String actual)
                {

                }

                @Override
                public String getFingerprint() {
                    try {
                        return "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
                    } catch (IOException e) {
                        return null;
                    }
                }
            },
            random);

            try {
                protocol.accept(server, transport);
            } catch (IOException e) {
                serverDone.completeExceptionally(e);
            }

            if (server.getKeyingMaterial() == null) {
                serverDone.completeExceptionally(new RuntimeException("Server's shared secret is null"));
            } else {
                serverDone.complete(true);
            }
        }).start();

        thread.start();

        // Both gets wait with no time limit; either one throws ExecutionException if its side
        // failed.
        clientDone.get();
        serverDone.get();

        // Each socket is closed before its port goes back to the pool through releaseSocket.
        firstSocket.close();
        LocalSocketUtil.releaseSocket(firstSocket);
        secondSocket.close();
        LocalSocketUtil.releaseSocket(secondSocket);
    }

    @Test
    public void testClientTimeout() throws PortAllocationException, IOException {
        int tries = 5;
        // Sets the retry count before the client thread starts; the deadline allows 2000 ms per
        // try, so 5 * 2 * 1000 = 10000 ms.
        Settings.DTLS_CLOSE_SOCKET_AFTER_TRIES.setValue(tries);
        int timeout = tries * 2 * 1000;

        DatagramSocket firstSocket = LocalSocketUtil.createLocalSocket();
        // Nothing reads from the second socket, so the client's handshake messages get no reply.
        DatagramSocket secondSocket = LocalSocketUtil.createLocalSocket();
        InetSocketAddress secondAddress = (InetSocketAddress)secondSocket.getLocalSocketAddress();

        CompletableFuture clientDone = new CompletableFuture();

        Thread thread = new Thread(()-> {
            int[] profiles = new int[] { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 };
            boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();

            DtlsDatagramTransport transport = null;
            try {
                transport = new DtlsDatagramTransport(firstSocket, secondAddress, LocalSocketUtil.MTU, useSocketTimeout);
            } catch (IOException e) {
                clientDone.completeExceptionally(e);
                return;
            }

            DTLSClientProtocol protocol = new DTLSClientProtocol();
            byte[] keyBytes = new byte[SRTP_KEY_LENGTH];
            random.nextBytes(keyBytes);
            DtlsClient client = new DtlsClient(new UseSRTPData(profiles, keyBytes), new AlertListener() {
                @Override
                public void onAlert(short level, short type, String message, Throwable cause) {

                }

                @Override
                public void onWrongFingerprint(String expected, String actual)
                {

                }

                @Override
                public String getFingerprint() {
                    try {
                        return "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
                    } catch (IOException e) {
                        return null;
                    }
                }
            },
            random, verbose);


            try {
                protocol.connect(client, transport);
            } catch (IOException e) {
                clientDone.completeExceptionally(e);
                return;
            }

            if (client.getKeyingMaterial() == null) {
                clientDone.completeExceptionally(new RuntimeException("Client's shared secret is null"));
            } else {
                clientDone.complete(true);
            }
        });

        thread.start();

        // Only a failure reported through the future sets the flag, so the test demands that the
        // client give up on its own within 10000 ms.
        boolean timeoutTriggered = false;
        try {
            clientDone.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // no failure reported in time: the flag stays unset
        } catch (Exception e) {
            timeoutTriggered = true;
        }

        Assert.assertTrue(timeoutTriggered);

        firstSocket.close();
        LocalSocketUtil.releaseSocket(firstSocket);
        secondSocket.close();
        LocalSocketUtil.releaseSocket(secondSocket);
    }


    @Test
    public void testServerTimeout() throws PortAllocationException, SocketException {
        int tries = 5;
        Settings.DTLS_CLOSE_SOCKET_AFTER_TRIES.setValue(tries);
        int timeout = tries * 2 * 1000;

        // Mirror of the client test: only the server runs, and nothing sends from the first
        // socket, so accept never receives a ClientHello.
        DatagramSocket firstSocket = LocalSocketUtil.createLocalSocket();
        InetSocketAddress firstAddress = (InetSocketAddress)firstSocket.getLocalSocketAddress();
        DatagramSocket secondSocket = LocalSocketUtil.createLocalSocket();

        CompletableFuture serverDone = new CompletableFuture();

        new Thread(()-> {
            int[] profiles = new int[] { SRTPProtectionProfile.SRTP_AES128_CM_HMAC_SHA1_80 };
            boolean useSocketTimeout = Settings.DTLS_USE_SOCKET_TIMEOUT.getValue();

            DtlsDatagramTransport transport = null;
            try {
                transport = new DtlsDatagramTransport(secondSocket, firstAddress, LocalSocketUtil.MTU, useSocketTimeout);
            } catch (IOException e) {
                serverDone.completeExceptionally(e);
                return;
            }

            DTLSServerProtocol protocol = new DTLSServerProtocol();
            DtlsSrtpServer server = new DtlsSrtpServer(new UseSRTPData(profiles, null), new AlertListener() {
                @Override
                public void onAlert(short level, short type, String message, Throwable cause) {

                }

                @Override
                public void onWrongFingerprint(String expected, String actual)
                {

                }

                @Override
                public String getFingerprint() {
                    try {
                        return "SHA-256 " + CertificateHelper.computeFingerprint("SHA-256", null);
                    } catch (IOException e) {
                        return null;
                    }
                }
            },
            random);

            try {
                protocol.accept(server, transport);
            } catch (Exception e) {
                serverDone.completeExceptionally(e);
            }

            if (server.getKeyingMaterial() == null) {
                serverDone.completeExceptionally(new RuntimeException("Server's shared secret is null"));
            } else {
                serverDone.complete(true);
            }
        }).start();

        boolean timeoutTriggered = false;
        try {
            serverDone.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // no failure reported in time: the flag stays unset
        } catch (Exception e) {
            timeoutTriggered = true;
        }

        // Passes only if serverDone failed within 10000 ms; a timeout from get leaves the flag
        // false.
        Assert.assertTrue(timeoutTriggered);

        firstSocket.close();
        LocalSocketUtil.releaseSocket(firstSocket);
        secondSocket.close();
        LocalSocketUtil.releaseSocket(secondSocket);
    }
}
