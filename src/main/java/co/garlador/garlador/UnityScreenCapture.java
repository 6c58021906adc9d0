package co.garlador.garlador;

/**
 * The capture a Unity game gets. It draws as ScreenCapture does; what sets it apart is that
 * Recording signals the native capture semaphore, which the engine's render thread waits on,
 * before each of its frames.
 */
class UnityScreenCapture extends ScreenCapture {
}
