/*
 * Finds where a template image sits inside a larger map image using OpenCV template matching. The
 * template is turned into a BufferedImage through an in-memory JPEG round trip. It is then cut
 * into five crops of half its width and height: four quadrants and one centred crop. Each crop is
 * matched in grayscale against the map with normalised correlation scoring, and the crop with the
 * highest peak wins. Its peak is shifted back by that crop's origin inside the template to
 * estimate the template's own top-left in map pixels. OpenCV's native library must be loaded
 * before any of this runs, as runMatchingTest does first.
 */
package hidden;

import au.ralsarex.apex.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class MinimapLocator {
    private int regionIndex;

    private static void runMatchingTest() throws Exception {
        // Loads the OpenCV natives bundled by JavaCPP; every Mat, imread and Imgproc call below
        // fails without it.
        Loader.load(opencv_java.class);
        Mat stormpointMap = loadMapImage("Stormpoint2");
        // Both paths are relative to the working directory, and imread returns an empty Mat rather
        // than throwing when a file is missing, so a wrong path only surfaces later in cvtColor.
        Mat worldsEdgeFinal = Imgcodecs.imread("src/main/resources/testData/we-finalCircle.png");

        Mat m = stormpointMap;
        Mat n = worldsEdgeFinal;

        // Encodes the Mat as JPEG in memory and decodes it with ImageIO to get a BufferedImage
        // whose getSubimage can cut the crops; JPEG is lossy, so crop pixels differ slightly from
        // the file.
        MatOfByte mob = new MatOfByte();
        Imgcodecs.imencode(".jpg", n, mob);
        byte[] ba = mob.toArray();
        BufferedImage bi = ImageIO.read(new ByteArrayInputStream(ba));

        // Crop index equals list position (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right,
        // 4 centred starting a quarter in), which the later scales.get(highestDiff) relies on. For
        // a 400x300 template every crop is 200x150.
        final List<MatchResult> scales = new ArrayList<>();
        {
            Mat i = ImageUtil.toMat(bi.getSubimage(0, 0, bi.getWidth() / 2, bi.getHeight() / 2));
            scales.add(new MatchResult(i, 0));
        }
        {
            Mat i = ImageUtil.toMat(bi.getSubimage(bi.getWidth() / 2, 0, bi.getWidth() / 2, bi.getHeight() / 2));
            scales.add(new MatchResult(i, 1));

        }
        {
            Mat i = ImageUtil.toMat(bi.getSubimage(0, bi.getHeight() / 2, bi.getWidth() / 2, bi.getHeight() / 2));
            scales.add(new MatchResult(i, 2));
        }
        {
            Mat i = ImageUtil.toMat(bi.getSubimage(bi.getWidth() / 2, bi.getHeight() / 2, bi.getWidth() / 2, bi.getHeight() / 2));
            scales.add(new MatchResult(i, 3));

        }
        {
            Mat i = ImageUtil.toMat(bi.getSubimage(bi.getWidth() / 4, bi.getHeight() / 4, bi.getWidth() / 2, bi.getHeight() / 2));
            scales.add(new MatchResult(i, 4));
        }

        for (MatchResult scale : scales) {
            Mat tmp = new Mat();
            Imgproc.cvtColor(scale.getImage(), tmp, Imgproc.COLOR_RGB2GRAY);

            Mat src = new Mat();
            Imgproc.cvtColor(m, src, Imgproc.COLOR_RGB2GRAY);

            // matchTemplate yields one score per placement: a 1000x800 map and a 200x150 crop give
            // 801 columns by 651 rows. A crop larger than the map leaves no placement and makes
            // matchTemplate fail.
            int result_cols = src.cols() - tmp.cols() + 1;
            int result_rows = src.rows() - tmp.rows() + 1;
            Mat diffImg = new Mat(result_rows, result_cols, CvType.CV_32FC1);
            Imgproc.matchTemplate(src, tmp, diffImg, Imgproc.TM_CCOEFF_NORMED);
            Core.MinMaxLocResult mmr = Core.minMaxLoc(diffImg);
            // With TM_CCOEFF_NORMED, scores run from -1 to 1 and higher is better, so the maximum,
            // not the minimum, marks the best placement.
            Point offset = mmr.maxLoc;
            scale.setScore(mmr.maxVal);
            scale.setOffset(offset);
            scale.setMinMax(mmr);
        }

        // Strict > keeps the earliest crop on ties, and if no peak exceeds 0 the index stays 0, so
        // crop 0 is used.
        int highestDiff = 0;
        double highestScore = 0;
        for (MatchResult scale : scales) {
            if (scale.getMinMax().maxVal > highestScore) {
                highestScore = scale.getMinMax().maxVal;
                highestDiff = scale.getScale();
            }
        }

        Core.MinMaxLocResult out = scales.get(highestDiff).getMinMax();
        int off = bi.getWidth() / 2;
        int offY = bi.getHeight() / 2;
        // Moves the peak from crop space to template space; a crop-3 hit at (900, 500) for a
        // 400x300 template becomes (700, 350).
        switch (highestDiff) {
            case 0:
                break;
            case 1:
                out.maxLoc = new Point(
                        out.maxLoc.x - off,
                        out.maxLoc.y);
                break;
            case 2:
                out.maxLoc = new Point(
                        out.maxLoc.x,
                        out.maxLoc.y - offY);
                break;
            case 3:
                out.maxLoc = new Point(
                        out.maxLoc.x - off,
                        out.maxLoc.y - offY);
                break;
            case 4:
                out.maxLoc = new Point(
                        out.maxLoc.x - off / 2,
                        out.maxLoc.y - offY / 2);
                break;
        }
    }

    /**
     * A missing file gives an empty Mat, not an exception.
     */
    private static Mat loadMapImage(String mapName) {
        String path = "src/main/resources/maps/" + mapName + ".png";
        Mat out = Imgcodecs.imread(path);
        return out;
    }

    /**
     * ImageIO.read returns null when no reader accepts the bytes, which makes the getSubimage
     * calls in the caller throw.
     */
    private static BufferedImage matToBufferedImage(Mat mat) throws Exception {
        MatOfByte mob = new MatOfByte();
        Imgcodecs.imencode(".jpg", mat, mob);
        byte[] ba = mob.toArray();
        return ImageIO.read(new ByteArrayInputStream(ba));
    }

    /**
     * Returns the winning crop's min/max result, with maxLoc moved to the estimated template
     * top-left on the map and maxVal as the match confidence. Both Mats need three or four
     * channels for the RGB-to-gray conversions.
     */
    private static Core.MinMaxLocResult locateBestMatch(Mat templateMat, Mat mapMat) throws Exception {
        BufferedImage temp = matToBufferedImage(templateMat);
        final List<MatchResult> scales = new ArrayList<>();
        {
            Mat i = ImageUtil.toMat(temp.getSubimage(0, 0, temp.getWidth() / 2, temp.getHeight() / 2));
            scales.add(new MatchResult(i, 0));
        }
        {
            Mat i = ImageUtil.toMat(temp.getSubimage(temp.getWidth() / 2, 0, temp.getWidth() / 2, temp.getHeight() / 2));
            scales.add(new MatchResult(i, 1));
        }
        {
            Mat i = ImageUtil.toMat(temp.getSubimage(0, temp.getHeight() / 2, temp.getWidth() / 2, temp.getHeight() / 2));
            scales.add(new MatchResult(i, 2));
        }
        {
            Mat i = ImageUtil.toMat(temp.getSubimage(temp.getWidth() / 2, temp.getHeight() / 2, temp.getWidth() / 2, temp.getHeight() / 2));
            scales.add(new MatchResult(i, 3));
        }
        {
            Mat i = ImageUtil.toMat(temp.getSubimage(temp.getWidth() / 4, temp.getHeight() / 4, temp.getWidth() / 2, temp.getHeight() / 2));
            scales.add(new MatchResult(i, 4));
        }

        for (MatchResult scale : scales) {
            Mat tmp = new Mat();
            Imgproc.cvtColor(scale.getImage(), tmp, Imgproc.COLOR_RGB2GRAY);

            Mat src = new Mat();
            Imgproc.cvtColor(mapMat, src, Imgproc.COLOR_RGB2GRAY);

            int result_cols = src.cols() - tmp.cols() + 1;
            int result_rows = src.rows() - tmp.rows() + 1;
            Mat diffImg = new Mat(result_rows, result_cols, CvType.CV_32FC1);
            Imgproc.matchTemplate(src, tmp, diffImg, Imgproc.TM_CCOEFF_NORMED);
            Core.MinMaxLocResult mmr = Core.minMaxLoc(diffImg);
            Point offset = mmr.maxLoc;
            scale.setScore(mmr.maxVal);
            scale.setOffset(offset);
            scale.setMinMax(mmr);
        }

        int highestDiff = 0;
        double highestScore = 0;
        for (MatchResult scale : scales) {
            if (scale.getMinMax().maxVal > highestScore) {
                highestScore = scale.getMinMax().maxVal;
                highestDiff = scale.getScale();
            }
        }

        Core.MinMaxLocResult out = scales.get(highestDiff).getMinMax();
        // Subtracting the crop's origin within the template turns the crop's match into the
        // template's own top-left. off is half the template width, the horizontal shift, and offY
        // half its height, the vertical one. For a 400-wide template, a crop-1 hit at x 900 becomes
        // 700, and a crop-4 hit moves back 100 on the x axis.
        int off = temp.getWidth() / 2;
        int offY = temp.getHeight() / 2;
        // Each index from 0 to 4 returns inside the switch; the null below is reached only if the
        // winning index falls outside that range.
        switch (highestDiff) {
            case 0:
                return out;
            case 1:
                out.maxLoc = new Point(
                        out.maxLoc.x - off,
                        out.maxLoc.y);
                return out;
            case 2:
                out.maxLoc = new Point(
                        out.maxLoc.x,
                        out.maxLoc.y - offY);
                return out;
            case 3:
                out.maxLoc = new Point(
                        out.maxLoc.x - off,
                        out.maxLoc.y - offY);
                return out;
            case 4:
                out.maxLoc = new Point(
                        out.maxLoc.x - off / 2,
                        out.maxLoc.y - offY / 2);
                return out;
        }
        return null;
    }

}
