/*
 * Buffers one incoming stream for the mixer, keyed and ordered by sync time, with each accepted
 * frame converted by the subclass's convertToOutput. Incoming times are shifted by a per-stream
 * offset, and adjustOffset moves that offset together with the buffered keys. Frames leave through
 * poll, drop or close, and poll releases them only as the owning MixerInput's buffering state
 * allows. All buffer access synchronizes on a lock handed in by the owner.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixFrame;
import com.norvanix.media.mixer.stream.MixStream;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Буфер входящего потока микшера.
 * <p>
 * Вызов add() преобразует Input в Output.
 */
public abstract class AbstractMixStream<Input extends MixFrame, Output extends MixFrame> implements MixStream<Input, Output> {

    /**
     * <li><b>key</b>: {@link MixFrame#getSyncTime()}
     * <li><b>value</b>: выходной фрейм
     */
    protected final TreeMap<Long, Output> buffer = new TreeMap<>();
    protected final Object lock;
    protected final MixerInput parent;
    protected final MixerClock clock;
    private final String streamId;
    protected boolean running = true;
    /**
     * Set by polls and cleared when poll() finds the buffer empty.
     */
    protected boolean participatedInMix = false;
    /**
     * Clock time of the last accepted add; stays -1 until the first one.
     */
    protected long lastIncomingDataTime = -1;
    protected long offset;

    public AbstractMixStream(MixerClock clock, long offset, String id, MixerInput parent, Object lock) {
        this.clock = clock;
        this.offset = offset;
        this.streamId = id;
        this.parent = parent;
        this.lock = lock;
    }

    /**
     * Сдвигает время всех фреймов в буфере
     *
     * @param offset
     */
    public void adjustOffset(long offset) {
        synchronized (lock) {
            // The copy is needed because every key changes. Subtracting the shift from this.offset
            // keeps later adds on the same scale: with offset 0 and a shift of 7000, a frame at
            // 3000 moves to 10000, and a later one arriving at 3020 lands at 3020 - (-7000) =
            // 10020.
            TreeMap<Long, Output> timecodeOrder = new TreeMap<>(buffer);
            buffer.clear();
            for (Map.Entry<Long, Output> entry : timecodeOrder.entrySet()) {
                entry.getValue().setSyncTime(entry.getKey() + offset);
                buffer.put(entry.getKey() + offset, entry.getValue());
            }
            timecodeOrder.clear();
            this.offset -= offset;
        }
    }

    /**
     * Время с момента последнего поступления данных
     *
     * @return lastActivity в миллисекундах
     */
    @Override
    public long lastActivity() {
        // Before any add, lastIncomingDataTime is -1, so this returns the current clock time plus
        // one.
        return clock.getTime() - lastIncomingDataTime;
    }

    /**
     * Объем накопленных данных в {@link #buffer} в виде количества миллисекунд проигрывания.
     *
     * @return buffered in milliseconds
     */
    @Override
    public long buffered() {
        synchronized (lock) {
            if (buffer.isEmpty()) return 0;
            // A single frame reports 1 rather than 0, so a non-empty buffer never reads as empty;
            // otherwise this is the span of keys, e.g. keys 1000, 1020 and 1040 give 40.
            if (buffer.size() == 1) return 1;
            return buffer.lastKey() - buffer.firstKey();
        }
    }

    public boolean isNextFrameSilent() {
        return true;
    }

    @Override
    public synchronized void close() {
        synchronized (lock) {
            this.running = false;
            this.buffer.clear();
        }
    }

    @Override
    public Output poll() {
        synchronized (lock) {
            if (buffer.isEmpty()) {
                // The empty check comes first, so the subclass is told about exhaustion even while
                // the parent is still buffering.
                bufferExhausted();
                participatedInMix = false;
                return null;
            }
            if (parent.getState().equals(StreamBufferState.BUFFERING)) {
                return null;
            }
            participatedInMix = true;
            return buffer.pollFirstEntry().getValue();
        }
    }

    protected abstract void bufferExhausted();

    /**
     * Забирает все фреймы, которые можно уже играть.
     *
     * @param time - текущее время
     */
    @Override
    public ArrayList<Output> poll(long time) {
        ArrayList<Output> data = new ArrayList<>();
        synchronized (lock) {
            // Releases frames with keys at or below time, in key order, and only in the BUFFERED
            // state; an empty buffer here does not call bufferExhausted.
            if (parent.getState().equals(StreamBufferState.BUFFERED)) {
                participatedInMix = true;
                while (!buffer.isEmpty()) {
                    if (time < buffer.firstKey()) break;
                    data.add(buffer.pollFirstEntry().getValue());
                }
            }
            return data;
        }
    }

    /**
     * @param milliseconds milliseconds
     * @return время фрейма, отстоящего от конца буфера на заданное количество миллисекунд
     */
    public long peekRewindFromEnd(long milliseconds) {
        synchronized (lock) {
            // On an empty buffer with milliseconds > 0, firstKey() throws NoSuchElementException.
            if (buffered() < milliseconds) {
                return buffer.firstKey();
            }
            // Returns the key of the last frame at or before lastKey - milliseconds, or the first
            // key when the buffer spans less: with keys 0 to 1000 in steps of 20, 500 ms gives 500
            // and 2000 ms gives 0.
            Long timecode = buffer.lastKey() - milliseconds;
            if (timecode < buffer.firstKey()) {
                return buffer.firstKey();
            } else {
                return buffer.floorKey(timecode);
            }
        }
    }

    @Override
    public void drop(long time) {
        synchronized (lock) {
            // The bound is inclusive: a frame whose key equals time is removed too.
            while (!buffer.isEmpty() && time >= buffer.firstKey()) {
                buffer.pollFirstEntry();
            }
        }
    }

    /**
     * При совпадении времени с уже имеющимся фреймом время сдвигается на 1
     *
     * @param data
     */
    @Override
    public void add(Input data) {
        synchronized (lock) {
            if (!running) return;
            // A key clash is resolved by stepping forward and writing the final time back into the
            // frame, so key and frame agree: with 1000 and 1001 taken, a frame at 1000 becomes
            // 1002. Frames arriving after close are ignored.
            long time = data.getSyncTime() - offset;
            // grow by one and test again
            while (buffer.containsKey(time)) {
                time++;
            }
            data.setSyncTime(time);
            buffer.put(time, convertToOutput(data));
            this.lastIncomingDataTime = clock.getTime();
        }
    }

    protected abstract Output convertToOutput(Input inputFrame);

    @Override
    public long nextDataTime() {
        synchronized (lock) {
            if (buffer.isEmpty()) {
                return -1L;
            } else {
                return buffer.firstKey();
            }
        }
    }

    public long lastDataTime() {
        synchronized (lock) {
            if (buffer.isEmpty()) {
                return -1L;
            } else {
                return buffer.lastKey();
            }
        }
    }

    @Override
    public String getId() {
        return streamId;
    }

    @Override
    public boolean isParticipatedInMix() {
        synchronized (lock) {
            return participatedInMix;
        }
    }

    @Override
    public String toString() {
        return "InputStream{" +
                "running=" + running +
                ", lastIncomingDataTime=" + lastIncomingDataTime +
                ", id='" + streamId + '\'' +
                '}';
    }
}
