/*
 * The native side of the JSpeex replacement (stubs/src/main/java/org/xiph/speex: SpeexEncoder and
 * SpeexDecoder): hands on to Debian's libspeex. Mode 0, 1, 2 is narrowband, wideband,
 * ultra-wideband; PCM is 16-bit little-endian mono. code() puts each whole frame of its input into
 * one packet; decode() gives back all the frames a packet holds.
 */
// LIBS: -lspeex
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <speex/speex.h>
#include "org_xiph_speex_SpeexEncoder.h"
#include "org_xiph_speex_SpeexDecoder.h"

typedef struct {
    void *st;
    SpeexBits bits;
    int frame;
} speex_t;

static speex_t *speex_open(int mode, int encoder) {
    if (mode < 0 || mode >= SPEEX_NB_MODES) return NULL;
    const SpeexMode *m = speex_lib_get_mode(mode);
    speex_t *c = calloc(1, sizeof(speex_t));
    if (!c) return NULL;
    c->st = encoder ? speex_encoder_init(m) : speex_decoder_init(m);
    speex_bits_init(&c->bits);
    if (encoder) speex_encoder_ctl(c->st, SPEEX_GET_FRAME_SIZE, &c->frame);
    else speex_decoder_ctl(c->st, SPEEX_GET_FRAME_SIZE, &c->frame);
    return c;
}

static jbyteArray bytes(JNIEnv *env, const void *data, jsize n) {
    jbyteArray out = (*env)->NewByteArray(env, n);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) data);
    return out;
}

JNIEXPORT jlong JNICALL Java_org_xiph_speex_SpeexEncoder_open(JNIEnv *env, jclass cls, jint mode, jint quality,
        jint sampleRate, jint complexity, jboolean vbr, jfloat vbrQuality) {
    speex_t *c = speex_open(mode, 1);
    if (!c) return 0;
    int q = quality, rate = sampleRate, cx = complexity, v = vbr;
    float vq = vbrQuality;
    speex_encoder_ctl(c->st, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(c->st, SPEEX_SET_SAMPLING_RATE, &rate);
    if (cx > 0) speex_encoder_ctl(c->st, SPEEX_SET_COMPLEXITY, &cx);
    speex_encoder_ctl(c->st, SPEEX_SET_VBR, &v);
    if (v) speex_encoder_ctl(c->st, SPEEX_SET_VBR_QUALITY, &vq);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jbyteArray JNICALL Java_org_xiph_speex_SpeexEncoder_code(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray in, jint offset, jint len) {
    speex_t *c = (speex_t *) (intptr_t) handle;
    int frames = len / 2 / c->frame;
    int16_t *pcm = malloc(frames * c->frame * sizeof(int16_t) + 1);
    (*env)->GetByteArrayRegion(env, in, offset, frames * c->frame * 2, (jbyte *) pcm);
    speex_bits_reset(&c->bits);
    for (int i = 0; i < frames; i++) speex_encode_int(c->st, pcm + i * c->frame, &c->bits);
    free(pcm);
    if (frames == 0) return (*env)->NewByteArray(env, 0);
    speex_bits_insert_terminator(&c->bits);
    int n = speex_bits_nbytes(&c->bits);
    char *buf = malloc(n);
    n = speex_bits_write(&c->bits, buf, n);
    jbyteArray out = bytes(env, buf, n);
    free(buf);
    return out;
}

JNIEXPORT void JNICALL Java_org_xiph_speex_SpeexEncoder_close(JNIEnv *env, jclass cls, jlong handle) {
    speex_t *c = (speex_t *) (intptr_t) handle;
    speex_encoder_destroy(c->st);
    speex_bits_destroy(&c->bits);
    free(c);
}

JNIEXPORT jlong JNICALL Java_org_xiph_speex_SpeexDecoder_open(JNIEnv *env, jclass cls, jint mode, jint sampleRate,
        jboolean enhanced) {
    speex_t *c = speex_open(mode, 0);
    if (!c) return 0;
    int rate = sampleRate, enh = enhanced;
    speex_decoder_ctl(c->st, SPEEX_SET_SAMPLING_RATE, &rate);
    speex_decoder_ctl(c->st, SPEEX_SET_ENH, &enh);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jbyteArray JNICALL Java_org_xiph_speex_SpeexDecoder_decode(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray in, jint offset, jint len) {
    speex_t *c = (speex_t *) (intptr_t) handle;
    char *data = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, in, offset, len, (jbyte *) data);
    speex_bits_read_from(&c->bits, data, len);
    free(data);
    int cap = 8, frames = 0;
    int16_t *pcm = malloc(cap * c->frame * sizeof(int16_t));
    while (speex_bits_remaining(&c->bits) >= 5) {
        if (frames == cap) pcm = realloc(pcm, (cap *= 2) * c->frame * sizeof(int16_t));
        if (speex_decode_int(c->st, &c->bits, pcm + frames * c->frame) != 0) break;
        frames++;
    }
    jbyteArray out = bytes(env, pcm, frames * c->frame * 2);
    free(pcm);
    return out;
}

JNIEXPORT void JNICALL Java_org_xiph_speex_SpeexDecoder_close(JNIEnv *env, jclass cls, jlong handle) {
    speex_t *c = (speex_t *) (intptr_t) handle;
    speex_decoder_destroy(c->st);
    speex_bits_destroy(&c->bits);
    free(c);
}
