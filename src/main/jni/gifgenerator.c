/*
 * libgifgenerator: GifGenerator's native side. Keeps the newest maxFrames frames, cropped and
 * scaled to width x height, and writes them as a looping GIF89a with giflib.
 */
#include <jni.h>
#include <stdbool.h>
#include <stdlib.h>
#include <gif_lib.h>

static int width, height, maxFrames, cropX, cropY;
/* A ring of frames, each three planes of width * height bytes: red, green, blue. */
static GifByteType **frames;
static int frameCount, oldest;

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1initializeGifRecording(JNIEnv *env, jobject self,
        jint newWidth, jint newHeight, jint newMaxFrames, jint newCropX, jint newCropY) {
    for (int i = 0; i < maxFrames; i++) {
        free(frames[i]);
    }
    free(frames);
    width = newWidth;
    height = newHeight;
    maxFrames = newMaxFrames > 0 ? newMaxFrames : 0;
    cropX = newCropX;
    cropY = newCropY;
    frames = calloc(maxFrames, sizeof(GifByteType *));
    frameCount = oldest = 0;
}

JNIEXPORT void JNICALL
Java_co_garlador_garlador_GifGenerator_native_1captureFrame(JNIEnv *env, jobject self,
        jbyteArray bytes, jint frameWidth, jint frameHeight) {
    int partWidth = frameWidth - 2 * cropX, partHeight = frameHeight - 2 * cropY, size = width * height;
    if (maxFrames == 0 || size <= 0 || partWidth <= 0 || partHeight <= 0
            || (*env)->GetArrayLength(env, bytes) < frameWidth * frameHeight * 4) {
        return;
    }
    int slot = (oldest + frameCount) % maxFrames;
    if (frameCount < maxFrames) {
        frameCount++;
        frames[slot] = malloc((size_t) size * 3);
    } else {
        oldest = (oldest + 1) % maxFrames;
    }
    jbyte *pixels = (*env)->GetByteArrayElements(env, bytes, NULL);
    for (int i = 0; i < size; i++) {
        int sourceX = cropX + i % width * partWidth / width;
        int sourceY = cropY + i / width * partHeight / height;
        for (int c = 0; c < 3; c++) {
            frames[slot][c * size + i] = (GifByteType) pixels[(sourceY * frameWidth + sourceX) * 4 + c];
        }
    }
    (*env)->ReleaseByteArrayElements(env, bytes, pixels, JNI_ABORT);
}

/* One frame, quantised to its own 256-colour map, shown for 100 ms. */
static bool putFrame(GifFileType *gif, GifByteType *frame, GifByteType *indexes) {
    int size = width * height, colorCount = 256;
    GifColorType colors[256] = {{0}};
    GraphicsControlBlock control = {DISPOSAL_UNSPECIFIED, false, 10, NO_TRANSPARENT_COLOR};
    GifByteType extension[4];
    EGifGCBToExtension(&control, extension);
    if (GifQuantizeBuffer(width, height, &colorCount, frame, frame + size, frame + 2 * size,
            indexes, colors) != GIF_OK) {
        return false;
    }
    ColorMapObject *map = GifMakeMapObject(256, colors);
    bool ok = EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, sizeof extension, extension) == GIF_OK
            && EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_OK;
    for (int y = 0; ok && y < height; y++) {
        ok = EGifPutLine(gif, indexes + y * width, width) == GIF_OK;
    }
    GifFreeMapObject(map);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_co_garlador_garlador_GifGenerator_native_1persistGif(JNIEnv *env, jobject self, jstring fileName) {
    if (frameCount == 0) {
        return JNI_FALSE;
    }
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    int error;
    GifFileType *gif = EGifOpenFileName(name, false, &error);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (gif == NULL) {
        return JNI_FALSE;
    }
    EGifSetGifVersion(gif, true);
    GifByteType loop[3] = {1, 0, 0}; /* NETSCAPE2.0: loop forever */
    bool ok = EGifPutScreenDesc(gif, width, height, 8, 0, NULL) == GIF_OK
            && EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
            && EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_OK
            && EGifPutExtensionBlock(gif, sizeof loop, loop) == GIF_OK
            && EGifPutExtensionTrailer(gif) == GIF_OK;
    GifByteType *indexes = malloc((size_t) width * height);
    for (int i = 0; ok && i < frameCount; i++) {
        ok = putFrame(gif, frames[(oldest + i) % maxFrames], indexes);
    }
    free(indexes);
    return EGifCloseFile(gif, &error) == GIF_OK && ok ? JNI_TRUE : JNI_FALSE;
}
