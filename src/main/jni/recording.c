/*
 * librecording: the capture semaphore that Recording signals before each frame of a Unity
 * capture. The game engine's render thread waits on it; the engine's side is not part of this
 * library.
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
