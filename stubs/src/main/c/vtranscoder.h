/*
 * One-step video transcoder shared by fptj (FFTranscoder), ipp (IPPTranscoder) and transcoder
 * (003's libavcodec VideoTranscoder): a libavcodec decoder of TranscoderConfig.from and an encoder of
 * TranscoderConfig.to at the config's size (or the size setVideoResolutions gives), on the "from"
 * clock (rationalFrom).
 */
#ifndef VTRANSCODER_H
#define VTRANSCODER_H

#include "avvideo.h"

typedef struct {
    vdec_t dec;
    venc_t enc;
    int key;   /* an I frame is asked for */
} vtrans_t;

static inline jlong vtrans_open(JNIEnv *env, jobject cfg)
{
    char from[32], to[32];
    av_config_string(env, cfg, "from", from, sizeof from);
    av_config_string(env, cfg, "to", to, sizeof to);
    vtrans_t *t = calloc(1, sizeof *t);
    t->dec.id = av_codec_of(from);
    t->enc.id = av_codec_of(to);
    t->enc.tb = av_config_rational(env, cfg, "rationalFrom");
    t->enc.w = av_config_int(env, cfg, "width") & ~1;
    t->enc.h = av_config_int(env, cfg, "height") & ~1;
    t->enc.scale = 1;
    t->enc.profile = av_config_int(env, cfg, "profile");
    t->enc.level = av_config_int(env, cfg, "level");
    t->enc.slice_size = 1200;   /* one RTP payload, as the packetizers send it */
    if (t->dec.id == AV_CODEC_ID_NONE || t->enc.id == AV_CODEC_ID_NONE || vdec_open(&t->dec, NULL, 0) < 0
            || venc_open(&t->enc) < 0) {
        vdec_close(&t->dec);
        venc_close(&t->enc);
        free(t);
        av_throw(env, "Unsupported transcoding");
        return 0;
    }
    return (jlong) (intptr_t) t;
}

static inline void vtrans_close(jlong ptr)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    if (!t) return;
    vdec_close(&t->dec);
    venc_close(&t->enc);
    free(t);
}

static inline AVFrame *vtrans_decode(JNIEnv *env, vtrans_t *t, jbyteArray data, jlong ts)
{
    if (!t || !data) return NULL;
    int len = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    AVFrame *f = vdec_decode(&t->dec, (uint8_t *) b, len, ts);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return f;
}

static inline jobject vtrans_encode_frame(JNIEnv *env, vtrans_t *t, AVFrame *f, int key, int chunk)
{
    AVPacket *p = venc_encode_planes(&t->enc, f->data, f->linesize, (enum AVPixelFormat) f->format, f->width, f->height, f->pts,
                                     key || t->key);
    if (!p) return NULL;
    t->key = 0;
    jobject r = av_packet_result(env, p, t->enc.id, chunk);
    av_packet_unref(p);
    return r;
}

/* A coded frame in, the frame coded in the other codec out (null until a picture comes out). */
static inline jobject vtrans_transcode(JNIEnv *env, jlong ptr, jbyteArray data, jlong ts)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    AVFrame *f = vtrans_decode(env, t, data, ts);
    return f ? vtrans_encode_frame(env, t, f, 0, t->enc.slice_size) : NULL;
}

static inline void vtrans_set_extradata(JNIEnv *env, jlong ptr, jbyteArray extra)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    if (!t || !extra) return;
    int len = (*env)->GetArrayLength(env, extra);
    jbyte *b = (*env)->GetByteArrayElements(env, extra, NULL);
    if (vdec_open(&t->dec, (uint8_t *) b, len) < 0) av_throw(env, "Can not reopen decoder with extradata");
    (*env)->ReleaseByteArrayElements(env, extra, b, JNI_ABORT);
}

/* The size the transcoder codes at from the next frame on. */
static inline void vtrans_set_size(jlong ptr, int w, int h)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    if (!t || w <= 0 || h <= 0) return;
    t->enc.w = w & ~1;
    t->enc.h = h & ~1;
    t->enc.reopen = 1;
}

static inline void vtrans_request_key(jlong ptr)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    if (t) t->key = 1;
}

#endif
