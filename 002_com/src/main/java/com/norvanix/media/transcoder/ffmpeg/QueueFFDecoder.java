/*
 * Decodes video frames by handing them to a separate transcoder over ZeroMQ and a memory-mapped
 * file. Each instance takes a pointer id that names its shm file, sets its socket identity and
 * tags every protobuf envelope. Frame bytes are written to the shared buffer, and the reply gives
 * the decoded size to read back from the same buffer. The open exchange in the constructor must
 * succeed before any other call does work. A receive timeout in any request ends the decoder by
 * clearing opened and releasing the socket, context and file.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.setting.Settings;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class QueueFFDecoder extends AbstractFFDecoder {

    /**
     * Each instance takes two ids: the first gets 1000000, the next 1000002, and so on.
     */
    public final static AtomicInteger NEXT_POINTER = new AtomicInteger(1_000_000);
    private ZContext zmqContext;
    private ZMQ.Socket socket;

    /**
     * Mapped by sendOpenRequest; null before that.
     */
    private MappedByteBuffer sharedBuffer = null;

    private QueueFFDecoder() {
    }

    /**
     * The pointer is set before the open request because the shm file name and the socket identity
     * both come from it.
     */
    QueueFFDecoder(DecoderConfig config) {
        super(config);
        try {
            pointer = NEXT_POINTER.getAndAdd(2);
            this.config = config;
            sendOpenRequest(config);
            // Set only when the open reply reports success; on any failure it stays false, so
            // decode and setExtraData throw TranscoderException and the other methods return
            // early.
            opened = true;
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            releaseResources();
        }
    }

    /**
     * Works on partly built state: it skips a null context, destroys the socket before closing its
     * context, and tries to delete the shm file even if it was never created.
     */
    private void releaseResources() {
        if (zmqContext != null) {
            if (socket != null) {
                zmqContext.destroySocket(socket);
            }
            zmqContext.close();
        }
        // remove shm file
        new File(Settings.QUEUE_TRANSCODER_SHM_PATH.getValue() + Long.toUnsignedString(pointer)).delete();
    }

    /**
     * Copies a result into a new direct buffer of the same capacity; rewinding the source first
     * makes the copy start at position 0, and afterwards the source position is left at its limit.
     */
    public static DecoderResult cloneResult(DecoderResult result) {
        DecoderResult ret = new DecoderResult(ByteBuffer.allocateDirect(result.data.capacity()), result.timecode, result.syncTime, result.pic_type, result.width, result.height);
        result.data.rewind();
        ret.data.put(result.data);
        return ret;
    }

    /**
     * With the timeouts from settings, send returns false and recv returns null instead of
     * blocking forever.
     */
    private void initSocket() {
        zmqContext = new ZContext(1);

        socket = zmqContext.createSocket(ZMQ.REQ);
        socket.connect(Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue());
        // The pointer comes from an int counter, so the cast keeps its value; for example 1000000
        // becomes the identity "1000000".
        socket.setIdentity(
                Integer.toUnsignedString((int) pointer).getBytes(ZMQ.CHARSET));
        socket.setReceiveTimeOut(Settings.QUEUE_TRANSCODER_RECEIVE_TIMEOUT.getValue().intValue());
        socket.setSendTimeOut(Settings.QUEUE_TRANSCODER_TRANSMIT_TIMEOUT.getValue().intValue());
    }

    /**
     * The shm file is mapped and the socket connected before the open envelope is sent; a thrown
     * exception reaches the constructor, which logs it and releases resources.
     */
    private synchronized void sendOpenRequest(DecoderConfig config) {
        sharedBuffer = SharedMemory.openSharedMemory(log, pointer);
        initSocket();
        TranscoderProto.Envelope envelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(TranscoderProto.DecodeCommand
                .newBuilder()
                .setOpen(
                    TranscoderProto.OpenRequest.newBuilder()
                        .setCodec(config.getCodec())
                        .setDebug(config.isDebug())
                        .setDenominator(config.getRational().getDenominator())
                        .setNominator(config.getRational().getNumerator())
                        .setHeight(config.getDstHeight())
                        .setWidth(config.getDstWidth())
                        .setFramework(this.config.getPriority()))
            )
            .build();

        // A false result means the send timeout expired before the message was queued.
        boolean sent = socket.send(envelope.toByteArray());
        if (!sent) {
            throw new IllegalStateException("Can not send zmq message: timeout()");
        }

        // A REQ socket must receive a reply before it can send again, so every request here is
        // paired with one recv.
        byte[] replyBytes = socket.recv();

        if (replyBytes == null) {
            throw new IllegalStateException("Can not send zmq message: timeout()");
        }

        try {
            TranscoderProto.Envelope envelopeReply = TranscoderProto.Envelope.parseFrom(replyBytes);

            if (envelopeReply.hasDecode()) {
                if (!envelopeReply.getDecode().getReply().getSuccess()) {
                    log.error("Can not open()", envelopeReply.getDecode().getReply().getMessage());
                    throw new IllegalStateException("Can not open()");
                } else {
                    // The pic type from the open reply is stored as the framework value.
                    this.framework = envelopeReply.getDecode().getReply().getPicType();
                }
            } else {
                log.error("Invalid message received from decoder: ", envelopeReply.toString());
                throw new IllegalStateException("Invalid message received from decoder");
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
            throw new IllegalStateException("Can not parse message from protobuf", e);
        }
    }

    @Override
    public synchronized void setExtraData(byte[] data) throws TranscoderException {
        if (!opened) {
            throw new TranscoderException();
        }

        TranscoderProto.Envelope envelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(TranscoderProto.DecodeCommand
                .newBuilder()
                .setExtra(
                    TranscoderProto.ExtraData
                        .newBuilder()
                        .setData(ByteString.copyFrom(data))
                        .setSize(data.length)
                )
            )
            .build();

        // Here and in the methods below the send result is not checked; a reply that does not come
        // in time ends the decoder, as in decode.
        socket.send(envelope.toByteArray());

        // A null reply means the receive timeout expired.
        byte[] replyBytes = socket.recv();
        if (replyBytes == null) {
            log.error("Can not receive zmq message: timeout()");
            opened = false;
            releaseResources();
            return;
        }

        // A reply that reports failure is only logged, so the caller does not learn that the extra
        // data was rejected.
        try {
            TranscoderProto.Envelope envelopeReply = TranscoderProto.Envelope.parseFrom(replyBytes);

            if (envelopeReply.hasDecode()) {
                if (!envelopeReply.getDecode().getReply().getSuccess()) {
                    log.error("Can not setExtraData()", envelopeReply.getDecode().getReply().getMessage());
                }
            } else {
                log.error("Invalid message received from decoder: ", envelopeReply.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }
    }

    @Override
    public synchronized DecoderResult decode(byte[] inData, long ts, final long syncTime, int width, int height, FrameType frameType) throws TranscoderException {
        // Set before the opened check, so it becomes true even when the call then throws.
        gotNewPacket = true;
        if (!opened) {
            throw new TranscoderException();
        }
        long timingStart = System.currentTimeMillis();
        // the frame is passed through shared memory, only its size goes over zmq
        sharedBuffer.clear();
        // clear resets the position to 0 and the limit to capacity, so the frame always starts at
        // offset 0 as the request states; a frame larger than the mapping throws
        // BufferOverflowException.
        sharedBuffer.put(inData);

        TranscoderProto.Envelope requestEnvelope;
        // The time code is derived from syncTime through ClockUtils with a 90000 rate and is sent
        // along with the raw syncTime.
        long pts = ClockUtils.msToTicks(syncTime, 90000L);
        requestEnvelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(
                TranscoderProto.DecodeCommand
                    .newBuilder()
                    .setRequest(TranscoderProto.DecodeRequest.newBuilder()
                        .setOffset(0)
                        .setSize(inData.length)
                        .setTimeCode(pts)
                        .setSyncTime(syncTime)
                    )
            )
            .build();
        socket.send(requestEnvelope.toByteArray());
        byte[] replyBytes = socket.recv();
        // On timeout it returns null, as it does for a failed decode, so callers tell the two
        // apart only by the decoder being closed afterwards.
        if (replyBytes == null) {
            log.error("Can not receive zmq message: timeout()");
            opened = false;
            releaseResources();
            return null;
        }

        try {
            TranscoderProto.Envelope responseEnvelope = TranscoderProto.Envelope.parseFrom(replyBytes);

            if (responseEnvelope.hasDecode()) {
                DecoderResult result = null;
                if (responseEnvelope.getDecode().getReply().getSuccess()) {
                    // The output buffer is sized exactly to the decoded byte count reported in the
                    // reply.
                    result = new DecoderResult(ByteBuffer.allocateDirect(responseEnvelope.getDecode().getReply().getSize()), responseEnvelope.getDecode().getReply().getTimestamp(), responseEnvelope.getDecode().getReply().getSynctime(), responseEnvelope.getDecode().getReply().getPicType(), responseEnvelope.getDecode().getReply().getWidth(), responseEnvelope.getDecode().getReply().getHeight());
                    // the decoded picture is read back from shared memory
                    sharedBuffer.rewind();
                    // rewind keeps the limit, so lowering it here makes put copy exactly the
                    // reported size; for example a size of 3110400 copies bytes 0 to 3110399. The
                    // next decode's clear restores the full limit.
                    sharedBuffer.limit(responseEnvelope.getDecode().getReply().getSize());
                    result.data.put(sharedBuffer);
                    // Counts input bytes, and only for frames that decoded successfully.
                    processedDataSize += inData.length;
                    hasDecodingPoint = true;
                    // The measured time includes the wait for the remote reply, not just the
                    // decoding.
                    averageProcessingTime.add(System.currentTimeMillis() - timingStart);
                    if (enableStatLog) {
                        statLog.info(getName() + ";" + pointer + ";" + timingStart + ";" + (System.currentTimeMillis() - timingStart));
                    }

                }
                if (result != null) {
                    // The reply's synctime is replaced by a value converted back from the returned
                    // time code with the same 90000 rate.
                    result.setSyncTime(ClockUtils.toMillis(result.getTimecode(), 90000L));
                }
                // When the reply reports failure, result is still null, so null comes back without
                // any log entry.
                return result;
            } else {
                log.error("Invalid message received from encoder: ", responseEnvelope.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }

        // Reached on an unexpected envelope or a parse error; both are logged and yield null, as a
        // timeout does.
        return null;
    }

    @Override
    public synchronized void close() {
        if (!opened) {
            return;
        }

        // Cleared before the request, so a second close returns at once and other methods refuse
        // or skip their work.
        opened = false;

        TranscoderProto.Envelope envelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(TranscoderProto.DecodeCommand
                .newBuilder()
                .setClose(
                    TranscoderProto.CloseRequest.newBuilder().setClose(true)
                )
            )
            .build();

        socket.send(envelope.toByteArray());

        byte[] replyBytes = socket.recv();
        if (replyBytes == null) {
            log.error("Can not receive zmq message: timeout()");
            // The timeout path frees the resources here, because the finally block below runs only
            // once a reply has arrived.
            releaseResources();
            return;
        }

        try {
            TranscoderProto.Envelope envelopeReply = TranscoderProto.Envelope.parseFrom(replyBytes);

            if (envelopeReply.hasDecode()) {
                if (!envelopeReply.getDecode().getReply().getSuccess()) {
                    log.error("Can not close()", envelopeReply.getDecode().getReply().getMessage());
                }
            } else {
                log.error("Invalid message received from decoder: ", envelopeReply.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        } finally {
            // Runs after any reply, failed or unparsable, so the socket, context and shm file are
            // always freed once close gets an answer.
            zmqContext.destroySocket(socket);
            zmqContext.close();

            // remove shm file
            new File(Settings.QUEUE_TRANSCODER_SHM_PATH.getValue() + Long.toUnsignedString(pointer)).delete();
        }
    }

    @Override
    public synchronized DecoderVideoResolution getVideoResolution() {
        // Null is returned when the decoder is not open, on timeout, on a failed reply, or on an
        // unexpected envelope.
        DecoderVideoResolution result = null;
        if (!opened) {
            return result;
        }

        TranscoderProto.Envelope envelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(TranscoderProto.DecodeCommand
                .newBuilder()
                .setGetResolution(
                    TranscoderProto.ResolutionQuery.newBuilder()
                )
            )
            .build();

        socket.send(envelope.toByteArray());

        byte[] replyBytes = socket.recv();
        if (replyBytes == null) {
            log.error("Can not receive zmq message: timeout()");
            opened = false;
            releaseResources();
            return result;
        }

        try {
            TranscoderProto.Envelope envelopeReply = TranscoderProto.Envelope.parseFrom(replyBytes);

            if (envelopeReply.hasDecode()) {
                if (!envelopeReply.getDecode().getReply().getSuccess()) {
                    log.error("Can not setResolution()", envelopeReply.getDecode().getReply().getMessage());
                } else {
                    // Only a successful reply yields a resolution.
                    result = new DecoderVideoResolution(envelopeReply.getDecode().getReply().getWidth(), envelopeReply.getDecode().getReply().getHeight());
                }
            } else {
                log.error("Invalid message received from decoder: ", envelopeReply.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }

        return result;
    }

    @Override
    public synchronized void setVideoResolution(final DecoderVideoResolution resolution) {
        // A null resolution is ignored without sending anything.
        if (!opened || resolution == null) {
            return;
        }

        TranscoderProto.Envelope envelope = TranscoderProto.Envelope
            .newBuilder()
            .setId(Long.toString(pointer))
            .setDecode(TranscoderProto.DecodeCommand
                .newBuilder()
                .setSetResolution(
                    TranscoderProto.SetResolutionRequest.newBuilder()
                        .setHeight(resolution.getHeight())
                        .setWidth(resolution.getWidth())
                )
            )
            .build();

        socket.send(envelope.toByteArray());

        byte[] replyBytes = socket.recv();
        if (replyBytes == null) {
            log.error("Can not receive zmq message: timeout()");
            opened = false;
            releaseResources();
            return;
        }

        try {
            TranscoderProto.Envelope envelopeReply = TranscoderProto.Envelope.parseFrom(replyBytes);

            // Unlike the other methods this tests for a reply inside the decode command; an
            // envelope without a decode command gives protobuf's default instance, whose hasReply
            // is false, so it takes the else branch.
            if (envelopeReply.getDecode().hasReply()) {
                if (!envelopeReply.getDecode().getReply().getSuccess()) {
                    log.error("Can not setResolution()", envelopeReply.getDecode().getReply().getMessage());
                }
            } else {
                log.error("Invalid message received from decoder: ", envelopeReply.toString());
            }
        } catch (InvalidProtocolBufferException e) {
            log.error("Can not parse message from protobuf", e);
        }
    }


    @Override
    public void terminate() {
        log.debug("Close video decoder id " + pointer);
        close();
    }

}
