/*
 * Stands in for the native library "fprj" (the Speex resampler behind
 * com.norvanix.media.transcoder.audio.resample.speexresampler.x8664.SpeexResampler): hands on to
 * Debian's libspeexdsp. Samples are floats, interleaved when there is more than one channel; the
 * caller passes its channel count with each process call and sizes the output from the rate.
 */
// LIBS: -lspeexdsp
#include <jni.h>
#include <stdint.h>
#include <speex/speex_resampler.h>
#include "com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler.h"

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_open(JNIEnv *env, jobject self, jint channels, jint rateIn, jint rateOut, jint quality) {
    int err = 0;
    SpeexResamplerState *st = speex_resampler_init(channels, rateIn, rateOut, quality, &err);
    if (!st || err != RESAMPLER_ERR_SUCCESS) return 0;
    return (jlong) (intptr_t) st;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_close(JNIEnv *env, jobject self, jlong state) {
    if (state) speex_resampler_destroy((SpeexResamplerState *) (intptr_t) state);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_audio_resample_speexresampler_x8664_SpeexResampler_process(JNIEnv *env, jobject self, jlong state, jint channels, jfloatArray inData, jint inSize, jfloatArray outData, jint outSize) {
    SpeexResamplerState *st = (SpeexResamplerState *) (intptr_t) state;
    if (!st) return;
    if (channels < 1) channels = 1;
    spx_uint32_t inLen = inSize / channels, outLen = outSize / channels;
    jfloat *in = (*env)->GetFloatArrayElements(env, inData, NULL);
    jfloat *out = (*env)->GetFloatArrayElements(env, outData, NULL);
    speex_resampler_process_interleaved_float(st, in, &inLen, out, &outLen);
    (*env)->ReleaseFloatArrayElements(env, inData, in, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, outData, out, 0);
}
