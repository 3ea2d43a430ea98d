/*
 * Encodes frames in a separate transcoder process reached over a ZeroMQ REQ socket, using protobuf
 * QueueMessage requests and replies. Each instance takes an id from pointerSequence and uses it as
 * the message id, the socket identity and the suffix of the shared memory file that carries raw
 * frames out and encoded packets back. The constructor maps that memory, connects and sends an
 * open request. encode picks the picture type as the native encoder does and calls encodeFrame,
 * which copies the frame in, sends a request and reads the reply's chunks out of the same buffer.
 * Every request waits for its reply on the one socket, and close sends a close request before
 * releasing the socket, context and file.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.media.utils.ClockUtils;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMsg;

public class FFEncoderQueue extends AbstractFFEncoder {

    private static Logger statLog = LoggerFactory.getLogger("STATDR");
    private final boolean enableStatLog;

    /**
     * Created in connectSocket; closing it in releaseResources or close also ends its socket.
     */
    private ZContext zContext;
    private ZMQ.Socket socket;
    /**
     * Mapped by openEncoder for this instance's id. encodeFrame writes the raw frame from offset 0
     * and reads the encoded chunks from offset 0 of the same buffer.
     */
    private MappedByteBuffer sharedBuffer = null;

    /**
     * Starts at 1000 and advances by 2 per instance, so ids run 1000, 1002, 1004. The value is an
     * id, not a native handle.
     */
    public static final AtomicInteger pointerSequence = new AtomicInteger(1000);

    /**
     * Set from the flags of the open reply. getName uses it to pick a backend name, and any
     * out-of-range value is shown as the first one.
     */
    protected int framework = 0;

    @Override
    public String getName() {
        return "QENC:" + config.getCodec() + "/" + DecoderBackend.values()[framework >= DecoderBackend.values().length ? 0 : framework].name();
    }

    @SuppressWarnings("unused")
    private FFEncoderQueue() {
        enableStatLog = Settings.ENCODER_STAT_LOG.getValue();
    }

    FFEncoderQueue(EncoderConfig config) {
        // The id is taken first because openEncoder derives the shared memory file and socket
        // identity from it.
        pointer = pointerSequence.getAndAdd(2);
        enableStatLog = Settings.ENCODER_STAT_LOG.getValue();

        try {
            this.config = config;

            openEncoder(config);
            opened = true;
            enforceGOP = config.getGopSize() > 0;

            if (config.getGopSize() != 0) {
                enforceGOP = true;
            }
        } catch (Throwable e) {
            // On any open failure the context is closed and the shared memory file deleted. opened
            // is not set, so encode returns null.
            log.error(e.getMessage(), e);
            releaseResources();
        }
    }

    @Override
    public synchronized TranscoderResult encode(DecoderResult result) {
        gotNewPacket = true;

        // Unlike the native encoder, a closed or failed encoder yields null rather than a
        // TranscoderException.
        if (!opened) {
            return null;
        }

        long start = System.currentTimeMillis();
        int picType = result.getPic_type();

        // Same rule as the native encoder: with a GOP of 10, frames 0, 10 and 20 get type 1 and
        // the rest get type 2. A pending I-frame request then forces type 1 once.
        if (enforceGOP) {
            if (frameCount % config.getGopSize() == 0) {
                picType = 1;
            } else {
                picType = 2;
            }
        }

        if (requestIFrame) {
            picType = 1;
            requestIFrame = false;
        }

        long ticks = ClockUtils.msToTicks(result.syncTime, 90000L);
        // frameCount advances even when encodeFrame returns null, so the GOP cadence counts
        // submitted frames, not produced packets.
        frameCount++;

        TranscoderResult ret = encodeFrame(pointer, result.getData(), ticks, result.getWidth(), result.getHeight(), picType);
        // Only a produced packet updates the byte count. The sync time taken from the reply is
        // replaced here by one derived from the 90 kHz timestamp.
        if (ret != null) {
            ret.syncTime = ClockUtils.toMillis(ret.timestamp, 90000L);
            processedDataSize(ret.data);
        }

        // Timing is recorded for every open call, including ones that produced nothing.
        averageProcessingTime.add(System.currentTimeMillis() - start);

        if (enableStatLog) {
            statLog.info(getName()+";"+pointer+";"+start+";"+(System.currentTimeMillis()-start));
        }

        return ret;
    }

    @Override
    public synchronized void setVideoResolutions(int width, int height) {
        // No request is sent once closed, so a timed-out or closed encoder ignores resolution
        // changes.
        if (opened) {
            setResolution2(pointer, width, height);
        }
    }

    @Override
    public void terminate() {
        log.debug("Close video encoder id " + pointer);
        // Delegates to close, which sends the close request and frees the socket and shared
        // memory. Unlike the native encoder, nothing is unregistered from NativeResourceMonitor.
        this.close();
    }

    private void connectSocket(){
        // One I/O thread. The REQ socket enforces a strict send-then-receive order, and every
        // request method here follows it.
        zContext = new ZContext(1);
        socket = zContext.createSocket(ZMQ.REQ);
        socket.connect(Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue());
        // The identity is the id as an unsigned decimal string, so 1000 becomes "1000", which
        // matches the id field sent in each message.
        socket.setIdentity(Integer.toUnsignedString((int)pointer).getBytes(ZMQ.CHARSET));
        // These timeouts make send return false and recv return null instead of blocking.
        // openEncoder and encodeFrame treat either outcome as failure.
        socket.setSendTimeOut(Settings.QUEUE_TRANSCODER_TRANSMIT_TIMEOUT.getValue());
        socket.setReceiveTimeOut(Settings.QUEUE_TRANSCODER_RECEIVE_TIMEOUT.getValue());
    }

    private void releaseResources() {
        // zContext is still null if mapping the shared memory failed before connectSocket ran, and
        // then only the file is removed.
        if (zContext != null) {
            zContext.close();
        }
        // The file path is the configured prefix followed by the unsigned id, for example the
        // prefix plus 1000.
        new File(Settings.QUEUE_TRANSCODER_SHM_PATH.getValue() + Long.toUnsignedString(this.pointer)).delete();
    }

    /**
     * Returns 0 when the transcoder opened the encoder; a failed, missing or unreadable reply
     * throws, so the constructor leaves opened false.
     */
    private long openEncoder(EncoderConfig config) {
        // The buffer is mapped before the socket connects and before the open request names this
        // id.
        sharedBuffer = SharedMemory.openSharedMemory(log, pointer);
        connectSocket();

        // The frame rate goes out as denominator and numerator, and config.getPriority() is sent
        // in the framework field.
        QueueProtocol.QueueMessage request = QueueProtocol.QueueMessage.newBuilder().setId(Long.toString(pointer))
            .setEncode(QueueProtocol.EncoderMessage.newBuilder().setOpen(QueueProtocol.EncoderOpen.newBuilder()
                .setBitRate(config.getBitrateThreshold())
                .setCodec(config.getCodec())
                .setCrf(config.getCrf())
                .setDebug(config.isDebug())
                .setDenominator(config.getRational().getDenominator())
                .setNominator(config.getRational().getNumerator())
                .setHeight(config.getHeight())
                .setWidth(config.getWidth())
                .setGopSize(config.getGopSize())
                .setLevel(config.getLevel())
                .setMpi(config.getMpi())
                .setProfile(config.getProfile())
                .setQMax(config.getQmax())
                .setQMin(config.getQmin())
                .setResample(config.isResample())
                .setResampleFmtOnly(config.resampleFmtOnly)
                .setSliceSize(config.getSliceSize())
                .setSliceCount(config.getSliceCount())
                .setThreshold(config.secondThreadThreshold)
                .setTrellis(config.getTrellis())
                .setFramework(config.getPriority())
        )).build();

        ZMsg msg = new ZMsg();
        msg.add(request.toByteArray());

        // A false send means the send timeout elapsed. The exception propagates to the
        // constructor, which cleans up.
        if (!msg.send(socket)) {
            throw new IllegalStateException("Can not send zmq message: timeout()");
        }

        // A null receive means the receive timeout elapsed with no reply.
        ZMsg zMsg = ZMsg.recvMsg(socket);
        if (zMsg == null) {
            throw new IllegalStateException("Can not receive zmq message: timeout()");
        }

        // Only the first frame of the reply is parsed, and the message is destroyed once its bytes
        // are taken.
        byte[] msgByteArray = zMsg.getFirst().getData();
        zMsg.destroy();

        QueueProtocol.QueueMessage responce;
        try {
            responce = QueueProtocol.QueueMessage.parseFrom(msgByteArray);
            if (responce.hasEncode()) {
                if (!responce.getEncode().getReply().getSuccess()) {
                    log.error("Can not open()", responce.getEncode().getReply().getMessage());
                    throw new IllegalStateException("Can not open()");
                } else {
                    // The reply flags become the framework index used by getName. The return value
                    // on success is always 0.
                    this.framework = responce.getEncode().getReply().getFlags();
                    return 0L;
                }
            } else {
                log.error("Invalid message received from encoder: ", responce.toString());
                throw new IllegalStateException("Invalid message received from encoder");
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
            throw new IllegalStateException("Can not parse message from protobuf", e);
        }
    }

    @Override
    public synchronized void close() {
        // Only the first close does work. encodeFrame clears opened after a timeout that already
        // released resources, so this guard also prevents a second release.
        if (!opened) return;
        opened = false;

        QueueProtocol.QueueMessage request = QueueProtocol.QueueMessage.newBuilder().setId(Long.toString(pointer))
            .setEncode(QueueProtocol.EncoderMessage.newBuilder().setClose(QueueProtocol.EncoderClose.newBuilder()
                .setClose(true)
            )).build();

        // A null reply caused by the receive timeout is routed to the parse-error log below.
        socket.send(request.toByteArray());

        byte[] responseEvent = socket.recv();
        QueueProtocol.QueueMessage responce;

        try {
            if (responseEvent == null) {
                throw new InvalidProtocolBufferException("Can not receive zmq message: timeout()");
            }
            responce = QueueProtocol.QueueMessage.parseFrom(responseEvent);
            if (responce.getEncode().hasReply()) {
                if (!responce.getEncode().getReply().getSuccess()) {
                    log.error("Can not close()", responce.getEncode().getReply().getMessage());
                }
            } else {
                log.error("Invalid message received from encoder: ", responce.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }

        // The socket, context and shared memory file are released whatever the reply was.
        zContext.destroySocket(socket);
        zContext.close();
        new File(Settings.QUEUE_TRANSCODER_SHM_PATH.getValue() + Long.toUnsignedString(this.pointer)).delete();
    }

    /**
     * Does nothing; FFEncoder.destroy calls it before the native destroy.
     */
    @SuppressWarnings("unused")
    protected static void destroy() {
    }

    /**
     * Sends a resolution change for the given id and waits for the reply. A failure reply is only
     * logged, and the encoder stays open.
     */
    private void setResolution2(long pointer, int width, int height) {

        QueueProtocol.QueueMessage request = QueueProtocol.QueueMessage.newBuilder().setId(Long.toString(pointer))
                .setEncode(QueueProtocol.EncoderMessage.newBuilder().setResolution(QueueProtocol.EncoderResolution.newBuilder()
                        .setHeight(height)
                        .setWidth(width)
                )).build();

        socket.send(request.toByteArray());

        byte[] responseEvent = socket.recv();
        QueueProtocol.QueueMessage responce;
        try {
            responce = QueueProtocol.QueueMessage.parseFrom(responseEvent);

            if (responce.getEncode().hasReply()) {
                if (!responce.getEncode().getReply().getSuccess()) {
                    log.error("Can not setResolution()", responce.getEncode().getReply().getMessage());
                }
            } else {
                log.error("Invalid message received from encoder: ", responce.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }
    }

    /**
     * In the reply, totalSize bytes have been written from offset 0 of the shared buffer, split
     * into the listed chunk sizes in order.
     */
    private TranscoderResult encodeFrame(long pointer, java.nio.ByteBuffer data, long timecode, int width, int height, int picType) {
        TranscoderResult transcoderResult;

        // Size is the input buffer's capacity. That is exactly the amount copied, because data is
        // cleared before the put.
        QueueProtocol.QueueMessage request = QueueProtocol.QueueMessage.newBuilder().setId(Long.toString(pointer))
                .setEncode(QueueProtocol.EncoderMessage.newBuilder().setRequest(QueueProtocol.EncodeRequest.newBuilder()
                        .setHeight(height)
                        .setWidth(width)
                        .setOffset(0)
                        .setSize(data.capacity())
                        .setTimeCode(timecode)
                        .setPicType(picType)
                )).build();

        // The frame goes through shared memory, the request only describes it
        sharedBuffer.clear();
        // clear sets position to 0 and limit to capacity, so the whole frame buffer is copied from
        // its start wherever the caller left its position. The shared buffer must hold at least
        // that much, or put throws BufferOverflowException.
        data.clear();
        sharedBuffer.put(data);

        socket.send(request.toByteArray());

        byte[] responseEvent = socket.recv();
        // After a receive timeout the REQ socket cannot send again, so the encoder is marked
        // closed and its socket, context and file are released. Later encode calls return null,
        // and close does nothing.
        if (responseEvent == null) {
            log.error("Can not receive zmq message: timeout()");
            opened = false;
            releaseResources();
            return null;
        }

        QueueProtocol.QueueMessage response;
        try {
            response = QueueProtocol.QueueMessage.parseFrom(responseEvent);
            if (response.getEncode().hasReply()) {
                // A failure reply closes the encoder through close, which sends a close request on
                // the same socket. The lock is reentrant, so calling close from within encode is
                // allowed.
                if (!response.getEncode().getReply().getSuccess()) {
                    log.error("Can not encode()", response.getEncode().getReply().getMessage());
                    this.close();
                    return null;
                } else {
                    // A total size of zero or less returns null without an error and keeps the
                    // encoder open.
                    if(response.getEncode().getReply().getTotalSize() <= 0){
                        return null;
                    }

                    transcoderResult = new TranscoderResult();
                    transcoderResult.timestamp = response.getEncode().getReply().getTimestamp();
                    transcoderResult.syncTime = response.getEncode().getReply().getSynctime();
                    transcoderResult.flags = response.getEncode().getReply().getFlags();

                    List<Integer> chunkSizes = response.getEncode().getReply().getSizesList();
                    // One array per chunk, filled in order from the start of the shared buffer.
                    transcoderResult.data = new byte[chunkSizes.size()][0];

                    // The limit is set to the total size and the position to 0, so reads cover
                    // only the reply. Sizes 10 and 200 with a total of 210 give bytes 0-9 and
                    // 10-209. Sizes that add up to more than the total throw
                    // BufferUnderflowException.
                    sharedBuffer.limit(response.getEncode().getReply().getTotalSize());
                    sharedBuffer.rewind();
                    int idx = 0;

                    for(int chunkSize : chunkSizes){
                        byte[] chunk = new byte[chunkSize];
                        sharedBuffer.get(chunk);
                        transcoderResult.data[idx++] = chunk;
                    }

                    return transcoderResult;
                }
            } else {
                // A reply without an encode reply is logged and null is returned, with the encoder
                // left open.
                log.error("Invalid message received from encoder: ", response.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }

        return null;
    }
}
