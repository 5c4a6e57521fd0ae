/*
 * Finds where a minimap crop (step) sits on a full map image, using OpenCV normalized
 * cross-correlation on grayscale copies. locateMap is the core search over a black-padded map.
 * matchInWindow narrows it to a window around a known location, and matchDownscaled runs it at
 * half resolution. matchNearbyDirectional instead picks the strong candidate nearest the last
 * position on the side the player faces. Each search returns a MatchResult holding a map location
 * and a score.
 */
package hidden;

import au.ralsarex.apex.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public final class TemplateMatcher {

    private static void preload() throws IOException {
    }

    /**
     * Loads /maps/<name>.png through ImageUtil and converts it to a Mat.
     */
    public static Mat loadMapTemplate(final String templateName) throws IOException {
        final BufferedImage templateMapImg = ImageUtil.loadImage("/maps/" + templateName + ".png");
        return ImageUtil.toMat(templateMapImg);
    }

    /**
     * Scores every placement of step on the unpadded map and considers only those above 0.4. Each
     * candidate's centre, shifted by vecX and vecY, is compared with the last position by
     * Manhattan distance, and the closest one passing the direction test wins. The returned
     * location is that centre without the vec shift.
     */
    private static MatchResult matchNearbyDirectional(final Mat step, final Mat map, final int lastX, final int lastY,
            final int playerAngle, final double vecX, final double vecY) {
        final Mat refGray = new Mat();
        Imgproc.cvtColor(step, refGray, Imgproc.COLOR_RGB2GRAY);
        final Mat templateGray = new Mat();
        Imgproc.cvtColor(map, templateGray, Imgproc.COLOR_RGB2GRAY);

        final int result_cols = templateGray.cols() - refGray.cols() + 1;
        final int result_rows = templateGray.rows() - refGray.rows() + 1;
        final Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);
        Imgproc.matchTemplate(templateGray, refGray, result, Imgproc.TM_CCOEFF_NORMED);

        int column = 0;
        int row = 0;
        // A candidate must lie closer than 100 px (Manhattan) to the last position. If none does,
        // the result is at half the step width and height, with score 0.
        int shortestDist = 100;
        Double max = 0.;
        for (int i = 0; i < result_rows; i++) {
            for (int u = 0; u < result_cols; u++) {
                // result.get returns one value per channel; with the single float channel, max is
                // just that score.
                if (Arrays.stream(result.get(i, u)).max().getAsDouble() > 0.4) {
                    int curX = u + step.width() / 2 + (int) vecX;
                    int curY = i + step.height() / 2 + (int) vecY;

                    // In the test below && binds tighter than ||, so it is four pairs of angle
                    // range and side joined by or. For an angle of 45 both the first pair (at or
                    // above lastY) and the second (at or right of lastX) apply, so a candidate on
                    // either side passes.
                    int dist = Math.abs(lastX - curX) + Math.abs(lastY - curY);

                    // Only accept candidates lying on the side the player is facing
                    if (((playerAngle >= 270 && playerAngle <= 359) || playerAngle <= 90)
                        && i + step.height() / 2 + (int) vecY <= lastY ||

                        (playerAngle >= 0 && playerAngle <= 180)
                        && u + step.width() / 2 + (int) vecX >= lastX ||

                        (playerAngle >= 90 && playerAngle <= 270)
                        && i + step.height() / 2 + (int) vecY >= lastY ||

                        (playerAngle >= 180 && playerAngle <= 359)
                                && u + step.width() / 2 + (int) vecX <= lastX) {
                        if (dist < shortestDist) {
                            column = u;
                            row = i;
                            shortestDist = dist;
                            max = Arrays.stream(result.get(i, u)).max().getAsDouble();
                            System.out.println("Distance of possible: " + dist + " | lastX:" + lastX + " | lastY:"
                                    + lastY + " | detectX:" + curX + " | detectY:" + curY);
                        }

                    }

                }

            } // end inner for
        } // end outer for
        final MatchResult res = new MatchResult();
        res.setLocation(new org.opencv.core.Point(column + step.width() / 2, row + step.height() / 2));
        res.setScore(max);

        return res;
    }

    /**
     * Cuts a 1000x1000 window from a map padded by 100 black pixels, starting 500 before
     * worldLocation in padded coordinates and clamped at 0 and at the far edges, then runs
     * locateMap on it. Example: worldLocation (800, 300) gives x 400 and u 0; if the padded map is
     * 1200 wide, xEnd 1400 overflows by 200, so the window spans 200 to 1200.
     */
    private MatchResult matchInWindow(final Mat step, final Mat map, final org.opencv.core.Point worldLocation) {
        final int pad = 100;
        final int windowSize = 1000;
        final int lowOffset = windowSize / 2;
        final int highOffset = windowSize / 2;
        final Mat paddedMap = new Mat(map.rows() + pad + pad, map.cols() + pad + pad, map.type(),
                new Scalar(0, 0, 0));
        final Mat paddedROI = new Mat(paddedMap, new Rect(pad, pad, map.cols(), map.rows()));
        map.copyTo(paddedROI);

        int x = 0;
        int u = 0;

        if (worldLocation.x - lowOffset + pad > 0) {
            x = Double.valueOf(worldLocation.x + pad - lowOffset).intValue();
        } else {
            x = 0;
        }
        if (worldLocation.y - lowOffset + pad > 0) {
            u = Double.valueOf(worldLocation.y + pad - lowOffset).intValue();
        } else {
            u = 0;
        }

        int xEnd = x + lowOffset + highOffset;
        int uEnd = u + lowOffset + highOffset;

        // Window Size Overflow Safety Check
        if (xEnd > paddedMap.width()) {
            int xOverflow = xEnd - paddedMap.width();
            x -= xOverflow;
            xEnd -= xOverflow;
        }

        if (uEnd > paddedMap.height()) {
            int yOverflow = uEnd - paddedMap.height();
            u -= yOverflow;
            uEnd -= yOverflow;
        }

        final Mat croppedMap = paddedMap.submat(u, uEnd, x, xEnd);
        final MatchResult result = locateMap(step, croppedMap);
        // Moves the match from window coordinates to map coordinates: the window origin is added
        // and the pad removed.
        result.getLocation().x = result.getLocation().x + x - pad;
        result.getLocation().y = result.getLocation().y + u - pad;

        return result;
    }

    /**
     * Pads the map by 200 black pixels on each side so a step lying partly outside the map can
     * still match, then takes the single best score. Example: maxLoc (300, 250) with a 200-wide
     * step gives (200, 150), since half the step width is added on both axes and the pad is
     * removed. A location outside 5 to 2043 on either axis gets score 0.
     */
    public static MatchResult locateMap(final Mat step, final Mat map) {
        final int pad = 200;
        final Mat paddedMap = new Mat(map.rows() + pad + pad, map.cols() + pad + pad, map.type(),
                new Scalar(0, 0, 0));
        final Mat paddedROI = new Mat(paddedMap, new Rect(pad, pad, map.cols(), map.rows()));
        map.copyTo(paddedROI);

        final Mat refGray = new Mat();
        Imgproc.cvtColor(step, refGray, Imgproc.COLOR_RGB2GRAY);
        final Mat templateGray = new Mat();
        Imgproc.cvtColor(paddedMap, templateGray, Imgproc.COLOR_RGB2GRAY);

        final int result_cols = templateGray.cols() - refGray.cols() + 1;
        final int result_rows = templateGray.rows() - refGray.rows() + 1;
        final Mat result = new Mat(result_rows, result_cols, CvType.CV_32FC1);
        Imgproc.matchTemplate(templateGray, refGray, result, Imgproc.TM_CCOEFF_NORMED);

        final Core.MinMaxLocResult minMax = Core.minMaxLoc(result);
        final MatchResult res = new MatchResult();
        final double correctX = minMax.maxLoc.x + step.width() / 2 - pad;
        final double correctY = minMax.maxLoc.y + step.width() / 2 - pad;
        res.setLocation(new org.opencv.core.Point(correctX, correctY));

		  if (correctX > 5 && correctX < 2043 && correctY > 5 && correctY < 2043) {
			  res.setScore(minMax.maxVal); } else { res.setScore(0.); }
		 
        return res;
    }

    /**
     * Halves both images, which makes matchTemplate cheaper, then doubles the found location; the
     * score comes from the half-size match.
     */
    private MatchResult matchDownscaled(final Mat step, final Mat map) {

        final Mat resizedStep = ImageUtil.resize(step, step.width() / 2, step.height() / 2);
        final Mat resizedMap = ImageUtil.resize(map, map.width() / 2, map.height() / 2);

        final MatchResult result = locateMap(resizedStep, resizedMap);
        // NOTE: we don't rescale the width/height coordinates
        result.setLocation(new org.opencv.core.Point(result.getLocation().x * 2, result.getLocation().y * 2));
        return result;
    }
}
