/*
 * Stands in for the native frame scaler library "scaler" (Scaler): scales an I420 frame with
 * libswscale, or turns it by 90, 180 or 270 degrees with a plain plane rotation. Each call gives a
 * new DecoderResult whose buffer FFDecoderNative.freeResult releases.
 */
// LIBS: -lswscale -lavutil
#include "avvideo.h"
#include "com_norvanix_media_transcoder_scaler_Scaler.h"

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_scaler_Scaler_scale(JNIEnv *env, jobject self,
        jobject data, jint src_w, jint src_h, jint w, jint h)
{
    jbyteArray arr;
    uint8_t *src = av_buffer_bytes(env, data, &arr);
    if (!src || src_w <= 0 || src_h <= 0 || w <= 0 || h <= 0) {
        av_buffer_release(env, arr, src, JNI_ABORT);
        av_throw(env, "Nothing to scale");
        return NULL;
    }
    uint8_t *buf = malloc(i420_size(w, h)), *s[4], *d[4];
    int sl[4], dl[4];
    struct SwsContext *sws = NULL;
    i420_planes(src, src_w, src_h, s, sl);
    i420_planes(buf, w, h, d, dl);
    int r = av_convert(&sws, s, sl, src_w, src_h, AV_PIX_FMT_YUV420P, d, dl, w, h, AV_PIX_FMT_YUV420P);
    sws_freeContext(sws);
    av_buffer_release(env, arr, src, JNI_ABORT);
    if (r < 0) {
        free(buf);
        av_throw(env, "Can not scale");
        return NULL;
    }
    return av_decoder_result(env, buf, w, h, 0, 2, 0);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_scaler_Scaler_rotate(JNIEnv *env, jobject self,
        jobject data, jint w, jint h, jint degree)
{
    degree = ((degree % 360) + 360) % 360;
    jbyteArray arr;
    uint8_t *src = av_buffer_bytes(env, data, &arr);
    if (!src || w <= 0 || h <= 0 || degree % 90) {
        av_buffer_release(env, arr, src, JNI_ABORT);
        av_throw(env, "Can not rotate");
        return NULL;
    }
    int ow = degree % 180 ? h : w, oh = degree % 180 ? w : h;
    uint8_t *buf = malloc(i420_size(ow, oh)), *s[4], *d[4];
    int sl[4], dl[4];
    i420_planes(src, w, h, s, sl);
    i420_planes(buf, ow, oh, d, dl);
    for (int p = 0; p < 3; p++) {
        int k = p ? 1 : 0, pw = (w + k) >> k, ph = (h + k) >> k;
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                int nx = x, ny = y;   /* where (x, y) goes, turning clockwise */
                if (degree == 90) { nx = ph - 1 - y; ny = x; }
                else if (degree == 180) { nx = pw - 1 - x; ny = ph - 1 - y; }
                else if (degree == 270) { nx = y; ny = pw - 1 - x; }
                d[p][ny * dl[p] + nx] = s[p][y * sl[p] + x];
            }
        }
    }
    av_buffer_release(env, arr, src, JNI_ABORT);
    return av_decoder_result(env, buf, ow, oh, 0, 2, 0);
}
