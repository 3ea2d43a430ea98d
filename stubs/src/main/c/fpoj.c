/*
 * Stands in for the native library "fpoj" (the Opus codec behind
 * com.norvanix.media.codec.audio.opus.x8664.Opus): hands on to Debian's libopus.
 * open() reads OpusSettings (channels, bitrate, complexity) and makes one 48 kHz encoder and
 * decoder. PCM is 16-bit little-endian (or float for codeFloat), interleaved by channel.
 * Encoding: one packet a call; a block that is not an Opus frame length is padded with silence up
 * to the next one (at most 60 ms). Decoding: one packet to PCM; an empty packet is concealed as 20 ms.
 */
// LIBS: -lopus
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <opus/opus.h>
#include "com_norvanix_media_codec_audio_opus_x8664_Opus.h"

#define RATE 48000
#define MAX_PACKET 4000
#define MAX_FRAME 5760 /* 120 ms at 48 kHz */

typedef struct {
    OpusEncoder *enc;
    OpusDecoder *dec;
    int channels;
} opus_t;

static int settingsInt(JNIEnv *env, jobject settings, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, settings);
    jmethodID m = (*env)->GetMethodID(env, cls, getter, "()I");
    return m ? (*env)->CallIntMethod(env, settings, m) : 0;
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_codec_audio_opus_x8664_Opus_open(JNIEnv *env, jobject self, jobject settings) {
    int channels = settingsInt(env, settings, "getChannels");
    int bitrate = settingsInt(env, settings, "getBitrate");
    int complexity = settingsInt(env, settings, "getComplexity");
    int err = 0;
    opus_t *c = calloc(1, sizeof(opus_t));
    if (!c) return -1;
    c->channels = channels == 2 ? 2 : 1;
    c->enc = opus_encoder_create(RATE, c->channels, OPUS_APPLICATION_AUDIO, &err);
    if (err == OPUS_OK) c->dec = opus_decoder_create(RATE, c->channels, &err);
    if (err != OPUS_OK) {
        if (c->enc) opus_encoder_destroy(c->enc);
        free(c);
        return -1;
    }
    if (bitrate > 0) opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(bitrate));
    if (complexity >= 0 && complexity <= 10) opus_encoder_ctl(c->enc, OPUS_SET_COMPLEXITY(complexity));
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_codec_audio_opus_x8664_Opus_close(JNIEnv *env, jobject self, jlong pointer) {
    opus_t *c = (opus_t *) (intptr_t) pointer;
    if (pointer == 0 || pointer == -1) return;
    opus_encoder_destroy(c->enc);
    opus_decoder_destroy(c->dec);
    free(c);
}

/* the Opus frame length (samples a channel) that holds n samples: 2.5 to 60 ms */
static int frameLength(int n) {
    static const int sizes[] = {120, 240, 480, 960, 1920, 2880};
    for (int i = 0; i < 6; i++) {
        if (n <= sizes[i]) return sizes[i];
    }
    return 2880;
}

static jbyteArray packet(JNIEnv *env, const unsigned char *data, int len) {
    if (len < 0) len = 0;
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out && len > 0) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) data);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_opus_x8664_Opus_code(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    opus_t *c = (opus_t *) (intptr_t) pointer;
    unsigned char bits[MAX_PACKET];
    int samples = (*env)->GetArrayLength(env, in) / (2 * c->channels);
    int frame = frameLength(samples);
    if (samples > frame) samples = frame;
    int16_t *pcm = calloc((size_t) frame * c->channels, sizeof(int16_t));
    if (!pcm) return packet(env, bits, 0);
    (*env)->GetByteArrayRegion(env, in, 0, samples * 2 * c->channels, (jbyte *) pcm);
    int len = opus_encode(c->enc, pcm, frame, bits, MAX_PACKET);
    free(pcm);
    return packet(env, bits, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_opus_x8664_Opus_codeFloat(JNIEnv *env, jobject self, jfloatArray in, jlong pointer) {
    opus_t *c = (opus_t *) (intptr_t) pointer;
    unsigned char bits[MAX_PACKET];
    int samples = (*env)->GetArrayLength(env, in) / c->channels;
    int frame = frameLength(samples);
    if (samples > frame) samples = frame;
    float *pcm = calloc((size_t) frame * c->channels, sizeof(float));
    if (!pcm) return packet(env, bits, 0);
    (*env)->GetFloatArrayRegion(env, in, 0, samples * c->channels, pcm);
    int len = opus_encode_float(c->enc, pcm, frame, bits, MAX_PACKET);
    free(pcm);
    return packet(env, bits, len);
}

JNIEXPORT jbyteArray JNICALL Java_com_norvanix_media_codec_audio_opus_x8664_Opus_decode(JNIEnv *env, jobject self, jbyteArray in, jlong pointer) {
    opus_t *c = (opus_t *) (intptr_t) pointer;
    jsize n = (*env)->GetArrayLength(env, in);
    int16_t *pcm = malloc((size_t) MAX_FRAME * c->channels * sizeof(int16_t));
    if (!pcm) return packet(env, NULL, 0);
    jbyte *data = n > 0 ? (*env)->GetByteArrayElements(env, in, NULL) : NULL;
    /* no data: packet loss concealment of one 20 ms frame */
    int samples = opus_decode(c->dec, (const unsigned char *) data, n, pcm, n > 0 ? MAX_FRAME : 960, 0);
    if (data) (*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
    jbyteArray out = packet(env, (const unsigned char *) pcm, samples > 0 ? samples * 2 * c->channels : 0);
    free(pcm);
    return out;
}
