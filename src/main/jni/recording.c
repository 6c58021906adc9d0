/*
 * The semaphore that Recording signals before each Unity frame; the engine (not here) waits on it.
 */
#include <jni.h>
#include <semaphore.h>

sem_t garlador_capture_semaphore;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    sem_init(&garlador_capture_semaphore, 0, 0);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_Recording_native_1signalCaptureSemaphore(JNIEnv *env, jobject self) {
    sem_post(&garlador_capture_semaphore);
}
