/*
 * Thin Java wrapper over a native GIF encoder loaded from the gifgenerator library: set up a
 * recording, feed raw frame bytes one at a time, then write the result to a file.
 */
package co.garlador.garlador;

class GifGenerator {

    static {
        System.loadLibrary("gifgenerator");
    }

    public void startRecording(int numFrames, int newWidth, int newHeight, int cropX, int cropY) {
        // Arguments are reordered here: the size goes first and numFrames becomes the native
        // maxFrames argument.
        this.native_initializeGifRecording(newWidth, newHeight, numFrames, cropX, cropY);
    }

    public void captureFrame(byte[] bytes, int width, int height) {
        this.native_captureFrame(bytes, width, height);
    }

    public boolean persistGif(String fileName) {
        return this.native_persistGif(fileName);
    }

    private native void native_initializeGifRecording(int width, int height, int maxFrames, int cropX, int cropY);

    private native void native_captureFrame(byte[] bytes, int width, int height);

    private native boolean native_persistGif(String fileName);

}
