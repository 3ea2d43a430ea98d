/*
 * Stands in for the native output writer library "fpow" (FFOutputWriter): libavformat muxing of
 * coded audio and video (H.264 Annex B, VP8; AAC, Speex, Vorbis, Opus, G.711) into the file or URL
 * it is given: the format follows the name (mp4, flv, webm, ts...), rtmp:// URLs get flv with the
 * stream name appended, and hls=true gives an HLS playlist with its segments.
 * Timestamps come as FFOutputWriter converts them: in the stream time base for mp4 and HLS
 * (TimestampUnit.SAMPLES; audio on the 90 kHz clock in HLS with video), in milliseconds otherwise.
 * The header is written with the first packet; for H.264 without extradata, with the first key
 * frame, whose parameter sets become the extradata.
 */
// LIBS: -lavformat -lavcodec -lavutil
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>
#include "com_norvanix_media_output_ffmpeg_FFOutputWriter.h"

typedef struct {
    AVFormatContext *fmt;
    AVStream *audio, *video;
    AVRational audio_tb, video_tb;
    AVPacket *pkt;
    AVDictionary *io_opts;
    int header;
} writer_t;

static enum AVCodecID codec_of(const char *n)
{
    if (!strcasecmp(n, "H264")) return AV_CODEC_ID_H264;
    if (!strcasecmp(n, "VP8")) return AV_CODEC_ID_VP8;
    if (!strcasecmp(n, "mpeg4-generic") || !strcasecmp(n, "AAC")) return AV_CODEC_ID_AAC;
    if (!strcasecmp(n, "speex")) return AV_CODEC_ID_SPEEX;
    if (!strcasecmp(n, "vorbis")) return AV_CODEC_ID_VORBIS;
    if (!strcasecmp(n, "opus")) return AV_CODEC_ID_OPUS;
    if (!strcasecmp(n, "PCMU")) return AV_CODEC_ID_PCM_MULAW;
    if (!strcasecmp(n, "PCMA")) return AV_CODEC_ID_PCM_ALAW;
    return AV_CODEC_ID_NONE;
}

static jobject get(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static int get_int(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void get_string(JNIEnv *env, jobject o, const char *name, char *buf, int n)
{
    jstring s = get(env, o, name, "Ljava/lang/String;");
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, n, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static AVRational get_tb(JNIEnv *env, jobject cfg)
{
    jobject r = get(env, cfg, "timeBase", "Lcom/norvanix/media/utils/AVRational;");
    AVRational tb = {r ? get_int(env, r, "numerator") : 1, r ? get_int(env, r, "denominator") : 90000};
    return tb.num > 0 && tb.den > 0 ? tb : (AVRational) {1, 90000};
}

static void set_extradata(AVCodecParameters *par, const uint8_t *data, int len)
{
    av_freep(&par->extradata);
    par->extradata_size = 0;
    if (len <= 0) return;
    par->extradata = av_mallocz(len + AV_INPUT_BUFFER_PADDING_SIZE);
    memcpy(par->extradata, data, len);
    par->extradata_size = len;
}

static void set_extradata_array(JNIEnv *env, AVCodecParameters *par, jbyteArray a)
{
    if (!a) return;
    int len = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    set_extradata(par, (uint8_t *) b, len);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

static int next_start_code(const uint8_t *p, int i, int len)
{
    for (; i + 2 < len; i++)
        if (!p[i] && !p[i + 1] && p[i + 2] == 1) return i;
    return len;
}

/* The SPS and PPS NAL units of an Annex B frame, as Annex B extradata. */
static void h264_parameter_sets(AVCodecParameters *par, const uint8_t *p, int len)
{
    uint8_t *out = av_malloc(len + 64);
    int n = 0;
    for (int i = next_start_code(p, 0, len); i < len;) {
        int start = i + 3, next = next_start_code(p, start, len), end = next;
        if (end < len && end > start && !p[end - 1]) end--;   /* the zero of a 4-byte start code */
        int type = start < len ? p[start] & 0x1f : 0;
        if (type == 7 || type == 8) {
            memcpy(out + n, "\0\0\0\1", 4);
            memcpy(out + n + 4, p + start, end - start);
            n += 4 + end - start;
        }
        i = next;
    }
    set_extradata(par, out, n);
    av_free(out);
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_open(JNIEnv *env, jobject self,
        jstring jname, jstring jid, jstring jtype, jobject audio, jobject video, jboolean hls, jobject hls_config,
        jint bufsize)
{
    char name[2048], id[512], type[64], codec[64];
    const char *c = (*env)->GetStringUTFChars(env, jname, NULL);
    snprintf(name, sizeof name, "%s", c);
    (*env)->ReleaseStringUTFChars(env, jname, c);
    id[0] = type[0] = 0;
    if (jid) { c = (*env)->GetStringUTFChars(env, jid, NULL); snprintf(id, sizeof id, "%s", c); (*env)->ReleaseStringUTFChars(env, jid, c); }
    if (jtype) { c = (*env)->GetStringUTFChars(env, jtype, NULL); snprintf(type, sizeof type, "%s", c); (*env)->ReleaseStringUTFChars(env, jtype, c); }
    int rtmp = !strncasecmp(name, "rtmp", 4);
    if (rtmp && id[0]) snprintf(name + strlen(name), sizeof name - strlen(name), "/%s", id);
    int samples = hls || strstr(name, ".mp4");

    writer_t *w = calloc(1, sizeof *w);
    if (avformat_alloc_output_context2(&w->fmt, NULL, hls ? "hls" : rtmp ? "flv" : NULL, name) < 0) {
        free(w);
        return 0;
    }
    if (video) {
        get_string(env, video, "codec", codec, sizeof codec);
        w->video = avformat_new_stream(w->fmt, NULL);
        AVCodecParameters *par = w->video->codecpar;
        par->codec_type = AVMEDIA_TYPE_VIDEO;
        par->codec_id = codec_of(codec);
        par->width = get_int(env, video, "width");
        par->height = get_int(env, video, "height");
        set_extradata_array(env, par, get(env, video, "extradata", "[B"));
        w->video_tb = samples ? get_tb(env, video) : (AVRational) {1, 1000};
        w->video->time_base = w->video_tb;
    }
    if (audio) {
        get_string(env, audio, "codec", codec, sizeof codec);
        w->audio = avformat_new_stream(w->fmt, NULL);
        AVCodecParameters *par = w->audio->codecpar;
        AVRational tb = get_tb(env, audio);
        par->codec_type = AVMEDIA_TYPE_AUDIO;
        par->codec_id = codec_of(codec);
        par->sample_rate = tb.den;
        av_channel_layout_default(&par->ch_layout, get_int(env, audio, "channels"));
        if (par->codec_id == AV_CODEC_ID_AAC) par->frame_size = 1024;
        set_extradata_array(env, par, get(env, audio, "extradata", "[B"));
        w->audio_tb = !samples ? (AVRational) {1, 1000} : hls && video ? (AVRational) {1, 90000} : tb;
        w->audio->time_base = w->audio_tb;
    }
    if (hls && hls_config) {
        char v[16];
        snprintf(v, sizeof v, "%d", get_int(env, hls_config, "hls_time"));
        if (get_int(env, hls_config, "hls_time") > 0) av_opt_set(w->fmt->priv_data, "hls_time", v, 0);
        av_opt_set_int(w->fmt->priv_data, "hls_list_size", get_int(env, hls_config, "hls_list_size"), 0);
    }
    if (rtmp && type[0]) av_dict_set(&w->io_opts, "rtmp_live", type, 0);
    if (bufsize > 0) av_dict_set_int(&w->io_opts, "send_buffer_size", bufsize, 0);
    w->pkt = av_packet_alloc();
    return (jlong) (intptr_t) w;
}

/* Connects to or creates the output; the header follows with the first packet. */
JNIEXPORT jint JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_initialize(JNIEnv *env, jobject self, jlong ptr)
{
    writer_t *w = (writer_t *) (intptr_t) ptr;
    if (!w) return -1;
    if (w->fmt->oformat->flags & AVFMT_NOFILE) return 0;
    return avio_open2(&w->fmt->pb, w->fmt->url, AVIO_FLAG_WRITE, NULL, &w->io_opts) < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_updateAudioExtraData(JNIEnv *env,
        jobject self, jlong ptr, jbyteArray extradata)
{
    writer_t *w = (writer_t *) (intptr_t) ptr;
    if (w && w->audio && !w->header) set_extradata_array(env, w->audio->codecpar, extradata);
}

static void write_packet(JNIEnv *env, writer_t *w, AVStream *st, AVRational tb, jbyteArray buffer, jlong ts, int key)
{
    if (!w || !st || !buffer) return;
    int len = (*env)->GetArrayLength(env, buffer);
    jbyte *b = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (!w->header) {
        AVCodecParameters *vp = w->video ? w->video->codecpar : NULL;
        if (vp && vp->codec_id == AV_CODEC_ID_H264 && !vp->extradata_size) {
            if (st == w->video && key) h264_parameter_sets(vp, (uint8_t *) b, len);
            if (!vp->extradata_size) goto done;   /* nothing is written before the first key frame */
        }
        if (avformat_write_header(w->fmt, NULL) < 0) goto done;
        w->header = 1;
    }
    if (len > 0 && av_new_packet(w->pkt, len) == 0) {
        memcpy(w->pkt->data, b, len);
        w->pkt->stream_index = st->index;
        w->pkt->pts = w->pkt->dts = av_rescale_q(ts, tb, st->time_base);
        if (key) w->pkt->flags |= AV_PKT_FLAG_KEY;
        av_interleaved_write_frame(w->fmt, w->pkt);
        av_packet_unref(w->pkt);
    }
done:
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_writeAudio(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray buffer, jlong ts)
{
    writer_t *w = (writer_t *) (intptr_t) ptr;
    if (w) write_packet(env, w, w->audio, w->audio_tb, buffer, ts, 1);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_writeVideo(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray buffer, jlong ts, jint intraframe)
{
    writer_t *w = (writer_t *) (intptr_t) ptr;
    if (w) write_packet(env, w, w->video, w->video_tb, buffer, ts, intraframe);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_output_ffmpeg_FFOutputWriter_close(JNIEnv *env, jobject self, jlong ptr)
{
    writer_t *w = (writer_t *) (intptr_t) ptr;
    if (!w) return;
    if (w->header) av_write_trailer(w->fmt);
    if (!(w->fmt->oformat->flags & AVFMT_NOFILE)) avio_closep(&w->fmt->pb);
    avformat_free_context(w->fmt);
    av_packet_free(&w->pkt);
    av_dict_free(&w->io_opts);
    free(w);
}
