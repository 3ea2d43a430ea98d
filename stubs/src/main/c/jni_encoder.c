/*
 * Stands in for the native video encoder library "jni_encoder" (FFEncoderNative): libavcodec
 * encoders (H.264 with libx264, VP8 with libvpx, PNG, MPEG-1) taking I420 frames and giving the
 * coded frame in a TranscoderResult: H.264 as one Annex B buffer, PNG as one file, VP8 and MPEG-1 in
 * chunks of at most the slice size (one RTP payload each).
 */
// LIBS: -lavcodec -lavutil -lswscale
#include "avvideo.h"
#include "com_norvanix_media_transcoder_ffmpeg_FFEncoderNative.h"

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_open(JNIEnv *env, jobject self,
        jstring codec, jint quality, jint debug, jint den, jint num, jint height, jint width, jint gop, jint level,
        jint mpi, jint profile, jint qmin, jint qmax, jint resample, jint resample_fmt_only, jint slice_size,
        jint slice_count, jint bitrate, jint trellis, jint second_thread_threshold, jstring priority, jstring preset,
        jint rc_buffer, jint max_threads)
{
    char name[32];
    av_jstring(env, codec, name, sizeof name);
    venc_t *e = calloc(1, sizeof *e);
    e->id = av_codec_of(name);
    e->tb = (AVRational) {num, den};
    e->w = width;
    e->h = height;
    e->scale = resample && !resample_fmt_only;
    e->gop = gop;
    e->crf = quality;
    e->bitrate = bitrate;
    e->rc_buffer = rc_buffer;
    e->profile = profile;
    e->level = level;
    e->slice_size = slice_size;
    e->slice_count = slice_count;
    e->qmin = qmin;
    e->qmax = qmax;
    e->trellis = trellis;
    e->threads = max_threads > 1 && width * height >= second_thread_threshold ? max_threads : 1;
    av_jstring(env, preset, e->preset, sizeof e->preset);
    if (e->id == AV_CODEC_ID_NONE || venc_open(e) < 0) {
        venc_close(e);
        free(e);
        av_throw(env, "Unsupported video encoder");
        return 0;
    }
    /* the backend in use, read by encode and getName (DecoderBackend.FFMPEG) */
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "framework", "I"), 1);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_encode(JNIEnv *env, jobject self,
        jlong ptr, jobject data, jlong ts, jint width, jint height, jint pic_type, jlong hw_format)
{
    venc_t *e = (venc_t *) (intptr_t) ptr;
    jbyteArray arr;
    uint8_t *buf = av_buffer_bytes(env, data, &arr);
    if (!e || !buf || width <= 0 || height <= 0) {
        av_buffer_release(env, arr, buf, JNI_ABORT);
        return NULL;
    }
    AVPacket *p = venc_encode(e, buf, width, height, ts, pic_type == 1);
    av_buffer_release(env, arr, buf, JNI_ABORT);
    if (!p) return NULL;
    jobject r = av_packet_result(env, p, e->id, e->slice_size);
    av_packet_unref(p);
    return r;
}

/* A new picture size: the encoder reopens at it on the next frame. */
JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_setVideoResolutions(JNIEnv *env,
        jobject self, jlong ptr, jint width, jint height)
{
    venc_t *e = (venc_t *) (intptr_t) ptr;
    if (!e || width <= 0 || height <= 0) return;
    e->w = width & ~1;
    e->h = height & ~1;
    e->reopen = 1;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_close(JNIEnv *env, jobject self, jlong ptr)
{
    venc_t *e = (venc_t *) (intptr_t) ptr;
    if (!e) return;
    venc_close(e);
    free(e);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_initialize(JNIEnv *env, jclass cls)
{
    av_log_set_level(AV_LOG_ERROR);
}

/* Encoders hold no state shared between instances. */
JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFEncoderNative_destroy(JNIEnv *env, jclass cls)
{
}
