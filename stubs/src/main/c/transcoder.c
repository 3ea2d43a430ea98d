/*
 * Stands in for the 003 plug-in's native video transcoder, loaded by file name as
 * <com.wowza.wms.AppHome>/lib/libtranscoder.so (x8664 VideoTranscoder; the lib/ link at the
 * checkout's root points at the build's target/native): the same libavcodec transcoding as fptj.
 */
// LIBS: -lavcodec -lavutil -lswscale
#include "vtranscoder.h"
#include "com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder.h"

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_open(JNIEnv *env,
        jobject self, jobject cfg)
{
    return vtrans_open(env, cfg);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_close(JNIEnv *env,
        jobject self, jlong t)
{
    vtrans_close(t);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_transcode(
        JNIEnv *env, jobject self, jlong t, jbyteArray data, jlong ts)
{
    return vtrans_transcode(env, t, data, ts);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_setExtraData(
        JNIEnv *env, jobject self, jlong t, jbyteArray data)
{
    vtrans_set_extradata(env, t, data);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_video_libavcodec_x8664_VideoTranscoder_setVideoResolutions(
        JNIEnv *env, jobject self, jlong t, jint w, jint h)
{
    vtrans_set_size(t, w, h);
}
