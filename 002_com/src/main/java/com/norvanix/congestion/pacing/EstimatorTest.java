/*
 * Checks that BitrateController keeps the lowest boundary among listeners that are still active
 * and falls back to the next one as listeners stop.
 */
package com.norvanix.congestion.pacing;

import com.norvanix.congestion.estimator.impl.BitrateController;
import com.norvanix.rtcp.CongestionListener;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class EstimatorTest {

    @Test
    public void testEstimator() throws InterruptedException {
        CongestionListener r1=new NullCongestionListener();
        CongestionListener r2=new NullCongestionListener();
        CongestionListener r3=new NullCongestionListener();


        BitrateController estimator=new BitrateController(LoggerFactory.getLogger("CongestionControl"));
        int timeCount=0;
        boolean updated=false;
        // These assert statements run only when the JVM has assertions enabled.
        updated=estimator.updateBoundary(50000, r1);
        assert !updated;
        // The test expects true when a value lowers the boundary, and false for 120000, which is
        // above 110000.
        updated=estimator.updateBoundary(110000, r1);
        assert updated;
         assert estimator.computeBoundary()==110000;
        updated=estimator.updateBoundary(120000, r2);
        assert !updated;
        assert estimator.computeBoundary()==110000;
        updated=estimator.updateBoundary(105000, r3);
        assert updated;
        assert estimator.computeBoundary()==105000;
        // r1 and r3 report inactive after stop, which leaves r2's 120000. With all three stopped,
        // the boundary is -1.
        r1.stop();
        r3.stop();
        assert estimator.computeBoundary()==120000;
        r2.stop();
        assert estimator.computeBoundary()==-1;
    }
}
