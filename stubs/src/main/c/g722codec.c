/*
 * Stands in for the native library "g722codec" (the G.722 codec behind
 * com.norvanix.media.codec.audio.g722.x8664.G72216): hands on to Debian's spandsp.
 * PCM is 16 kHz 16-bit little-endian; open(rate) takes the bit rate (64000).
 */
// LIBS: -lspandsp
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <spandsp.h>
#include "com_norvanix_media_codec_audio_g722_x8664_G72216.h"

typedef struct {
    g722_encode_state_t *enc;
    g722_decode_state_t *dec;
} g722_t;

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_g722_x8664_G72216_open(JNIEnv *env, jobject self, jint rate) {
    g722_t *c = calloc(1, sizeof(g722_t));
    if (!c) return -1;
    c->enc = g722_encode_init(NULL, rate, 0);
    c->dec = g722_decode_init(NULL, rate, 0);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_g722_x8664_G72216_close(JNIEnv *env, jobject self, jlong pointer) {
    g722_t *c = (g722_t *) (intptr_t) pointer;
    if (pointer == 0 || pointer == -1) return;
    if (c->enc) g722_encode_free(c->enc);
    if (c->dec) g722_decode_free(c->dec);
    free(c);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g722_x8664_G72216_encode(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    g722_t *c = (g722_t *) (intptr_t) pointer;
    jsize samples = (*env)->GetArrayLength(env, in) / 2;
    int16_t *pcm = malloc(samples * sizeof(int16_t) + 1);
    uint8_t *code = malloc(samples + 1);
    (*env)->GetByteArrayRegion(env, in, 0, samples * 2, (jbyte *) pcm);
    int n = g722_encode(c->enc, code, pcm, samples);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) code);
    free(pcm);
    free(code);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g722_x8664_G72216_decode(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    g722_t *c = (g722_t *) (intptr_t) pointer;
    jsize len = (*env)->GetArrayLength(env, in);
    uint8_t *code = malloc(len + 1);
    int16_t *pcm = malloc((len * 2 + 1) * sizeof(int16_t));  /* at most 2 samples a byte at 64 kbit/s */
    (*env)->GetByteArrayRegion(env, in, 0, len, (jbyte *) code);
    int n = g722_decode(c->dec, pcm, code, len);
    jbyteArray out = (*env)->NewByteArray(env, n * 2);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n * 2, (jbyte *) pcm);
    free(code);
    free(pcm);
    return out;
}
