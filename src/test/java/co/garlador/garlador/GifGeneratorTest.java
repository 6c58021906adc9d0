/*
 * Checks GifGenerator using the JDK's GIF reader. It feeds in 12x8 RGBA frames with a white
 * border, and the written file must hold only the newest frames, each cut to the 4x3 area inside
 * the border. persistGif must fail before any frame has been captured and when the target folder
 * is missing.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class GifGeneratorTest {

    /** RGBA pixels, 12 x 8, of the given colour inside a white border 2 wide and 1 high. */
    private static byte[] frame(int rgb) {
        byte[] bytes = new byte[12 * 8 * 4];
        Arrays.fill(bytes, (byte) 0xff);
        for (int y = 1; y < 7; y++) {
            for (int x = 2; x < 10; x++) {
                for (int c = 0; c < 3; c++) {
                    // Channel c = 0, 1, 2 takes bits 23-16, 15-8 and 7-0 of rgb, so the bytes run
                    // red, green, blue; alpha stays 0xff.
                    bytes[(y * 12 + x) * 4 + c] = (byte) (rgb >> (16 - 8 * c));
                }
            }
        }
        return bytes;
    }

    @Test
    public void keepsTheNewestCroppedFramesInAGifOnceItHasFramesAndAFolder() throws Exception {
        GifGenerator generator = new GifGenerator();
        // Two frames of 4x3 starting at x 2, y 1, which lies within the coloured area.
        generator.startRecording(2, 4, 3, 2, 1);
        File gif = File.createTempFile("out", ".gif");
        assertFalse(generator.persistGif(gif.getPath()));
        // Colours that GifQuantizeBuffer's 5-bit boxes keep exactly.
        int[] colors = {0xf80000, 0x00f800, 0x0000f8};
        for (int color : colors) {
            generator.captureFrame(frame(color), 12, 8);
        }
        assertFalse(generator.persistGif(new File(gif.getParent(), "missing/out.gif").getPath()));
        assertTrue(generator.persistGif(gif.getPath()));

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(2, reader.getNumImages(true));
        for (int i = 0; i < 2; i++) {
            assertEquals("4x3", reader.getWidth(i) + "x" + reader.getHeight(i));
            int[] pixels = reader.read(i).getRGB(0, 0, 4, 3, null, 0, 4);
            for (int pixel : pixels) {
                // Three frames were captured with room for two, so image i holds colors[i + 1];
                // the mask drops the alpha that getRGB adds.
                assertEquals(colors[i + 1], pixel & 0xffffff);
            }
        }
    }
}
