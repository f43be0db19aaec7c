/*
 * Shared by the camera stand-ins in stubs/native: the frame clock and the settings they read.
 * Frames are stamped on CLOCK_BOOTTIME, the clock SystemClock.elapsedRealtimeNanos() reads on a
 * phone, at a fixed 30 frames per second counted from the stream's open.
 */
#ifndef STUB_COMMON_H
#define STUB_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <time.h>

static int64_t stub_now_ns(void) {
    struct timespec now;
    clock_gettime(CLOCK_BOOTTIME, &now);
    return (int64_t) now.tv_sec * 1000000000LL + now.tv_nsec;
}

static void stub_sleep_until(int64_t target_ns) {
    int64_t wait = target_ns - stub_now_ns();
    if (wait <= 0) return;
    struct timespec span = { (time_t) (wait / 1000000000LL), (long) (wait % 1000000000LL) };
    nanosleep(&span, NULL);
}

/* Copies the Java system property `name` into out; an unset property leaves out empty. */
static void stub_property(JNIEnv *env, const char *name, char *out, size_t size) {
    out[0] = 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
                                                              (*env)->NewStringUTF(env, name));
    if (value == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(out, text, size - 1);
    out[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, value, text);
}

/* Little-endian 64-bit store, the layout the Java side reads. */
static void stub_put_le64(unsigned char *out, int64_t value) {
    for (int i = 0; i < 8; i++) out[i] = (unsigned char) ((uint64_t) value >> (8 * i));
}

#endif
