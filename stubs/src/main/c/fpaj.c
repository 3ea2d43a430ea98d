/*
 * Stands in for the native library "fpaj" (the audio transcoder behind
 * com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericCodec): hands on to Debian's libavcodec and
 * libswresample. open() reads one FFAudioGenericSettings direction: from "PCM_S16LE" to a codec
 * (an encoder, e.g. AAC) or from a codec to "PCM_S16LE" (a decoder). PCM is 16-bit little-endian,
 * interleaved; it is resampled from the "from" rate and channels to the "to" ones.
 * Encoding buffers the samples and gives back the raw frames completed by this call (empty when
 * none). Decoding takes one raw frame (or ADTS) and gives back its PCM.
 */
// LIBS: -lavcodec -lavutil -lswresample
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <ctype.h>
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libswresample/swresample.h>
#include "com_norvanix_media_codec_audio_ffmpeg_FFAudioGenericCodec.h"

typedef struct {
    int encoder;
    AVCodecContext *ctx;
    SwrContext *swr;
    AVAudioFifo *fifo;
    AVFrame *frame;
    AVPacket *pkt;
    int inRate, inChannels, outRate, outChannels;
    int64_t pts;
} transcoder_t;

static void getString(JNIEnv *env, jobject s, const char *getter, char *buf, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    jstring str = m ? (jstring) (*env)->CallObjectMethod(env, s, m) : NULL;
    buf[0] = 0;
    if (str) {
        const char *c = (*env)->GetStringUTFChars(env, str, NULL);
        size_t i = 0;
        for (; c[i] && i < size - 1; i++) buf[i] = (char) tolower((unsigned char) c[i]);
        buf[i] = 0;
        (*env)->ReleaseStringUTFChars(env, str, c);
    }
}

static int getInt(JNIEnv *env, jobject s, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()I");
    return m ? (*env)->CallIntMethod(env, s, m) : 0;
}

/* MPEG-4 AudioSpecificConfig of AAC LC, for raw frames that come without one */
static void aacConfig(AVCodecContext *ctx, int rate, int channels) {
    static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    int index = 4;
    for (int i = 0; i < 13; i++) {
        if (rates[i] == rate) index = i;
    }
    ctx->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
    ctx->extradata[0] = (uint8_t) ((2 << 3) | (index >> 1));
    ctx->extradata[1] = (uint8_t) (((index & 1) << 7) | ((channels & 0xf) << 3));
    ctx->extradata_size = 2;
}

static void release(transcoder_t *t) {
    if (t->ctx) avcodec_free_context(&t->ctx);
    if (t->swr) swr_free(&t->swr);
    if (t->fifo) av_audio_fifo_free(t->fifo);
    if (t->frame) av_frame_free(&t->frame);
    if (t->pkt) av_packet_free(&t->pkt);
    free(t);
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_ffmpeg_FFAudioGenericCodec_open(JNIEnv *env, jobject self, jobject s) {
    char from[32], to[32];
    getString(env, s, "getFromCodec", from, sizeof(from));
    getString(env, s, "getToCodec", to, sizeof(to));
    transcoder_t *t = calloc(1, sizeof(transcoder_t));
    if (!t) return -1;
    t->encoder = strcmp(from, "pcm_s16le") == 0;
    t->inRate = getInt(env, s, "getFromSampleRate");
    t->inChannels = getInt(env, s, "getFromChannels") > 1 ? 2 : 1;
    t->outRate = getInt(env, s, "getToSampleRate");
    t->outChannels = getInt(env, s, "getToChannels") > 1 ? 2 : 1;
    const char *name = t->encoder ? to : from;
    const AVCodec *codec = t->encoder ? avcodec_find_encoder_by_name(name) : avcodec_find_decoder_by_name(name);
    if (!codec && t->encoder && strcmp(name, "vorbis") == 0) codec = avcodec_find_encoder_by_name("libvorbis");
    if (!codec || !(t->ctx = avcodec_alloc_context3(codec))) {
        release(t);
        return -1;
    }
    AVCodecContext *ctx = t->ctx;
    ctx->strict_std_compliance = FF_COMPLIANCE_EXPERIMENTAL;
    if (t->encoder) {
        int bitrate = getInt(env, s, "getToBitrate");
        ctx->sample_rate = t->outRate;
        av_channel_layout_default(&ctx->ch_layout, t->outChannels);
        ctx->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_FLTP;
        ctx->bit_rate = bitrate > 0 ? bitrate : 64000 * t->outChannels;
        ctx->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    } else {
        ctx->sample_rate = t->inRate;
        av_channel_layout_default(&ctx->ch_layout, t->inChannels);
        if (codec->id == AV_CODEC_ID_AAC) aacConfig(ctx, t->inRate, t->inChannels);
    }
    if (avcodec_open2(ctx, codec, NULL) < 0) {
        release(t);
        return -1;
    }
    t->frame = av_frame_alloc();
    t->pkt = av_packet_alloc();
    if (t->encoder) {
        AVChannelLayout in;
        av_channel_layout_default(&in, t->inChannels);
        swr_alloc_set_opts2(&t->swr, &ctx->ch_layout, ctx->sample_fmt, ctx->sample_rate,
                            &in, AV_SAMPLE_FMT_S16, t->inRate, 0, NULL);
        t->fifo = av_audio_fifo_alloc(ctx->sample_fmt, ctx->ch_layout.nb_channels, 1);
    }
    if (!t->frame || !t->pkt || (t->encoder && (!t->swr || !t->fifo || swr_init(t->swr) < 0))) {
        release(t);
        return -1;
    }
    return (jlong) (intptr_t) t;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_ffmpeg_FFAudioGenericCodec_close(JNIEnv *env, jobject self, jlong handle) {
    if (handle == 0 || handle == -1) return;
    release((transcoder_t *) (intptr_t) handle);
}

typedef struct {
    uint8_t *data;
    int size, capacity;
} buffer_t;

static void append(buffer_t *b, const uint8_t *data, int size) {
    if (b->size + size > b->capacity) {
        b->capacity = (b->size + size) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->size, data, size);
    b->size += size;
}

static jbyteArray toArray(JNIEnv *env, buffer_t *b) {
    jbyteArray out = (*env)->NewByteArray(env, b->size);
    if (out && b->size > 0) (*env)->SetByteArrayRegion(env, out, 0, b->size, (jbyte *) b->data);
    free(b->data);
    return out;
}

static void drainPackets(transcoder_t *t, buffer_t *out) {
    while (avcodec_receive_packet(t->ctx, t->pkt) == 0) {
        append(out, t->pkt->data, t->pkt->size);
        av_packet_unref(t->pkt);
    }
}

static void encode(transcoder_t *t, const uint8_t *pcm, int samples, buffer_t *out) {
    AVCodecContext *ctx = t->ctx;
    int room = (int) swr_get_out_samples(t->swr, samples);
    uint8_t **converted = NULL;
    if (av_samples_alloc_array_and_samples(&converted, NULL, ctx->ch_layout.nb_channels, room > 0 ? room : 1, ctx->sample_fmt, 0) < 0) return;
    int got = swr_convert(t->swr, converted, room, &pcm, samples);
    if (got > 0) av_audio_fifo_write(t->fifo, (void **) converted, got);
    av_freep(&converted[0]);
    av_freep(&converted);
    int frameSize = ctx->frame_size > 0 ? ctx->frame_size : 1024;
    while (av_audio_fifo_size(t->fifo) >= frameSize) {
        AVFrame *f = t->frame;
        av_frame_unref(f);
        f->nb_samples = frameSize;
        f->format = ctx->sample_fmt;
        f->sample_rate = ctx->sample_rate;
        av_channel_layout_copy(&f->ch_layout, &ctx->ch_layout);
        if (av_frame_get_buffer(f, 0) < 0) return;
        av_audio_fifo_read(t->fifo, (void **) f->data, frameSize);
        f->pts = t->pts;
        t->pts += frameSize;
        if (avcodec_send_frame(ctx, f) < 0) return;
        drainPackets(t, out);
    }
}

static void decode(transcoder_t *t, const uint8_t *data, int size, buffer_t *out) {
    AVCodecContext *ctx = t->ctx;
    t->pkt->data = (uint8_t *) data;
    t->pkt->size = size;
    if (avcodec_send_packet(ctx, t->pkt) < 0) return;
    while (avcodec_receive_frame(ctx, t->frame) == 0) {
        AVFrame *f = t->frame;
        if (!t->swr) {
            AVChannelLayout layout;
            av_channel_layout_default(&layout, t->outChannels);
            if (swr_alloc_set_opts2(&t->swr, &layout, AV_SAMPLE_FMT_S16, t->outRate,
                                    &f->ch_layout, f->format, f->sample_rate, 0, NULL) < 0 || swr_init(t->swr) < 0) {
                swr_free(&t->swr);
                av_frame_unref(f);
                return;
            }
        }
        int room = (int) swr_get_out_samples(t->swr, f->nb_samples);
        uint8_t *pcm = malloc((size_t) (room > 0 ? room : 1) * 2 * t->outChannels);
        int got = swr_convert(t->swr, &pcm, room, (const uint8_t **) f->extended_data, f->nb_samples);
        if (got > 0) append(out, pcm, got * 2 * t->outChannels);
        free(pcm);
        av_frame_unref(f);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_ffmpeg_FFAudioGenericCodec_transcode(JNIEnv *env, jobject self, jbyteArray in, jlong handle) {
    transcoder_t *t = (transcoder_t *) (intptr_t) handle;
    buffer_t out = {NULL, 0, 0};
    jsize n = (*env)->GetArrayLength(env, in);
    uint8_t *data = malloc((size_t) n + AV_INPUT_BUFFER_PADDING_SIZE);
    if (!data) return toArray(env, &out);
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) data);
    memset(data + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    if (t->encoder) {
        encode(t, data, n / (2 * t->inChannels), &out);
    } else if (n > 0) {
        decode(t, data, n, &out);
    }
    free(data);
    return toArray(env, &out);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_ffmpeg_FFAudioGenericCodec_getExtradata(JNIEnv *env, jobject self, jlong handle) {
    transcoder_t *t = (transcoder_t *) (intptr_t) handle;
    buffer_t out = {NULL, 0, 0};
    if (t->ctx->extradata_size > 0) append(&out, t->ctx->extradata, t->ctx->extradata_size);
    return toArray(env, &out);
}
