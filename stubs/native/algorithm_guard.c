/*
 * Stand-in for the native library algorithm_guard, which derives the key of the protected
 * algorithm assets from the application's signer. This stand-in holds no key: keyForSigner always
 * refuses (null), so the signer check of ProtectedAlgorithms stays in force.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_garnonex_astra_dramedex_ProtectedAlgorithms_keyForSigner(JNIEnv *env, jclass cls,
                                                                   jbyteArray signer_digest,
                                                                   jstring package_name) {
    (void) env; (void) cls; (void) signer_digest; (void) package_name;
    return NULL;
}
