/*
 * Captures a game window through ScreenshotUtil and cuts fixed screen regions out of the resulting
 * frames. Most crop methods compute x, y, width and height as a frame dimension divided by a
 * constant and floored, so the same region scales with resolution. getSubimage shares pixels with
 * the frame and throws RasterFormatException when a rectangle leaves it. cropWindowByBrowser
 * chooses border margins from the frame size or the browser and passes them to cropScaledSafe,
 * which keeps a 16:9 area or returns null; cropTestRegion then cuts a square from that area. The
 * remaining methods are scaling helpers, a weighted RGB colour distance and PNG writers.
 */
package hidden;

import au.ralsarex.apex.util.ScreenshotUtil;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class ScreenRegionCropper {
    /**
     * Does the window capture; set once by a constructor and used only by captureWindow.
     */
    private ScreenshotUtil screenshotUtil;

    /**
     * Declared to throw AWTException because building a ScreenshotUtil may raise it.
     */
    public ScreenRegionCropper() throws AWTException {
        screenshotUtil = new ScreenshotUtil();
    }

    private ScreenRegionCropper(ScreenshotUtil screenshotUtil) {
        this.screenshotUtil = screenshotUtil;
    }

    /**
     * An empty title falls back to a fixed default window title; a null title throws
     * NullPointerException at isEmpty.
     */
    public final CaptureContext captureWindow(String title) {
        return title.isEmpty() ?
                screenshotUtil.captureWindowToBufferedImage("Apex Legends") :
                screenshotUtil.captureWindowToBufferedImage(title);
    }

    /**
     * On a 1920x1080 frame this gives x 907, y 902, width 132, height 31, ending at 1039 and 933,
     * well inside the frame.
     */
    public static BufferedImage cropBottomCenterStatus(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.116)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 1.197)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 14.533)).intValue(),
                Double.valueOf(Math.floor((double)frame.getHeight() / 34.055)).intValue());
    }

    /**
     * Uses exactly the same ratios as cropTopBannerWide, so the two return the same rectangle for
     * any frame.
     */
    private static BufferedImage cropTopBannerLeft(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.996)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 42.95)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 3.0868)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 28.6333)).intValue());
    }

    private static BufferedImage cropTopLeftCorner(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 16.430)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 12.6323)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 12.524)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 20.4523)).intValue());
    }

    /**
     * Both sides are derived from the width, so the square ignores frame height. A 3840x1080 frame
     * asks for a side of 2025 rows, more than 1080, and getSubimage throws.
     */
    public static BufferedImage cropTopCenterSquare(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 4.23841059603)).intValue(),
                0,
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.895360315890)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.895360315890)).intValue());

    }

    /**
     * On a 1920x1080 frame this gives x 932, y 1033, width 56, height 31, so the box ends at row
     * 1064, just above the bottom edge.
     */
    public static BufferedImage cropBottomEdge(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.0592)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 1.045000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 33.95550)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 34.360000)).intValue());
    }

    public static BufferedImage cropTopBannerWide(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.996)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 42.95)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 3.0868)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 28.6333)).intValue());
    }

    public static BufferedImage cropUpperMidRegion(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.8311)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 2.6085)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 3.3530)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 20.4333)).intValue());
    }

    /**
     * Anchored at the origin, so only width and height scale.
     */
    public static BufferedImage cropTopLeftBox(BufferedImage frame) {
        return frame.getSubimage(
                0,
                0,
                Double.valueOf(Math.floor((double) frame.getWidth() / 4.428)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 15.339)).intValue());
    }

    /**
     * This and the next three share width and height ratios and differ only in origin. On a
     * 1920-wide frame the x values are 1564 and 1639 with width 163, so the left and right boxes
     * overlap by 88 pixels.
     */
    public static BufferedImage cropRightLowerPanel(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.2273)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 19.5227)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 39.0450)).intValue());
    }

    public static BufferedImage cropRightMidPanel(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.1708)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 20.4500)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 39.0450)).intValue());
    }

    public static BufferedImage cropRightLowerNarrow(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.2273)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 39.0450)).intValue());
    }

    public static BufferedImage cropRightUpperPanel(BufferedImage frame) {
        return frame.getSubimage(Double.valueOf(Math.floor((double) frame.getWidth() / 1.1708)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 9.1525)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 11.7538)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 39.0450)).intValue());
    }

    /**
     * On a 1920x1080 frame this is a 37x25 box starting at x 1641, y 95.
     */
    private static BufferedImage cropLeftEdgeBar(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.1699)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.3000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 50.9300)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 42.9500)).intValue());
    }

    /**
     * Both divisions are integer, so xPos only shifts the box in coarse steps: xPos 100 and 105
     * both give 1476 / xPos = 14 and a shift of 1920 / 14 = 137, moving x from 1525 to 1388. xPos
     * 0 or above 1476 makes a divisor 0 and throws ArithmeticException.
     */
    private static BufferedImage cropCenterOffsetLeft(BufferedImage frame, int xPos) {
        int scaledVal = frame.getWidth() / (1476 / xPos);
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.2583)).intValue() - scaledVal,
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.2162)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 113.5384)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 51.8750)).intValue());
    }

    private static BufferedImage cropLeftMidBox(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.1241)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.0666)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 35.4864)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 48.8235)).intValue());
    }

    /**
     * Same stepping as cropCenterOffsetLeft with divisor 1476; the box is only floor(width / 236)
     * wide, 8 pixels at 1920.
     */
    private static BufferedImage cropCenterOffsetMid(BufferedImage frame, int x) {
        int scaledVal = frame.getWidth() / (1476 / x);
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.1606)).intValue() - scaledVal,
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.2112)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 236)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 46.8235)).intValue());
    }

    /**
     * Uses 1416 instead of 1476 for the step, so the same x gives a slightly larger shift; x 0 or
     * above 1416 throws ArithmeticException.
     */
    private static BufferedImage cropCenterOffsetLow(BufferedImage frame, int x) {
        int scaledVal = frame.getWidth() / (1416 / x);
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.1979)).intValue() - scaledVal,
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.2112)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 236)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 46.8235)).intValue());
    }

    /**
     * Same 1416 stepping, with a box 20 pixels wide at 1920.
     */
    private static BufferedImage cropCenterOffsetWide(BufferedImage frame, int x) {
        int scaledVal = frame.getWidth() / (1416 / x);
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.2453)).intValue() - scaledVal,
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.2112)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 94.40000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 46.8235)).intValue());
    }

    private static BufferedImage cropCenterRightBox(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.3345)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.2112)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 6.0772)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 46.8235)).intValue());
    }

    public static BufferedImage cropRightSideTop(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.3286)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.3230)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 18.9855)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 40.8888)).intValue());
    }

    public static BufferedImage cropRightSideMid(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 1.2018)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 11.3230)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 18.9855)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 40.8888)).intValue());
    }

    public static BufferedImage cropUpperRight(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.5534)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 3.0357)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 6.5432)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 22.5000)).intValue());
    }

    public static BufferedImage cropUpperRightSmall(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 2.33576642336)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 1.1332633788)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 7.11111111111)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 22.5000)).intValue());
    }

    /**
     * 1.7778 is close to 16/9 and the cast truncates: 1080 gives 1920.02, so 1920, and 720 gives
     * 1280.
     */
    public static int scaleUpTo1920(int x) {
        double val = 1.7778;
        double result = x * val;
        return Double.valueOf(result).intValue();
    }

    /**
     * 0.5625 is exactly 9/16, so 1920 gives 1080; 1366 gives 768.375, truncated to 768.
     */
    private static int scaleDownTo1080(int x) {
        double val = 0.5625;
        double result = x * val;
        return Double.valueOf(result).intValue();
    }

    // Crops a 16:9 area after trimming the given left/right margins; null if it does not fit
    private BufferedImage cropScaledSafe(BufferedImage frame, int left, int right, int top) {
        // A 1920-wide frame with left and right 10 gives width 1900 and height floor(1900 *
        // 0.5625) = 1068.
        int newWidth = frame.getWidth() - left - right;
        int newHeight = Double.valueOf(newWidth * .5625).intValue();
        // A 1920x1080 frame with no margins gives height 1080 and fits exactly. With margins of 10
        // and top 33, height 1068 plus 33 is 1101, over 1080, so null. Negative margins make
        // newWidth exceed the frame width and are also rejected.
        if (newWidth > frame.getWidth() || top + newHeight > frame.getHeight() || newWidth < 0 || newHeight < 0) {
            return null;
        }
        return frame.getSubimage(left, top, newWidth, newHeight);
    }

    /**
     * With an empty source, a frame whose size is in the listed set is cropped with no margins.
     * Any other size loses 10 pixels at each side and 33 at the top. A non-empty source picks
     * margins by browser, and every browser other than Firefox gets the second set.
     */
    private BufferedImage cropWindowByBrowser(CaptureContext captureContext, String source, int i) {
        int top;
        int right;
        int left;
        if (source.isEmpty()) {
            int width = captureContext.getImage().getWidth();
            int height = captureContext.getImage().getHeight();
            // Sizes are matched exactly, so a capture one pixel off a listed size takes the margin
            // branch. An unlisted 1940x1124 capture trims to 1920 wide and 1080 high, and 33 +
            // 1080 = 1113 fits within 1124.
            if ((width == 3620 && height == 2036) || ((width == 2560 && height == 1440) || ((width == 1920 && height == 1440) || ((width == 1920 && height == 1200) || ((width == 1920 && height == 1080) || ((width == 1778 && height == 992) || ((width == 1680 && height == 1050) || ((width == 1600 && height == 1200) || ((width == 1600 && height == 1024) || ((width == 1600 && height == 900) || ((width == 1440 && height == 1080) || ((width == 1366 && height == 786) || ((width == 1360 && height == 786) || ((width == 1280 && height == 1440) || ((width == 1280 && height == 1024) || ((width == 1280 && height == 960) || ((width == 1280 && height == 800) || ((width == 1280 && height == 768) || ((width == 1280 && height == 720) || ((width == 1176 && height == 664) || ((width == 1152 && height == 864) || ((width == 1024 && height == 768) || (width == 800 && height == 600))))))))))))))))))))))) {
                left = 0;
                right = 0;
                top = 0;
            } else {
                left = 10;
                right = 10;
                top = 33;
            }
        } else if (captureContext.getBrowser().equals(CaptureContext.Browser.FIREFOX)) {
            left = 56;
            right = 346;
            top = 0;
        } else {
            left = 59;
            right = 347;
            top = 0;
        }
        // The result is null when the trimmed area does not fit.
        return cropScaledSafe(captureContext.getImage(), left, right, top);
    }

    /**
     * Passes a fixed 0 as the third argument; returns null when the trimmed 16:9 area does not fit
     * the capture.
     */
    public final BufferedImage cropWindowForGame(CaptureContext captureContext, String source) {
        return cropWindowByBrowser(captureContext, source, 0);
    }

    /**
     * Weighted RGB distance: red is weighted (512 + mean red) / 256, green 4 and blue (767 - mean
     * red) / 256, and alpha is ignored. Black against pure red gives a mean red of 127 and (639 *
     * 65025) >> 8 = 162308, so about 402.9.
     */
    private static double colorDistance(Color c1, Color c2) {
        long rmean = (c1.getRed() + c2.getRed()) / 2;
        long r = c1.getRed() - c2.getRed();
        long g = c1.getGreen() - c2.getGreen();
        long b = c1.getBlue() - c2.getBlue();
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g + (((767 - rmean) * b * b) >> 8));
    }

    /**
     * The square side comes from height alone; at 1920x1080 it starts at (55, 55) and is 228
     * pixels on a side.
     */
    public static BufferedImage cropSquareLeftTop(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 34.75)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 19.54)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 4.720)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 4.720)).intValue());
    }

    /**
     * At 1920x1080 this starts at (51, 51) with a side of 239.
     */
    public static BufferedImage cropSquareMidLeft(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 37.4285)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 21.1000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 4.5153)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 4.5153)).intValue());
    }

    public static BufferedImage cropLowerLeftTimer(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 40.45710000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 3.18400000)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 11.7024793388)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 44.2222222222)).intValue());

    }

    public static BufferedImage cropLowerRightBox(BufferedImage frame) {
        return frame.getSubimage(
                Double.valueOf(Math.floor((double) frame.getWidth() / 17.7971014493)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 3.36585365854)).intValue(),
                Double.valueOf(Math.floor((double) frame.getWidth() / 102.333333333)).intValue(),
                Double.valueOf(Math.floor((double) frame.getHeight() / 51.4000)).intValue());
    }

    /**
     * The non-empty source sends cropWindowByBrowser down the browser-margin branch. The square's
     * side is the window height / 4.5153, and the bottom must stay strictly above the last row.
     * For a 1598x898 window the side is 198 at x 42, so top 700 reaches 898 and returns null. A
     * rectangle past the right edge instead throws RasterFormatException, which is logged to
     * stdout and also yields null.
     */
    private BufferedImage cropTestRegion(CaptureContext captureContext, int top) {
        String str = "test";
        BufferedImage windowImg = cropWindowByBrowser(captureContext, str, 0);
        if (windowImg == null) {
            return null;
        }
        int left = Double.valueOf(Math.floor((double) windowImg.getWidth() / 37.4285)).intValue();
        int off = Double.valueOf(Math.floor((double) windowImg.getHeight() / 4.5153)).intValue();
        try {
            if (top + off >= windowImg.getHeight()) {
                return null;
            }
            return windowImg.getSubimage(left, top, off, off);
        } catch (RasterFormatException e) {
            System.out.println(windowImg.getWidth() + " | " + windowImg.getHeight());
            System.out.println(left + " | " + top + " | " + off + " | " + off);
            return null;
        }
    }

    /**
     * A null frame is skipped silently. The Output folder is resolved against the working
     * directory, and ImageIO.write throws IOException if the file cannot be created there.
     */
    private static void saveOutput(BufferedImage frame, String id) throws IOException {
        if (frame != null) {
            File outFile = new File("src/main/resources/Output/" + id + ".png");
            ImageIO.write(frame, "png", outFile);
        }
    }

    /**
     * The Export folder is relative to the working directory and is not created here; the absolute
     * path of the written file is returned for display or reuse.
     */
    public static String exportImage(BufferedImage image, String name) throws IOException {
        File dir = new File("./Export");
        File file = new File(dir, name + ".png");
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

}
