/*
 * Stands in for the native library "fpgj" (the G.729 Annex A/B codec behind
 * com.norvanix.media.codec.audio.g729ba.x8664.G729BA): hands on to Debian's libbcg729.
 * Encoding: 80 samples (10 ms of 8 kHz 16-bit PCM) a call, 10 bytes back (no VAD, annexb=no).
 * Decoding: 10-byte frames (a trailing 2-byte SID frame as comfort noise), 160 bytes of PCM each.
 */
// LIBS: -lbcg729
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>
#include "com_norvanix_media_codec_audio_g729ba_x8664_G729BA.h"

typedef struct {
    bcg729EncoderChannelContextStruct *enc;
    bcg729DecoderChannelContextStruct *dec;
} g729_t;

#define FRAME_SAMPLES 80
#define FRAME_BYTES 10

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_open(JNIEnv *env, jobject self) {
    g729_t *c = calloc(1, sizeof(g729_t));
    if (!c) return -1;
    c->enc = initBcg729EncoderChannel(0);
    c->dec = initBcg729DecoderChannel();
    if (!c->enc || !c->dec) {
        if (c->enc) closeBcg729EncoderChannel(c->enc);
        if (c->dec) closeBcg729DecoderChannel(c->dec);
        free(c);
        return -1;
    }
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_close(JNIEnv *env, jobject self, jlong pointer) {
    g729_t *c = (g729_t *) (intptr_t) pointer;
    if (pointer == 0 || pointer == -1) return;
    closeBcg729EncoderChannel(c->enc);
    closeBcg729DecoderChannel(c->dec);
    free(c);
}

/* One 10 ms frame: 80 little-endian 16-bit samples (a short input is padded with silence). */
JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_code(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    g729_t *c = (g729_t *) (intptr_t) pointer;
    int16_t pcm[FRAME_SAMPLES];
    uint8_t bits[FRAME_BYTES];
    uint8_t len = 0;
    jsize n = (*env)->GetArrayLength(env, in);
    if (n > (jsize) sizeof(pcm)) n = sizeof(pcm);
    memset(pcm, 0, sizeof(pcm));
    memset(bits, 0, sizeof(bits));
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *) pcm);
    bcg729Encoder(c->enc, pcm, bits, &len);
    jbyteArray out = (*env)->NewByteArray(env, FRAME_BYTES);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, FRAME_BYTES, (jbyte *) bits);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_g729ba_x8664_G729BA_decode(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    g729_t *c = (g729_t *) (intptr_t) pointer;
    jsize n = (*env)->GetArrayLength(env, in);
    jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
    /* full frames, then a 2-byte SID frame; an empty payload is one erased frame */
    int frames = n / FRAME_BYTES + ((n % FRAME_BYTES) >= 2 ? 1 : 0);
    int erased = frames == 0;
    if (erased) frames = 1;
    int16_t *pcm = malloc(frames * FRAME_SAMPLES * sizeof(int16_t));
    for (int i = 0, off = 0; i < frames; i++) {
        int len = n - off >= FRAME_BYTES ? FRAME_BYTES : n - off;
        bcg729Decoder(c->dec, (uint8_t *) data + off, len, erased, !erased && len < FRAME_BYTES, 0,
                      pcm + i * FRAME_SAMPLES);
        off += len;
    }
    (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    jsize outLen = frames * FRAME_SAMPLES * 2;
    jbyteArray out = (*env)->NewByteArray(env, outLen);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, outLen, (jbyte *) pcm);
    free(pcm);
    return out;
}
