/*
 * Composes a mixer frame with native drawing spread over a fixed worker pool. Layouts are split
 * into runs of equal priority, drawn one run after another. A run with at least as many layouts as
 * threads is cut into one slice per thread, and the calling thread waits on a barrier until every
 * worker has finished before the next run starts. The watermark is drawn last, over all layouts.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link MixerCanvas} implementation that writes layouts natively using several threads.
 *
 */
public class MultiThreadedCanvas extends AbstractCanvas {

	private final static Logger log = LoggerFactory.getLogger(MultiThreadedCanvas.class);
	private final int threadCount;

	private final ExecutorService executor;

	private final CyclicBarrier barrier;

	protected MultiThreadedCanvas(int canvasWidth, int canvasHeight, String label, String mix_template,
	                              MixerConfig config) {
		super(canvasWidth, canvasHeight, label, mix_template, config);
		this.threadCount = config.getMixerVideoThreads();

		this.executor = ExecutorFactory.createExecutor(threadCount, threadCount, "MultiThreaded-mixer-");
		// The extra party is the thread calling drawLayouts, which waits on the barrier along with
		// all the workers.
		this.barrier = new CyclicBarrier(threadCount+1);
	}

	@Override
	protected void drawLayouts(IVideoMixerLayout.Layout[] layouts) {
		synchronized (lock) {

			nativeCanvas.clear();
			overlay.applyBackground(outputFrame);
			prepareTextLabels(layouts);
			List<IVideoMixerLayout.Layout[]> layoutsByPriority = splitByPriority(layouts);

			for (IVideoMixerLayout.Layout[] layoutsForWrite : layoutsByPriority) {
				writeGroup(layoutsForWrite);
			}
			streamNameRenderer.watermark(outputFrame);
		}
	}

	/**
	 * Only neighbouring layouts are grouped, so order is kept: priorities 1,1,2,1 give the groups
	 * [1,1], [2] and [1]. An empty array yields an empty list.
	 */
	private List<IVideoMixerLayout.Layout[]> splitByPriority(IVideoMixerLayout.Layout[] layouts) {
		List<IVideoMixerLayout.Layout[]> result = new ArrayList<>();

		if (layouts.length == 0) return result;

		int startPos = 0;
		int currentPriority = layouts[0].getPriority();

		for (int i = 0; i < layouts.length; i++) {
			if (layouts[i].getPriority()!=currentPriority) {
				result.add(Arrays.copyOfRange(layouts, startPos, i));
				startPos = i;
				currentPriority = layouts[i].getPriority();
			}
		}
		result.add(Arrays.copyOfRange(layouts, startPos, layouts.length));
		return result;
	}

	private void writeGroup(IVideoMixerLayout.Layout[] layouts) {
		// With fewer layouts than threads, the group is drawn on the calling thread and the
		// barrier is not awaited.
		if (layouts.length < threadCount) {
			for (IVideoMixerLayout.Layout layout : layouts) {
				if (log.isDebugEnabled()) {
					log.debug("Write layout " + layout);
				}
				drawLayout(layout);
			}
		} else {
			// Slices are step wide and the last one takes the remainder: 10 layouts on 4 threads
			// give step 2 and ranges 0-2, 2-4, 4-6 and 6-10.
			int step = (int) Math.floor(layouts.length / (double) threadCount);

			for (int i = 0; i < threadCount; i++) {
				if (i == threadCount - 1) {
					this.executor.submit(new CanvasWorker(layouts, i * step, layouts.length));
				} else {
					this.executor.submit(new CanvasWorker(layouts, i * step, i * step + step));
				}
			}

			try {
				this.barrier.await();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			} catch (BrokenBarrierException e) {
				log.error("Broken barrier", e);
			}
		}

		// Resetting readies the barrier for the next group, and after a broken barrier it is what
		// lets later groups wait again.
		this.barrier.reset();
	}

	@Override
	public void dispose() {
		super.dispose();
		executor.shutdownNow();
	}

	class CanvasWorker implements Runnable {

		private final IVideoMixerLayout.Layout[] layouts;
		private final int fromIndex;
		private final int toIndex;

		public CanvasWorker(IVideoMixerLayout.Layout[] layouts, int fromIndex, int toIndex) {
			this.layouts = layouts;
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
		}

		/**
		 * Writes the assigned range of layouts and then waits on the barrier.
		 */
		@Override
		public void run() {
			// Draw errors are caught so the worker still reaches the barrier; the caller's await
			// has no timeout and would otherwise never return.
			try {
				writeRange();
			} catch (Throwable e) {
				log.error("Failed to process mixer canvas write",e);
			}

			try {
				barrier.await();
			} catch (InterruptedException e) {
				log.error("Interrupted", e);
			} catch (BrokenBarrierException e) {
				log.error("Broken barrier", e);
			}
		}

		private void writeRange() {
			for (int i = fromIndex; i < toIndex; i++) {
				IVideoMixerLayout.Layout layout = layouts[i];
				if (log.isDebugEnabled()) {
					log.debug("Write layout " + layout);
				}
				drawLayout(layout);
			}
		}
	}

}
