/*
 * Video code shared by the native replacements (jni_encoder, jni_decoder, fptj, ipp, transcoder,
 * scaler): codec names, a libavcodec decoder and encoder, I420 copies with libswscale, and the Java
 * results (DecoderResult, TranscoderResult) the callers read. Frames cross to Java as I420 (Y, then
 * U, then V, no padding) in a direct ByteBuffer; timestamps are on the caller's clock (90 kHz).
 */
#ifndef AVVIDEO_H
#define AVVIDEO_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

/* codec names as the Java side gives them (Codecs, VideoConfig, EncoderConfig) */
static inline enum AVCodecID av_codec_of(const char *name)
{
    if (!strcasecmp(name, "H264")) return AV_CODEC_ID_H264;
    if (!strcasecmp(name, "VP8")) return AV_CODEC_ID_VP8;
    if (!strcasecmp(name, "PNG")) return AV_CODEC_ID_PNG;
    if (!strcasecmp(name, "MPV")) return AV_CODEC_ID_MPEG1VIDEO;
    if (!strcasecmp(name, "H263")) return AV_CODEC_ID_H263;
    if (!strcasecmp(name, "H263-1998")) return AV_CODEC_ID_H263P;
    return AV_CODEC_ID_NONE;
}

static inline void av_throw(JNIEnv *env, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), msg);
}

static inline void av_jstring(JNIEnv *env, jstring s, char *buf, int n)
{
    buf[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, n, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static inline int i420_size(int w, int h)
{
    return av_image_get_buffer_size(AV_PIX_FMT_YUV420P, w, h, 1);
}

static inline void i420_planes(uint8_t *buf, int w, int h, uint8_t *data[4], int linesize[4])
{
    av_image_fill_arrays(data, linesize, buf, AV_PIX_FMT_YUV420P, w, h, 1);
}

/* Scales/converts planes of any format into another buffer set (sws cached in *sws). */
static inline int av_convert(struct SwsContext **sws, uint8_t *const sdata[], const int slines[], int sw, int sh,
                             enum AVPixelFormat sfmt, uint8_t *const ddata[], const int dlines[], int dw, int dh,
                             enum AVPixelFormat dfmt)
{
    *sws = sws_getCachedContext(*sws, sw, sh, sfmt, dw, dh, dfmt, SWS_BILINEAR, NULL, NULL, NULL);
    if (!*sws) return -1;
    sws_scale(*sws, (const uint8_t *const *) sdata, slines, 0, sh, ddata, dlines);
    return 0;
}

/* The bytes of a ByteBuffer: direct address, or its backing array (pinned; released by caller). */
static inline uint8_t *av_buffer_bytes(JNIEnv *env, jobject bb, jbyteArray *array)
{
    *array = NULL;
    if (!bb) return NULL;
    uint8_t *p = (*env)->GetDirectBufferAddress(env, bb);
    if (p) return p;
    jclass c = (*env)->GetObjectClass(env, bb);
    *array = (*env)->CallObjectMethod(env, bb, (*env)->GetMethodID(env, c, "array", "()[B"));
    if ((*env)->ExceptionCheck(env) || !*array) { (*env)->ExceptionClear(env); *array = NULL; return NULL; }
    return (uint8_t *) (*env)->GetByteArrayElements(env, *array, NULL);
}

static inline void av_buffer_release(JNIEnv *env, jbyteArray array, uint8_t *p, int mode)
{
    if (array) (*env)->ReleaseByteArrayElements(env, array, (jbyte *) p, mode);
}

/* ---- decoder: one packet in, at most one frame out (no frame threading, so no delay) ---- */
typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    enum AVCodecID id;
    int threads;
} vdec_t;

static inline int vdec_open(vdec_t *d, const uint8_t *extra, int extra_len)
{
    const AVCodec *codec = avcodec_find_decoder(d->id);
    if (!codec) return -1;
    avcodec_free_context(&d->ctx);
    d->ctx = avcodec_alloc_context3(codec);
    d->ctx->thread_count = d->threads > 0 ? d->threads : 1;
    d->ctx->thread_type = FF_THREAD_SLICE;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (extra_len > 0) {
        d->ctx->extradata = av_mallocz(extra_len + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(d->ctx->extradata, extra, extra_len);
        d->ctx->extradata_size = extra_len;
    }
    if (!d->frame) d->frame = av_frame_alloc();
    if (!d->pkt) d->pkt = av_packet_alloc();
    return avcodec_open2(d->ctx, codec, NULL);
}

static inline void vdec_close(vdec_t *d)
{
    avcodec_free_context(&d->ctx);
    av_frame_free(&d->frame);
    av_packet_free(&d->pkt);
}

/* The decoded frame (owned by d) or NULL when the packet gave none or was broken. */
static inline AVFrame *vdec_decode(vdec_t *d, const uint8_t *data, int len, int64_t pts)
{
    if (!d->ctx || len <= 0) return NULL;
    if (av_new_packet(d->pkt, len) < 0) return NULL;
    memcpy(d->pkt->data, data, len);
    d->pkt->pts = d->pkt->dts = pts;
    int r = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (r < 0 && r != AVERROR(EAGAIN)) return NULL;
    if (avcodec_receive_frame(d->ctx, d->frame) < 0) return NULL;
    if (d->frame->pts == AV_NOPTS_VALUE) d->frame->pts = d->frame->best_effort_timestamp;
    if (d->frame->pts == AV_NOPTS_VALUE) d->frame->pts = pts;
    return d->frame;
}

/* 1 key, 2 delta, 3 B (AbstractFFDecoder.frameTypeToFrameDecoderType) */
static inline int av_pic_type(const AVFrame *f)
{
    return f->key_frame ? 1 : f->pict_type == AV_PICTURE_TYPE_B ? 3 : 2;
}

/* ---- encoder: I420 of any size in, one packet out (zero latency settings) ---- */
typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    struct SwsContext *sws;
    enum AVCodecID id;
    AVRational tb;
    int w, h;          /* picture size the encoder is open for */
    int scale;         /* 1: every input is scaled to w x h; 0: the encoder follows the input size */
    int reopen;
    int gop, crf, bitrate, rc_buffer, profile, level, slice_size, slice_count, qmin, qmax, trellis, threads;
    int64_t last_pts, count;
    char preset[32];
} venc_t;

static inline const char *x264_profile(int idc)
{
    return idc == 77 ? "main" : idc == 100 ? "high" : idc == 88 ? "extended" : "baseline";
}

static inline int venc_open(venc_t *e)
{
    const AVCodec *codec = avcodec_find_encoder(e->id);
    if (!codec || e->w <= 0 || e->h <= 0) return -1;
    avcodec_free_context(&e->ctx);
    AVCodecContext *c = e->ctx = avcodec_alloc_context3(codec);
    c->width = e->w;
    c->height = e->h;
    c->pix_fmt = e->id == AV_CODEC_ID_PNG ? AV_PIX_FMT_RGB24 : AV_PIX_FMT_YUV420P;
    c->time_base = e->tb.num > 0 && e->tb.den > 0 ? e->tb : (AVRational) {1, 90000};
    c->framerate = (AVRational) {30, 1};
    c->gop_size = e->gop > 0 ? e->gop : 250;
    c->max_b_frames = 0;
    c->thread_count = e->threads > 0 ? e->threads : 1;
    c->thread_type = FF_THREAD_SLICE;
    if (e->bitrate > 0) c->bit_rate = e->bitrate;
    if (e->id == AV_CODEC_ID_H264) {
        av_opt_set(c->priv_data, "preset", e->preset[0] ? e->preset : "ultrafast", 0);
        av_opt_set(c->priv_data, "tune", "zerolatency", 0);
        av_opt_set(c->priv_data, "profile", x264_profile(e->profile), 0);
        av_opt_set_int(c->priv_data, "forced-idr", 1, 0);
        if (e->crf > 0) {
            av_opt_set_int(c->priv_data, "crf", e->crf, 0);
            c->bit_rate = 0;
            c->rc_max_rate = e->bitrate;
            c->rc_buffer_size = e->rc_buffer > 0 ? e->rc_buffer : e->bitrate;
        }
        if (e->level > 0) c->level = e->level;
        if (e->slice_count > 0) c->slices = e->slice_count;
        if (e->slice_size > 0) {
            char p[48];
            snprintf(p, sizeof p, "slice-max-size=%d", e->slice_size);
            av_opt_set(c->priv_data, "x264-params", p, 0);
        }
    } else if (e->id == AV_CODEC_ID_VP8) {
        av_opt_set(c->priv_data, "deadline", "realtime", 0);
        av_opt_set_int(c->priv_data, "cpu-used", 8, 0);
        av_opt_set_int(c->priv_data, "lag-in-frames", 0, 0);
        if (!c->bit_rate) c->bit_rate = e->w * e->h * 3;
    } else if (e->id == AV_CODEC_ID_MPEG1VIDEO) {
        c->time_base = (AVRational) {1, 30};   /* MPEG-1 takes standard frame rates only */
        if (e->qmin > 0) c->qmin = e->qmin;
        if (e->qmax > 0) c->qmax = e->qmax;
        c->trellis = e->trellis;
    }
    if (!e->frame) e->frame = av_frame_alloc();
    if (!e->pkt) e->pkt = av_packet_alloc();
    e->reopen = 0;
    e->last_pts = AV_NOPTS_VALUE;
    return avcodec_open2(c, codec, NULL);
}

static inline void venc_close(venc_t *e)
{
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    sws_freeContext(e->sws);
    e->sws = NULL;
}

/* Encodes planes (format fmt, w x h); returns the packet (owned by e) or NULL. */
static inline AVPacket *venc_encode_planes(venc_t *e, uint8_t *const data[], const int lines[], enum AVPixelFormat fmt,
                                          int w, int h, int64_t pts, int key)
{
    if (!e->scale && (w & ~1) > 0 && (h & ~1) > 0 && ((w & ~1) != e->w || (h & ~1) != e->h)) {
        e->w = w & ~1;
        e->h = h & ~1;
        e->reopen = 1;
    }
    if ((e->reopen || !e->ctx) && venc_open(e) < 0) return NULL;
    AVCodecContext *c = e->ctx;
    AVFrame *f = e->frame;
    if (f->width != c->width || f->height != c->height || f->format != c->pix_fmt) {
        av_frame_unref(f);
        f->width = c->width;
        f->height = c->height;
        f->format = c->pix_fmt;
        if (av_frame_get_buffer(f, 0) < 0) return NULL;
    }
    if (av_frame_make_writable(f) < 0) return NULL;
    if (av_convert(&e->sws, data, lines, w, h, fmt, f->data, f->linesize, c->width, c->height, c->pix_fmt) < 0)
        return NULL;
    if (e->id == AV_CODEC_ID_MPEG1VIDEO) pts = e->count;
    else if (e->last_pts != AV_NOPTS_VALUE && pts <= e->last_pts) pts = e->last_pts + 1;
    e->last_pts = pts;
    e->count++;
    f->pts = pts;
    f->pict_type = key ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE;
    f->key_frame = key;
    if (avcodec_send_frame(c, f) < 0) return NULL;
    if (avcodec_receive_packet(c, e->pkt) < 0) return NULL;
    if (e->id == AV_CODEC_ID_MPEG1VIDEO) e->pkt->pts = av_rescale_q(e->pkt->pts, c->time_base, e->tb);
    return e->pkt;
}

static inline AVPacket *venc_encode(venc_t *e, uint8_t *i420, int w, int h, int64_t pts, int key)
{
    uint8_t *data[4];
    int lines[4];
    i420_planes(i420, w, h, data, lines);
    return venc_encode_planes(e, data, lines, AV_PIX_FMT_YUV420P, w, h, pts, key);
}

/* ---- results for Java ---- */

/* TranscoderResult{data: the packet in chunks of at most chunk bytes (0: one), timestamp, flags} */
static inline jobject av_transcoder_result(JNIEnv *env, const uint8_t *data, int size, int chunk, int64_t ts, int flags)
{
    jclass rc = (*env)->FindClass(env, "com/norvanix/media/transcoder/TranscoderResult");
    jobject r = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    if (chunk <= 0 || chunk > size) chunk = size > 0 ? size : 1;
    int n = (size + chunk - 1) / chunk;
    jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
    for (int i = 0; i < n; i++) {
        int len = i == n - 1 ? size - i * chunk : chunk;
        jbyteArray b = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *) data + i * chunk);
        (*env)->SetObjectArrayElement(env, arr, i, b);
        (*env)->DeleteLocalRef(env, b);
    }
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, rc, "data", "[[B"), arr);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "timestamp", "J"), ts);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "flags", "I"), flags);
    return r;
}

static inline jobject av_packet_result(JNIEnv *env, const AVPacket *p, enum AVCodecID id, int slice_size)
{
    int chunk = id == AV_CODEC_ID_H264 || id == AV_CODEC_ID_PNG ? 0 : slice_size;
    return av_transcoder_result(env, p->data, p->size, chunk, p->pts, p->flags & AV_PKT_FLAG_KEY ? 1 : 0);
}

/* A DecoderResult (JNI mode) over buf (w x h I420); FFDecoderNative.freeResult gives buf back. */
static inline jobject av_decoder_result(JNIEnv *env, uint8_t *buf, int w, int h, int64_t timecode, int pic_type,
                                        jlong pool_ref)
{
    jclass rc = (*env)->FindClass(env, "com/norvanix/media/transcoder/DecoderResult");
    jobject r = (*env)->NewObject(env, rc, (*env)->GetMethodID(env, rc, "<init>", "()V"));
    jobject bb = (*env)->NewDirectByteBuffer(env, buf, i420_size(w, h));
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, rc, "data", "Ljava/nio/ByteBuffer;"), bb);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "timecode", "J"), timecode);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "syncTime", "J"), timecode / 90);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "pic_type", "I"), pic_type);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "width", "I"), w);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, rc, "height", "I"), h);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "poolBufferReference", "J"), pool_ref);
    return r;
}

/* TranscoderConfig fields as the native open() reads them */
static inline int av_config_int(JNIEnv *env, jobject cfg, const char *name)
{
    return (*env)->GetIntField(env, cfg, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cfg), name, "I"));
}

static inline AVRational av_config_rational(JNIEnv *env, jobject cfg, const char *name)
{
    jobject r = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cfg), name,
                                       "Lcom/norvanix/media/utils/AVRational;"));
    if (!r) return (AVRational) {1, 90000};
    return (AVRational) {av_config_int(env, r, "numerator"), av_config_int(env, r, "denominator")};
}

static inline void av_config_string(JNIEnv *env, jobject cfg, const char *name, char *buf, int n)
{
    jstring s = (*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, cfg), name,
                                       "Ljava/lang/String;"));
    av_jstring(env, s, buf, n);
}

#endif
