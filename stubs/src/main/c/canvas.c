/*
 * Stands in for the native mixer canvas library "canvas" (NativeCanvas): draws I420 frames into the
 * canvas frame buffer it is given, as AbstractCanvas.drawFrame calls it: write(source, its width,
 * its height, layout width, layout height, x, y, crop). Without crop the frame is scaled to the
 * layout size (libswscale); with crop it keeps its size, centred in the layout box and cut to it.
 * Whatever falls outside the canvas is left out. clear paints the canvas black.
 */
// LIBS: -lswscale -lavutil
#include "avvideo.h"
#include "com_norvanix_media_mixer_video_presentation_canvas_NativeCanvas.h"

typedef struct {
    uint8_t *buf;
    int w, h;
    struct SwsContext *sws;
    uint8_t *tmp;
    int tmp_size;
} canvas_t;

/* Copies a w x h block of src (sw x sh) from (sx, sy) to (dx, dy) of the canvas, clipped to it. */
static void copy_block(canvas_t *c, const uint8_t *src, int sw, int sh, int sx, int sy, int w, int h, int dx, int dy)
{
    if (dx < 0) { sx -= dx; w += dx; dx = 0; }
    if (dy < 0) { sy -= dy; h += dy; dy = 0; }
    if (dx + w > c->w) w = c->w - dx;
    if (dy + h > c->h) h = c->h - dy;
    if (w <= 0 || h <= 0) return;
    uint8_t *s[4], *d[4];
    int sl[4], dl[4];
    i420_planes((uint8_t *) src, sw, sh, s, sl);
    i420_planes(c->buf, c->w, c->h, d, dl);
    for (int p = 0; p < 3; p++) {
        int k = p ? 1 : 0;   /* chroma planes are halved */
        int rows = (h + k) >> k, cols = (w + k) >> k;
        for (int y = 0; y < rows; y++)
            memcpy(d[p] + ((dy >> k) + y) * dl[p] + (dx >> k), s[p] + ((sy >> k) + y) * sl[p] + (sx >> k), cols);
    }
}

JNIEXPORT jlong JNICALL Java_com_norvanix_media_mixer_video_presentation_canvas_NativeCanvas_create(JNIEnv *env,
        jobject self, jobject dst, jint width, jint height)
{
    uint8_t *buf = dst ? (*env)->GetDirectBufferAddress(env, dst) : NULL;
    if (!buf || width <= 0 || height <= 0) {
        av_throw(env, "Canvas needs a direct frame buffer");
        return 0;
    }
    canvas_t *c = calloc(1, sizeof *c);
    c->buf = buf;
    c->w = width;
    c->h = height;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_norvanix_media_mixer_video_presentation_canvas_NativeCanvas_write(JNIEnv *env,
        jobject self, jlong ptr, jobject source, jint src_w, jint src_h, jint box_w, jint box_h, jint x, jint y,
        jboolean crop)
{
    canvas_t *c = (canvas_t *) (intptr_t) ptr;
    jbyteArray arr;
    uint8_t *src = av_buffer_bytes(env, source, &arr);
    x &= ~1;
    y &= ~1;
    if (!c || !src || src_w <= 0 || src_h <= 0 || box_w <= 0 || box_h <= 0) {
        av_buffer_release(env, arr, src, JNI_ABORT);
        return;
    }
    if (crop) {
        int w = (src_w < box_w ? src_w : box_w) & ~1, h = (src_h < box_h ? src_h : box_h) & ~1;
        copy_block(c, src, src_w, src_h, ((src_w - w) / 2) & ~1, ((src_h - h) / 2) & ~1, w, h,
                   x + (((box_w - w) / 2) & ~1), y + (((box_h - h) / 2) & ~1));
    } else if (src_w == box_w && src_h == box_h) {
        copy_block(c, src, src_w, src_h, 0, 0, src_w, src_h, x, y);
    } else {
        int size = i420_size(box_w, box_h);
        if (size > c->tmp_size) {
            free(c->tmp);
            c->tmp = malloc(size);
            c->tmp_size = size;
        }
        uint8_t *s[4], *d[4];
        int sl[4], dl[4];
        i420_planes(src, src_w, src_h, s, sl);
        i420_planes(c->tmp, box_w, box_h, d, dl);
        if (av_convert(&c->sws, s, sl, src_w, src_h, AV_PIX_FMT_YUV420P, d, dl, box_w, box_h, AV_PIX_FMT_YUV420P) == 0)
            copy_block(c, c->tmp, box_w, box_h, 0, 0, box_w, box_h, x, y);
    }
    av_buffer_release(env, arr, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_mixer_video_presentation_canvas_NativeCanvas_clear(JNIEnv *env,
        jobject self, jlong ptr)
{
    canvas_t *c = (canvas_t *) (intptr_t) ptr;
    if (!c) return;
    memset(c->buf, 16, c->w * c->h);
    memset(c->buf + c->w * c->h, 128, i420_size(c->w, c->h) - c->w * c->h);
}

JNIEXPORT void JNICALL Java_com_norvanix_media_mixer_video_presentation_canvas_NativeCanvas_destroy(JNIEnv *env,
        jobject self, jlong ptr)
{
    canvas_t *c = (canvas_t *) (intptr_t) ptr;
    if (!c) return;
    sws_freeContext(c->sws);
    free(c->tmp);
    free(c);
}
