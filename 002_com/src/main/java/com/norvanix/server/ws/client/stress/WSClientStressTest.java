/*
 * Drives the WSClients singleton from four threads at once: one adds clients backed by a
 * ChannelStub, one removes random clients by channel, one lists the registry, and one delivers
 * pongs to random clients. Each thread pauses 0 to 4 ms between steps. All four share the one
 * registry and the one static Random. Nothing is asserted; the test method returns only when
 * removeClients ends, and every loop leaves only on interrupt.
 */
package com.norvanix.server.ws.client.stress;

import com.norvanix.server.client.handler.DelegateHandler;
import com.norvanix.server.rtmp.channel.BaseChannel;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;

import java.util.Random;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.DefaultChannelFuture;
import org.testng.annotations.Test;

public class WSClientStressTest {

    private static final Random random = new Random();

    @Test
    public void runConcurrencyTest() throws InterruptedException {
        Thread removeClients = new Thread(() -> {
            while (true) {
                // Takes a snapshot array so the random index stays within bounds even if another
                // thread changes the live collection after the copy; the chosen client may already
                // have been removed by then.
                WSClient[] clients = WSClients.getInstance().getClients().toArray(new WSClient[]{});
                if (clients.length > 0) {
                    WSClients.getInstance().removeClient(clients[random.nextInt(clients.length)].getChannel());
                }
                try {
                    // nextInt(5) gives a pause of 0 to 4 ms; an interrupt during the sleep is the
                    // only way out of the loop.
                    Thread.sleep(random.nextInt(5));
                } catch (InterruptedException e) {
                    System.out.println("Interrupted");
                    break;
                }
            }
        });
        Thread addClients = new Thread(() -> {
            while (true) {
                // Each new client wraps a fresh ChannelStub and DelegateHandler, with null for the
                // third constructor argument.
                WSClient wsClient = new WSClient(new ChannelStub(), new DelegateHandler(), null);
                WSClients.getInstance().addClient(wsClient);
                try {
                    Thread.sleep(random.nextInt(5));
                } catch (InterruptedException e) {
                    System.out.println("Interrupted");
                    break;
                }
            }
        });
        Thread listClients = new Thread(() -> {
            while (true) {
                // The result is discarded; the call only reads the registry while the other
                // threads write to it.
                WSClients.getInstance().getClients();
                try {
                    Thread.sleep(random.nextInt(5));
                } catch (InterruptedException e) {
                    System.out.println("Interrupted");
                    break;
                }
            }
        });
        Thread pongClients = new Thread(() -> {
            while (true) {
                WSClient[] clients = WSClients.getInstance().getClients().toArray(new WSClient[]{});
                if (clients.length > 0) {
                    // Pongs go to a client picked from a snapshot, so the target may be removed
                    // concurrently, just as in the remove loop.
                    WSClients.getInstance().handlePong(clients[random.nextInt(clients.length)].getChannel());
                }
                try {
                    Thread.sleep(random.nextInt(5));
                } catch (InterruptedException e) {
                    System.out.println("Interrupted");
                    break;
                }
            }
        });
        removeClients.start();
        addClients.start();
        listClients.start();
        pongClients.start();
        // Waits only for removeClients, which loops until interrupted; the other three threads
        // keep running.
        removeClients.join();
    }

    /**
     * A channel that needs no network: isOpen returns a random value on every call, so registry
     * code sees both open and closed channels, and write sends nothing and returns a new
     * cancellable future for this channel.
     */
    public class ChannelStub extends BaseChannel {

        @Override
        public boolean isOpen() {
            return random.nextBoolean();
        }

        @Override
        public ChannelFuture write(Object message) {
            return new DefaultChannelFuture(this, true);
        }
    }
}
