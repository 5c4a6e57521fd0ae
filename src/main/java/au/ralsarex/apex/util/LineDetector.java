package au.ralsarex.apex.util;

import static org.opencv.imgproc.Imgproc.COLOR_BGR2GRAY;
import static org.opencv.imgproc.Imgproc.COLOR_GRAY2BGR;
import static org.opencv.imgproc.Imgproc.Canny;
import static org.opencv.imgproc.Imgproc.GaussianBlur;
import static org.opencv.imgproc.Imgproc.HoughLinesP;
import static org.opencv.imgproc.Imgproc.MORPH_RECT;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.dilate;
import static org.opencv.imgproc.Imgproc.getStructuringElement;
import static org.opencv.imgproc.Imgproc.line;

import hidden.LineSegment;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public final class LineDetector
{
    /**
     * Extends the line through p1 and p2 across x from 0 to 2047. p1 and p2 must differ in x, or
     * the slope is not finite. y is clamped to 0..2047, so where the line leaves through the top
     * or bottom the returned ends are moved vertically and no longer lie on it. Example: p1
     * (0,100), p2 (100,200) gives slope 1, yLeft 100 and yRight 2147, clamped to 2047.
     */
    private static LineSegment extendToEdges(final Point p1,
                                             final Point p2)
    {
        // Calculate the slope (m) of the line
        final double m = (p2.y - p1.y) / (p2.x - p1.x);

        // Calculate the y-intercept (c) using the slope and one of the points
        // c = y - mx
        final int c = (int) (p1.y - m * p1.x);

        // Find the coordinates where the line intersects the edges of the minimap
        // Left edge (x = 0)
        final int yLeft = c;

        // Right edge (x = 2047)
        final int yRight = (int) (p1.y + m * (2047 - p1.x));

        // Ensure the y-coordinates are within the minimap bounds
        final int clampedYLeft = Math.max(0, Math.min(yLeft, 2047));

        final int clampedYRight = Math.max(0, Math.min(yRight, 2047));

        // Return the new line segment where the first point is on the left edge,
        // and the second point is on the right edge.
        return new LineSegment(new Point(0, clampedYLeft),
                               new Point(2047, clampedYRight));
    }

    /**
     * True when the two points share an x or a y value exactly. There is no tolerance, so a line
     * one pixel off counts as diagonal.
     */
    private static boolean isAxisAligned(final Point start, final Point end)
    {
        // Check if the line is vertical or horizontal
        if (end.x == start.x)
            return true; // Vertical line
        if (end.y == start.y)
            return true; // Horizontal line

        return false;
    }

    /**
     * Returns evenly spaced points from start to end, both ends included. Example: start x 0 and
     * end x 99 give a step of 1 and x values 0, 1, ..., 99.
     */
    private static List<Point> sampleLine(final Point start, final Point end)
    {
        final List<Point> points = new ArrayList<>();
        // Must be at least 2, because the step divides by numSamples - 1.
        final int numSamples = 100; // Adjust based on accuracy needs

        // Calculate deltas
        final double deltaX = (end.x - start.x) / (numSamples - 1);
        final double deltaY = (end.y - start.y) / (numSamples - 1);

        // Generate sample points
        for (int i = 0; i < numSamples; i++)
        {
            final double x = start.x + i * deltaX;
            final double y = start.y + i * deltaY;
            points.add(new Point(x, y));
        }
        return points;
    }

    /**
     * Calculates the percentage of sampled points on the given line that are white
     * (255).
     *
     * @param edges   The binary edge image.
     * @param segment The line segment to evaluate.
     * @return The percentage of sampled points that are white (255).
     */
    private static double scoreLine(final Mat edges, final LineSegment segment)
    {
        final Point start = segment.getStart();
        final Point end = segment.getEnd();
        final List<Point> sampledPoints = sampleLine(start, end);
        int count = 0;

        for (final Point point : sampledPoints)
        {
            // Coordinates are truncated, not rounded, to pick the pixel.
            final int px = (int) point.x;
            final int py = (int) point.y;

            // Samples outside the image count as misses but still count in the total, so a line
            // running partly off the image scores lower.
            if (px >= 0 && px < edges.cols() && py >= 0 && py < edges.rows())
            {
                final double[] pixel = edges.get(py, px);
                if (pixel[0] == 255)
                { // Assuming binary image with white pixels as 255
                    count++;
                }
            }
        }

        // Example: 37 white samples out of 100 give 37.0.
        return (double) count / sampledPoints.size() * 100.0;
    }

    /**
     * Detects and isolates a dropship line in the given image.
     *
     * @param minimap The input image in which to detect the dropship line.
     * @return The detected dropship line.
     */
    @SuppressWarnings("unused")
    private static LineSegment findDropshipLine(final Mat minimap)
    {

        // Convert the image to grayscale
        Mat gray = new Mat();
        cvtColor(minimap, gray, COLOR_BGR2GRAY);

        // Apply Gaussian Blur to reduce noise
        GaussianBlur(gray, gray, new Size(5, 5), 0);

        // Use Canny Edge Detection
        Mat edges = new Mat();
        // The thresholds 35 and 105 keep a 1:3 low-to-high ratio.
        Canny(gray, edges, 35, 105);

        // Dilate the edges to close small gaps
        Mat structuringElement = getStructuringElement(MORPH_RECT, new Size(2, 2));
        dilate(edges, edges, structuringElement);

        // Hough Line Transform parameters
        double rho = 1; // Distance resolution in pixels
        double theta = Math.PI / 180; // Angle resolution in radians
        int detectLineThreshold = 50; // Minimum number of intersections to detect a line
        double minLineLength = 50; // Minimum length of the line in pixels
        double maxLineGap = 50; // Maximum allowed gap between points on the same line to link them

        // Detect lines using Hough Line Transform
        Mat lines = new Mat();
        HoughLinesP(edges, lines, rho, theta, detectLineThreshold, minLineLength, maxLineGap);

        // Convert the edge image to a color image for visualization
        Mat output = new Mat(minimap.size(), CvType.CV_8UC3);
        cvtColor(edges, output, COLOR_GRAY2BGR);

        // Draw detected lines on the output image
        List<LineSegment> foundLines = new ArrayList<>();

        for (int i = 0; i < lines.rows(); i++)
        {
            // Extract line coordinates
            double[] val = lines.get(i, 0);
            Point pt1 = new Point(val[0], val[1]);
            Point pt2 = new Point(val[2], val[3]);

            // Keeps only segments whose ends lie on opposite borders of the image, spanning the
            // whole width or height. Hough ends are integer pixels, so an end must land exactly on
            // column 0 and the last column, or on row 0 and the last row. A segment stopping one
            // pixel short is dropped.
            if (pt1.x == 0 && pt2.x == minimap.cols() - 1
                || pt2.x == 0 && pt1.x == minimap.cols() - 1
                || pt1.y == 0 && pt2.y == minimap.rows() - 1
                || pt2.y == 0 && pt1.y == minimap.rows() - 1)
            {
                // True for horizontal or vertical segments, which are then skipped.
                boolean axisAligned = pt2.x == pt1.x || pt2.y == pt1.y;

                // ignore horizontal and vertical lines
                if (!axisAligned)
                {
                    // Draw the line on the output image
                    line(output, pt1, pt2, new Scalar(0, 255, 0), 3);

                    // Log line coordinates
                    System.out.println(
                        "Dropship line found: " + pt1.x + "," + pt1.y + "|" + pt2.x + "," + pt2.y);
                    foundLines.add(new LineSegment(pt1, pt2));
                }
            }
        }

        LineSegment dropshipLine;
        if (foundLines.size() == 1)
        {
            dropshipLine = foundLines.get(0);
        }
        else if (foundLines.size() > 1)
        {

            int index = 0;
            // The score starts at 0 and the comparison is strict. Ties therefore keep the earliest
            // line, and if every candidate scores 0 the first one is returned.
            double maxscore = 0;
            for (int i = 0; i < foundLines.size(); i++)
            {
                double score = scoreLine(edges, foundLines.get(i));
                if (score > maxscore)
                {
                    maxscore = score;
                    index = i;
                }
            }
            dropshipLine = foundLines.get(index);
        }
        else
        {
            // No full-span diagonal line was found, so callers must handle null.
            dropshipLine = null;
        }

        return dropshipLine;
    }
}
