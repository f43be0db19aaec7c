/*
 * Stand-in for the Astra depth sensor's native library. It renders 640x480 depth frames in mm of
 * the scene the system property astra.depth.scene describes, at 30 fps:
 *   "floor=<mm at the bottom row>,slope=<mm more per row upward>,box=<left>:<top>:<right>:<bottom>:<mm>"
 * (any part may be left out; defaults: floor=1200, slope=2, box=240:150:400:330:950), a floor plane
 * that recedes toward the top of the image with a box standing on it. Packets are bytes 0-8 the
 * CLOCK_BOOTTIME timestamp in ns, bytes 8-16 the frame counter, then the depth as uint16 LE.
 */
#include <stdio.h>
#include <stdlib.h>
#include "stub_common.h"

#define DEPTH_W 640
#define DEPTH_H 480

typedef struct {
    int64_t opened_ns;
    int64_t period_ns;
    int64_t last_index;
    int floor_mm, slope, left, top, right, bottom, box_mm;
    unsigned char packet[16 + DEPTH_W * DEPTH_H * 2];
} depth_stream;

static void parse_scene(depth_stream *s, const char *text) {
    s->floor_mm = 1200; s->slope = 2;
    s->left = 240; s->top = 150; s->right = 400; s->bottom = 330; s->box_mm = 950;
    const char *part;
    if ((part = strstr(text, "floor=")) != NULL) sscanf(part, "floor=%d", &s->floor_mm);
    if ((part = strstr(text, "slope=")) != NULL) sscanf(part, "slope=%d", &s->slope);
    if ((part = strstr(text, "box=")) != NULL)
        sscanf(part, "box=%d:%d:%d:%d:%d", &s->left, &s->top, &s->right, &s->bottom, &s->box_mm);
}

JNIEXPORT jlong JNICALL
Java_com_garnonex_astra_dramedex_AstraDepthStream_nativeOpen(JNIEnv *env, jclass cls, jint fd,
                                                             jint width, jint height, jint fps) {
    (void) cls; (void) fd;
    if (width != DEPTH_W || height != DEPTH_H || fps <= 0) return 0;
    char scene[512];
    stub_property(env, "astra.depth.scene", scene, sizeof scene);
    depth_stream *stream = calloc(1, sizeof *stream);
    parse_scene(stream, scene);
    stream->opened_ns = stub_now_ns();
    stream->period_ns = 1000000000LL / fps;
    return (jlong) (intptr_t) stream;
}

/* The next frame after the last one read; null when it is not due within timeout_ms. */
JNIEXPORT jbyteArray JNICALL
Java_com_garnonex_astra_dramedex_AstraDepthStream_nativeReadFrame(JNIEnv *env, jclass cls,
                                                                  jlong handle, jint timeout_ms) {
    (void) cls;
    depth_stream *s = (depth_stream *) (intptr_t) handle;
    if (s == NULL) return NULL;
    int64_t now = stub_now_ns();
    int64_t index = (now - s->opened_ns) / s->period_ns + 1;
    if (index <= s->last_index) index = s->last_index + 1;
    int64_t due = s->opened_ns + index * s->period_ns;
    if (due - now > (int64_t) timeout_ms * 1000000LL) {
        stub_sleep_until(now + (int64_t) timeout_ms * 1000000LL);
        return NULL;
    }
    stub_sleep_until(due);
    s->last_index = index;
    unsigned char *packet = s->packet;
    stub_put_le64(packet, due);
    stub_put_le64(packet + 8, index);
    for (int y = 0; y < DEPTH_H; y++) {
        for (int x = 0; x < DEPTH_W; x++) {
            int inside = x >= s->left && x < s->right && y >= s->top && y < s->bottom;
            int mm = inside ? s->box_mm : s->floor_mm + (DEPTH_H - 1 - y) * s->slope;
            unsigned char *out = packet + 16 + 2 * (y * DEPTH_W + x);
            out[0] = (unsigned char) (mm & 0xff);
            out[1] = (unsigned char) ((mm >> 8) & 0xff);
        }
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) sizeof s->packet);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) sizeof s->packet, (const jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL
Java_com_garnonex_astra_dramedex_AstraDepthStream_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    free((depth_stream *) (intptr_t) handle);
}
