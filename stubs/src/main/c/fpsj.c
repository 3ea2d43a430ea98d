/*
 * Stands in for the native library "fpsj" (the wideband Speex codec behind
 * com.norvanix.media.codec.audio.speex2.x8664.Speex16): hands on to Debian's libspeex.
 * PCM is 16 kHz 16-bit little-endian; each whole 20 ms frame (320 samples) of the input goes into
 * one packet; a packet decodes back to all the frames it holds. open() takes its encoder settings
 * from SpeexSettings (quality, VBR, VBR quality, complexity, decoder enhancement).
 */
// LIBS: -lspeex
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <speex/speex.h>
#include "com_norvanix_media_codec_audio_speex2_x8664_Speex16.h"

typedef struct {
    void *enc;
    void *dec;
    SpeexBits encBits;
    SpeexBits decBits;
    int frame;
} speex_t;

static jint intGetter(JNIEnv *env, jobject o, const char *name, const char *sig, jint def) {
    if (!o) return def;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    if (!m) { (*env)->ExceptionClear(env); return def; }
    return sig[2] == 'Z' ? (*env)->CallBooleanMethod(env, o, m) : (*env)->CallIntMethod(env, o, m);
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_open(JNIEnv *env, jobject self, jobject settings) {
    speex_t *c = calloc(1, sizeof(speex_t));
    if (!c) return -1;
    c->enc = speex_encoder_init(&speex_wb_mode);
    c->dec = speex_decoder_init(&speex_wb_mode);
    speex_bits_init(&c->encBits);
    speex_bits_init(&c->decBits);
    speex_encoder_ctl(c->enc, SPEEX_GET_FRAME_SIZE, &c->frame);
    int quality = intGetter(env, settings, "getQuality", "()I", 8);
    int vbr = intGetter(env, settings, "isVariableBitrateEncoding", "()Z", 0);
    float vbrQuality = (float) intGetter(env, settings, "getVariableBitrateQuality", "()I", 8);
    int complexity = intGetter(env, settings, "getAlgorithmicComplexity", "()I", 4);
    int enh = intGetter(env, settings, "isEnhancedDecoder", "()Z", 1);
    speex_encoder_ctl(c->enc, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(c->enc, SPEEX_SET_VBR, &vbr);
    if (vbr) speex_encoder_ctl(c->enc, SPEEX_SET_VBR_QUALITY, &vbrQuality);
    speex_encoder_ctl(c->enc, SPEEX_SET_COMPLEXITY, &complexity);
    speex_decoder_ctl(c->dec, SPEEX_SET_ENH, &enh);
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_close(JNIEnv *env, jobject self, jlong pointer) {
    speex_t *c = (speex_t *) (intptr_t) pointer;
    if (pointer == 0 || pointer == -1) return;
    speex_encoder_destroy(c->enc);
    speex_decoder_destroy(c->dec);
    speex_bits_destroy(&c->encBits);
    speex_bits_destroy(&c->decBits);
    free(c);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_code(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    speex_t *c = (speex_t *) (intptr_t) pointer;
    jsize samples = (*env)->GetArrayLength(env, in) / 2;
    int frames = samples / c->frame;
    int16_t *pcm = malloc(samples * sizeof(int16_t) + 1);
    (*env)->GetByteArrayRegion(env, in, 0, samples * 2, (jbyte *) pcm);
    speex_bits_reset(&c->encBits);
    for (int i = 0; i < frames; i++) speex_encode_int(c->enc, pcm + i * c->frame, &c->encBits);
    free(pcm);
    if (frames == 0) return (*env)->NewByteArray(env, 0);
    speex_bits_insert_terminator(&c->encBits);
    int n = speex_bits_nbytes(&c->encBits);
    char *buf = malloc(n);
    n = speex_bits_write(&c->encBits, buf, n);
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_speex2_x8664_Speex16_decode(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    speex_t *c = (speex_t *) (intptr_t) pointer;
    jsize len = (*env)->GetArrayLength(env, in);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    speex_bits_read_from(&c->decBits, (char *) data, len);
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    int cap = 8, frames = 0;
    int16_t *pcm = malloc(cap * c->frame * sizeof(int16_t));
    while (speex_bits_remaining(&c->decBits) >= 5) {
        if (frames == cap) pcm = realloc(pcm, (cap *= 2) * c->frame * sizeof(int16_t));
        if (speex_decode_int(c->dec, &c->decBits, pcm + frames * c->frame) != 0) break;
        frames++;
    }
    jsize outLen = frames * c->frame * 2;
    jbyteArray out = (*env)->NewByteArray(env, outLen);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, outLen, (jbyte *) pcm);
    free(pcm);
    return out;
}
