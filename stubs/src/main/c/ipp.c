/*
 * Stands in for the native "ipp" library of IPPTranscoder (Intel's library is not served): the same
 * libavcodec code as fptj (vtranscoder.h). decode gives the picture as one I420 buffer at the
 * transcoder's size; encode takes such a buffer and gives the coded frame in chunks of at most
 * "partition" bytes.
 */
// LIBS: -lavcodec -lavutil -lswscale
#include "vtranscoder.h"
#include "com_norvanix_media_transcoder_ipp_IPPTranscoder.h"

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_ipp_IPPTranscoder_open(JNIEnv *env, jobject self, jobject cfg)
{
    return vtrans_open(env, cfg);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ipp_IPPTranscoder_close(JNIEnv *env, jobject self, jlong t)
{
    vtrans_close(t);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ipp_IPPTranscoder_decode(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray data, jlong ts, jboolean key)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    AVFrame *f = vtrans_decode(env, t, data, ts);
    if (!f) return NULL;
    int w = t->enc.w, h = t->enc.h, size = i420_size(w, h);
    uint8_t *buf = malloc(size), *d[4];
    int l[4];
    i420_planes(buf, w, h, d, l);
    jobject r = NULL;
    if (av_convert(&t->enc.sws, f->data, f->linesize, f->width, f->height, f->format, d, l, w, h, AV_PIX_FMT_YUV420P) == 0)
        r = av_transcoder_result(env, buf, size, 0, f->pts, f->key_frame);
    free(buf);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ipp_IPPTranscoder_encode(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray data, jlong ts, jboolean key, jint partition)
{
    vtrans_t *t = (vtrans_t *) (intptr_t) ptr;
    if (!t || !data || (*env)->GetArrayLength(env, data) < i420_size(t->enc.w, t->enc.h)) return NULL;
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    AVPacket *p = venc_encode(&t->enc, (uint8_t *) b, t->enc.w, t->enc.h, ts, key);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    if (!p) return NULL;
    jobject r = av_packet_result(env, p, t->enc.id, partition);
    av_packet_unref(p);
    return r;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ipp_IPPTranscoder_setVideoResolutions(JNIEnv *env,
        jobject self, jlong t, jint w, jint h)
{
    vtrans_set_size(t, w, h);
}
