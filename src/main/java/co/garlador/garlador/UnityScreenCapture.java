package co.garlador.garlador;

/**
 * A Unity game's capture: Recording signals the native capture semaphore before each frame.
 */
class UnityScreenCapture extends ScreenCapture {
}
