/*
 * Stand-in for the native library astra_uvc_rgb, the Astra RGB camera over USB Video Class.
 * Instead of a device it serves the JPEG file named by the system property astra.rgb.jpeg, as a
 * 30 fps stream, in the packet layout AstraUvcColorStream reads: bytes 0-8 the packet marker
 * (milliseconds since open), bytes 8-16 the CLOCK_BOOTTIME timestamp in ns, then the JPEG.
 */
#include <stdio.h>
#include <stdlib.h>
#include "stub_common.h"

typedef struct {
    unsigned char *jpeg;
    long size;
    int64_t opened_ns;
    int64_t period_ns;
} rgb_stream;

JNIEXPORT jlong JNICALL
Java_com_garnonex_astra_dramedex_AstraUvcColorStream_nativeOpen(JNIEnv *env, jclass cls, jint fd,
                                                                jint width, jint height, jint fps) {
    (void) cls; (void) fd; (void) width; (void) height;
    char path[4096];
    stub_property(env, "astra.rgb.jpeg", path, sizeof path);
    FILE *file = path[0] ? fopen(path, "rb") : NULL;
    if (file == NULL || fps <= 0) {
        if (file) fclose(file);
        return 0;
    }
    rgb_stream *stream = calloc(1, sizeof *stream);
    fseek(file, 0, SEEK_END);
    stream->size = ftell(file);
    fseek(file, 0, SEEK_SET);
    stream->jpeg = malloc(stream->size > 0 ? stream->size : 1);
    if (stream->size <= 0 || fread(stream->jpeg, 1, stream->size, file) != (size_t) stream->size) {
        fclose(file);
        free(stream->jpeg);
        free(stream);
        return 0;
    }
    fclose(file);
    stream->opened_ns = stub_now_ns();
    stream->period_ns = 1000000000LL / fps;
    return (jlong) (intptr_t) stream;
}

/* Waits for the first frame after the one marked last_ms; null when it is not due within timeout_ms. */
JNIEXPORT jbyteArray JNICALL
Java_com_garnonex_astra_dramedex_AstraUvcColorStream_nativeWaitPacket(JNIEnv *env, jclass cls,
                                                                      jlong handle, jlong last_ms,
                                                                      jint timeout_ms) {
    (void) cls;
    rgb_stream *stream = (rgb_stream *) (intptr_t) handle;
    if (stream == NULL) return NULL;
    int64_t now = stub_now_ns();
    int64_t index = (now - stream->opened_ns) / stream->period_ns + 1;
    int64_t after_last = (last_ms * 1000000LL) / stream->period_ns + 1;
    if (index < after_last) index = after_last;
    int64_t due = stream->opened_ns + index * stream->period_ns;
    if (due - now > (int64_t) timeout_ms * 1000000LL) {
        stub_sleep_until(now + (int64_t) timeout_ms * 1000000LL);
        return NULL;
    }
    stub_sleep_until(due);
    jbyteArray packet = (*env)->NewByteArray(env, (jsize) (16 + stream->size));
    unsigned char header[16];
    stub_put_le64(header, (index * stream->period_ns) / 1000000LL);
    stub_put_le64(header + 8, due);
    (*env)->SetByteArrayRegion(env, packet, 0, 16, (const jbyte *) header);
    (*env)->SetByteArrayRegion(env, packet, 16, (jsize) stream->size, (const jbyte *) stream->jpeg);
    return packet;
}

JNIEXPORT void JNICALL
Java_com_garnonex_astra_dramedex_AstraUvcColorStream_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    rgb_stream *stream = (rgb_stream *) (intptr_t) handle;
    if (stream == NULL) return;
    free(stream->jpeg);
    free(stream);
}
