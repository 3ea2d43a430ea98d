/*
 * Stands in for the native video decoder library "jni_decoder" (FFDecoderNative): libavcodec
 * decoders (H.264, VP8, PNG, MPEG-1, H.263) giving I420 frames scaled to the size asked for, in
 * DecoderResults whose buffers come from per-size pools when the pool is on (BufferProviderStats).
 */
// LIBS: -lavcodec -lavutil -lswscale -lpthread
#include <pthread.h>
#include "avvideo.h"
#include "com_norvanix_media_transcoder_ffmpeg_FFDecoderNative.h"

typedef struct {
    vdec_t dec;
    struct SwsContext *sws;
    int dst_w, dst_h;
} decoder_t;

/* ---- picture buffers: plain malloc, or pools of one size each ---- */
typedef struct pool {
    int w, h, leased, allocated;
    struct pbuf *free;
    struct pool *next;
} pool_t;

typedef struct pbuf {
    pool_t *pool;
    struct pbuf *next;
    char pad[48];   /* keeps the picture 64-byte aligned */
} pbuf_t;

static pthread_mutex_t pool_lock = PTHREAD_MUTEX_INITIALIZER;
static pool_t *pools;
static int pool_enabled;

static uint8_t *buffer_get(int w, int h, jlong *ref)
{
    *ref = 0;
    if (!pool_enabled) return malloc(i420_size(w, h));
    pthread_mutex_lock(&pool_lock);
    pool_t *p = pools;
    while (p && (p->w != w || p->h != h)) p = p->next;
    if (!p) {
        p = calloc(1, sizeof *p);
        p->w = w;
        p->h = h;
        p->next = pools;
        pools = p;
    }
    pbuf_t *b = p->free;
    if (b) {
        p->free = b->next;
    } else {
        b = malloc(sizeof *b + i420_size(w, h));
        b->pool = p;
        p->allocated++;
    }
    p->leased++;
    pthread_mutex_unlock(&pool_lock);
    *ref = (jlong) (intptr_t) b;
    return (uint8_t *) (b + 1);
}

static void buffer_put(uint8_t *data, jlong ref)
{
    if (!ref) {
        free(data);
        return;
    }
    pbuf_t *b = (pbuf_t *) (intptr_t) ref;
    pthread_mutex_lock(&pool_lock);
    b->pool->leased--;
    b->next = b->pool->free;
    b->pool->free = b;
    pthread_mutex_unlock(&pool_lock);
}

static jobject frame_result(JNIEnv *env, decoder_t *d, AVFrame *f)
{
    int w = (d->dst_w > 0 ? d->dst_w : f->width) & ~1, h = (d->dst_h > 0 ? d->dst_h : f->height) & ~1;
    if (w <= 0 || h <= 0) return NULL;
    jlong ref;
    uint8_t *buf = buffer_get(w, h, &ref);
    uint8_t *data[4];
    int lines[4];
    i420_planes(buf, w, h, data, lines);
    if (av_convert(&d->sws, f->data, f->linesize, f->width, f->height, f->format, data, lines, w, h,
                   AV_PIX_FMT_YUV420P) < 0) {
        buffer_put(buf, ref);
        return NULL;
    }
    return av_decoder_result(env, buf, w, h, f->pts, av_pic_type(f), ref);
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_open(JNIEnv *env, jobject self,
        jstring codec, jint debug, jint den, jint num, jint height, jint width, jstring priority,
        jint second_thread_threshold, jint max_threads)
{
    char name[32];
    av_jstring(env, codec, name, sizeof name);
    decoder_t *d = calloc(1, sizeof *d);
    d->dec.id = av_codec_of(name);
    d->dec.threads = max_threads > 1 && width * height >= second_thread_threshold ? max_threads : 1;
    d->dst_w = width;
    d->dst_h = height;
    if (d->dec.id == AV_CODEC_ID_NONE || vdec_open(&d->dec, NULL, 0) < 0) {
        vdec_close(&d->dec);
        free(d);
        av_throw(env, "Unsupported video decoder");
        return 0;
    }
    /* the backend in use, as getName reports it (DecoderBackend.FFMPEG) */
    jclass c = (*env)->FindClass(env, "com/norvanix/media/transcoder/ffmpeg/AbstractFFDecoder");
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "framework", "I"), 1);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_setExtraData(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray extra)
{
    decoder_t *d = (decoder_t *) (intptr_t) ptr;
    if (!d || !extra) return;
    int len = (*env)->GetArrayLength(env, extra);
    jbyte *b = (*env)->GetByteArrayElements(env, extra, NULL);
    if (vdec_open(&d->dec, (uint8_t *) b, len) < 0) av_throw(env, "Can not reopen decoder with extradata");
    (*env)->ReleaseByteArrayElements(env, extra, b, JNI_ABORT);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_decode(JNIEnv *env, jobject self,
        jlong ptr, jbyteArray data, jlong ts, jint width, jint height, jint frame_type)
{
    decoder_t *d = (decoder_t *) (intptr_t) ptr;
    if (!d || !data) return NULL;
    int len = (*env)->GetArrayLength(env, data);
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    AVFrame *f = vdec_decode(&d->dec, (uint8_t *) b, len, ts);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    return f ? frame_result(env, d, f) : NULL;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_close(JNIEnv *env, jobject self, jlong ptr)
{
    decoder_t *d = (decoder_t *) (intptr_t) ptr;
    if (!d) return;
    vdec_close(&d->dec);
    sws_freeContext(d->sws);
    free(d);
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_getVideoResolution(JNIEnv *env,
        jobject self, jlong ptr)
{
    decoder_t *d = (decoder_t *) (intptr_t) ptr;
    if (!d) return NULL;
    int w = d->dec.ctx && d->dec.ctx->width ? d->dec.ctx->width : d->dst_w;
    int h = d->dec.ctx && d->dec.ctx->height ? d->dec.ctx->height : d->dst_h;
    jclass c = (*env)->FindClass(env, "com/norvanix/media/transcoder/DecoderVideoResolution");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(II)V"), w, h);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_setVideoResolution(JNIEnv *env,
        jobject self, jlong ptr, jint width, jint height)
{
    decoder_t *d = (decoder_t *) (intptr_t) ptr;
    if (!d) return;
    d->dst_w = width;
    d->dst_h = height;
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static jint int_field(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static jlong long_field(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"));
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_cloneResult(JNIEnv *env, jclass cls,
        jobject result)
{
    if (!result) return NULL;
    int w = int_field(env, result, "width"), h = int_field(env, result, "height");
    jobject data = field(env, result, "data", "Ljava/nio/ByteBuffer;");
    jbyteArray arr;
    uint8_t *src = av_buffer_bytes(env, data, &arr);
    if (!src || w <= 0 || h <= 0) {
        av_buffer_release(env, arr, src, JNI_ABORT);
        av_throw(env, "Nothing to clone");
        return NULL;
    }
    jlong ref;
    uint8_t *buf = buffer_get(w, h, &ref);
    memcpy(buf, src, i420_size(w, h));
    av_buffer_release(env, arr, src, JNI_ABORT);
    jobject r = av_decoder_result(env, buf, w, h, long_field(env, result, "timecode"), int_field(env, result, "pic_type"),
                                  ref);
    jclass rc = (*env)->GetObjectClass(env, r);
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, rc, "syncTime", "J"), long_field(env, result, "syncTime"));
    return r;
}

/* Frames live in host memory only (hwFormat stays 0), so there is nothing to move. */
JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_transferResultFromDeviceToHost(
        JNIEnv *env, jclass cls, jobject result)
{
}

JNIEXPORT jobject JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_getBufferStats(JNIEnv *env, jclass cls)
{
    jclass sc = (*env)->FindClass(env, "com/norvanix/media/transcoder/buffer/YUVPoolStats");
    jclass bc = (*env)->FindClass(env, "com/norvanix/media/transcoder/buffer/BufferProviderStats");
    jobject stats = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "()V"));
    pthread_mutex_lock(&pool_lock);
    int n = 0;
    for (pool_t *p = pools; p; p = p->next) n++;
    jobjectArray arr = (*env)->NewObjectArray(env, n, sc, NULL);
    int i = 0;
    for (pool_t *p = pools; p; p = p->next, i++) {
        jobject s = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "()V"));
        (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "width", "I"), p->w);
        (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "height", "I"), p->h);
        (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "leased", "I"), p->leased);
        (*env)->SetIntField(env, s, (*env)->GetFieldID(env, sc, "allocated", "I"), p->allocated);
        (*env)->SetObjectArrayElement(env, arr, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&pool_lock);
    (*env)->SetObjectField(env, stats, (*env)->GetFieldID(env, bc, "stats",
                           "[Lcom/norvanix/media/transcoder/buffer/YUVPoolStats;"), arr);
    return stats;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_freeResult(JNIEnv *env, jclass cls,
        jobject data, jlong hw_format, jlong ref)
{
    uint8_t *p = data ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (p) buffer_put(p, ref);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_shrinkBufferPool(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&pool_lock);
    for (pool_t *p = pools; p; p = p->next) {
        while (p->free) {
            pbuf_t *b = p->free;
            p->free = b->next;
            free(b);
            p->allocated--;
        }
    }
    pthread_mutex_unlock(&pool_lock);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_configure(JNIEnv *env, jclass cls,
        jboolean enable_pool)
{
    pool_enabled = enable_pool;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_initialize(JNIEnv *env, jclass cls)
{
    av_log_set_level(AV_LOG_ERROR);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_destroy(JNIEnv *env, jclass cls)
{
    Java_com_norvanix_media_transcoder_ffmpeg_FFDecoderNative_shrinkBufferPool(env, cls);
}
