/*
 * Stands in for the native video transcoder library "fptj" (FFTranscoder): decodes each coded frame
 * with libavcodec and codes it again in the target codec (vtranscoder.h).
 */
// LIBS: -lavcodec -lavutil -lswscale
#include "vtranscoder.h"
#include "com_norvanix_media_transcoder_ffmpeg_FFTranscoder.h"

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_open(JNIEnv *env, jobject self, jobject cfg)
{
    return vtrans_open(env, cfg);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_close(JNIEnv *env, jobject self, jlong t)
{
    vtrans_close(t);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_transcode(JNIEnv *env, jobject self,
        jlong t, jbyteArray data, jlong ts)
{
    return vtrans_transcode(env, t, data, ts);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_setExtraData(JNIEnv *env, jobject self,
        jlong t, jbyteArray data)
{
    vtrans_set_extradata(env, t, data);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_setVideoResolutions(JNIEnv *env,
        jobject self, jlong t, jint w, jint h)
{
    vtrans_set_size(t, w, h);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFTranscoder_requestIFrame(JNIEnv *env, jobject self, jlong t)
{
    vtrans_request_key(t);
}
