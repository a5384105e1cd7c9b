/*
 * Stand-in for the native library "client": the GoodIP client engine, which talks to the
 * service's server and its dongles, and the leaf proxy inside it. Neither can be had here.
 * It keeps what ClientPlugin and VPNService hand it and grants nothing: no server, no permission.
 * It prints nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static char *key;
static int port;
static int leaf_running;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;

JNIEXPORT void JNICALL Java_network_goodip_capacitor_client_ClientPlugin_jni_1key(JNIEnv *env, jobject self, jstring k) {
    free(key);
    key = NULL;
    if (k != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, k, NULL);
        key = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, k, chars);
    }
}

/* No server answers here, so no dongle grants a permission. */
JNIEXPORT jint JNICALL Java_network_goodip_capacitor_client_ClientPlugin_jni_1initiator(JNIEnv *env, jobject self,
        jstring dongleID, jstring subID, jboolean forceServerDNS, jboolean forceUDP, jstring userID) {
    return 0;
}

JNIEXPORT void JNICALL Java_network_goodip_capacitor_client_ClientPlugin_jni_1forwardTraffic(JNIEnv *env, jclass cls, jint p) {
    port = p;
}

JNIEXPORT void JNICALL Java_network_goodip_capacitor_client_ClientPlugin_jni_1stopTraffic(JNIEnv *env, jclass cls) {
    port = 0;
}

/* The proxy runs until leafStop. */
JNIEXPORT jint JNICALL Java_network_goodip_capacitor_client_VPNService_leafStart(JNIEnv *env, jobject self, jstring config) {
    pthread_mutex_lock(&lock);
    leaf_running = 1;
    while (leaf_running) {
        pthread_cond_wait(&stopped, &lock);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_network_goodip_capacitor_client_VPNService_leafStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    leaf_running = 0;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
    return 0;
}
