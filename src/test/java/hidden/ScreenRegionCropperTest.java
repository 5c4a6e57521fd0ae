/*
 * Checks how ScreenRegionCropper.cropWindowForGame treats captured windows by size. A known game
 * size is returned whole. A known size inside a window frame is cut to the inner area. Sizes that
 * fit neither give null.
 */
package hidden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ScreenRegionCropperTest {

    /**
     * Marks pixel (10, 33) red. In a framed window that is the top-left of the game area, so the
     * pixel shows whether the crop offset is right.
     */
    static BufferedImage window(int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(10, 33, 0xff0000);
        return img;
    }

    @Test
    void gameWindowsOfKnownSizesStayWholeOthersLoseTheirFrame() throws Exception {
        ScreenRegionCropper cropper = new ScreenRegionCropper();

        BufferedImage known = cropper.cropWindowForGame(new CaptureContext(window(1920, 1080), CaptureContext.Browser.CHROME), "");
        assertEquals(1920, known.getWidth());
        assertEquals(1080, known.getHeight());
        // The whole image keeps the red pixel where it was. The mask drops the alpha byte that
        // getRGB returns.
        assertEquals(0xff0000, known.getRGB(10, 33) & 0xffffff);

        // a 1920x1080 game inside a window border: 10 px each side, 33 px title bar
        BufferedImage framed = cropper.cropWindowForGame(new CaptureContext(window(1940, 1125), CaptureContext.Browser.CHROME), "");
        assertEquals(1920, framed.getWidth());
        assertEquals(1080, framed.getHeight());
        // The crop starts 10 px in and 33 px down, so the red pixel lands at (0, 0) of a 1920x1080
        // result.
        assertEquals(0xff0000, framed.getRGB(0, 0) & 0xffffff);

        // At 1000 px high, too little is left once the frame is removed, so no crop is returned.
        assertNull(cropper.cropWindowForGame(new CaptureContext(window(1940, 1000), CaptureContext.Browser.CHROME), ""));
        // 16:9 but not listed: the 33 px title bar leaves too little height
        assertNull(cropper.cropWindowForGame(new CaptureContext(window(2048, 1152), CaptureContext.Browser.CHROME), ""));
    }
}
