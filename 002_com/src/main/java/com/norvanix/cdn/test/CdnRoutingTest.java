/*
 * Tests node selection for new connections and the load-driven node state, using global CDN
 * settings that are set once for the class. testNextRoute feeds node states into a
 * TranscodersForNewConnections built with a 50 ms timeout. Its assertions fix which node getNext
 * returns before and after that timeout, and after nodes stop allowing new streams.
 * testLoadAverageThreshold starts CPU-spinning threads and expects the CdnService state to switch
 * from NEW_STREAMS_ALLOWED to GROUP_CONNECTIONS_ALLOWED.
 */
package com.norvanix.cdn.test;

import com.norvanix.cdn.node.CDNNodeState;
import com.norvanix.cdn.routing.TranscodersForNewConnections;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.testng.Assert;

public class CdnRoutingTest {
    @Rule
    public final ExpectedException expectedException = ExpectedException.none();

    @BeforeClass
    public static void setUpClass() {
        // Settings are global and are set here, before the service singleton is first obtained
        // below.
        Settings.CDN_ENABLED.setValue(true);
        Settings.CDN_IP.setValue("127.0.0.1");
        // A low threshold of 0.1 is what testLoadAverageThreshold relies on to see the state
        // change once its busy threads raise the load.
        Settings.CDN_NODE_LOAD_AVERAGE_THRESHOLD.setValue(0.1d);
        CdnService.getInstance(); // прединициализируем CdnService
    }

    @Test
    public void testNextRoute() throws Exception {
        final long transcoderNewConnectionsNotAllowedTimeoutMS = 50;
        // Both nodes are announced as allowing new streams before any getNext call. Until the 50
        // ms timeout passes, the assertions expect stream1 to map to transcoder1 and stream2 to
        // transcoder2.
        final TranscodersForNewConnections transcodersForNewConnections = new TranscodersForNewConnections(transcoderNewConnectionsNotAllowedTimeoutMS);

        final String tr1nodeId = "transcoder1";
        final String tr2nodeId = "transcoder2";
        final String stream1name = "stream1";
        final String stream2name = "stream2";

        // до переключения стейта возвращаем tr1nodeId
        transcodersForNewConnections.onTranscoderState(tr1nodeId, CDNNodeState.NEW_STREAMS_ALLOWED);
        transcodersForNewConnections.onTranscoderState(tr2nodeId, CDNNodeState.NEW_STREAMS_ALLOWED);
        Assert.assertEquals(transcodersForNewConnections.getNext(stream1name), tr1nodeId);
        // разные имена потока - не важно
        Assert.assertEquals(transcodersForNewConnections.getNext(stream2name), tr2nodeId);

        Assert.assertEquals(transcodersForNewConnections.getNext(stream2name), tr2nodeId);
        Assert.assertEquals(transcodersForNewConnections.getNext(stream1name), tr1nodeId);

        // Sleeps 52 ms, past the constructor's timeout, so the next calls fall after it. The
        // assertions then expect the pairing to swap.
        Thread.sleep(transcoderNewConnectionsNotAllowedTimeoutMS + 2);
        // все еще tr1nodeId и tr2nodeId, но cnt автоинкрементится
        Assert.assertEquals(transcodersForNewConnections.getNext(stream2name), tr1nodeId);
        Assert.assertEquals(transcodersForNewConnections.getNext(stream1name), tr2nodeId);

        // отключаем tr1nodeId - все подключения теперь на tr2nodeId, пока не майнулось ноды не ротируются
        transcodersForNewConnections.onTranscoderState(tr1nodeId, CDNNodeState.GROUP_CONNECTIONS_ALLOWED);
        Assert.assertEquals(transcodersForNewConnections.getNext(stream2name), tr2nodeId);

        transcodersForNewConnections.onTranscoderState(tr2nodeId, CDNNodeState.GROUP_CONNECTIONS_ALLOWED);
        // expect() must come before the call, so the test passes only if getNext throws once no
        // node allows new streams.
        expectedException.expect(Exception.class);
        transcodersForNewConnections.getNext(stream1name); // оба стейта отключены - исключение

    }

    public void testLoadAverageThreshold() throws InterruptedException {
        Assert.assertEquals(CdnService.getInstance().getState(), CDNNodeState.NEW_STREAMS_ALLOWED);

        final long busyTime = 1000;
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Leaves one processor free. For example, 8 available processors give 7 threads, each
        // spinning for 1000 ms.
        final int usedCpuCnt = os.getAvailableProcessors() - 1;
        for (int i = 0; i < usedCpuCnt; i++) {
            spawnBusyThread(busyTime);
        }
        // Checks at 500 ms, half the busy time, so the spinning threads are still running when the
        // state is read.
        Thread.sleep(busyTime/2); // wait for our load to rich the threshold
        Assert.assertEquals(CdnService.getInstance().getState(), CDNNodeState.GROUP_CONNECTIONS_ALLOWED);
    }

    private void spawnBusyThread(final long busyTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long stime = System.currentTimeMillis();
                // The empty loop keeps one core busy until busyTime milliseconds have passed since
                // the thread started.
                while (System.currentTimeMillis() - stime < busyTime) {
                }
            }
        }).start();
    }
}
