/*
 * Finds circular rings and filled discs of known radii in an image with OpenCV Hough transforms,
 * and a straight line crossing the image with HoughLinesP. The map name picks a table of five
 * radii. detectRings and detectDiscs turn an index into radius bands, run a Hough scan, score each
 * candidate by how many sampled points on its circumference land on Canny edge pixels, and return
 * CircleHit records at full scale. translateWithinBounds moves hits into a 2048 pixel frame around
 * a given point, and locateCenter averages one type after dropping outliers. mapName is the only
 * state the instance methods share, so setMapName must be called before detecting on any map but
 * the default.
 */
package au.ralsarex.apex.util;

import hidden.LineSegment;
import hidden.MapName;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public final class MapRingDetector {
    private double scaleFactor;
    /**
     * Selects the radius table used by every radius getter; a null value makes each getter throw
     * NullPointerException when it switches on it.
     */
    private MapName mapName = MapName.WORLDSEDGE;

    public final void setMapName(MapName mapName) {
        this.mapName = mapName;
    }

    /**
     * Radii are in full-resolution pixels, as the detection methods halve them before the Hough
     * scan and double the results; a map name not listed gives 0, so its bands start below zero.
     */
    public final int getOuterRadius() {
        switch(this.mapName) {
            case KINGSCANYON:
                return 550;
            case OLYMPUS:
                return 500;
            case BROKENMOON:
                return 680;
            case STORMPOINT:
            case STORMPOINT_19:
                return 614;
            case WORLDSEDGE:
                return 606;
            default:
                return 0;
        }
    }

    public final int getMiddleRadius() {
        switch(this.mapName) {
            case KINGSCANYON:
                return 326;
            case OLYMPUS:
            case WORLDSEDGE:
                return 294;
            case BROKENMOON:
                return 308;
            case STORMPOINT:
            case STORMPOINT_19:
                return 300;
            default:
                return 0;
        }
    }

    public final int getInnerRadius() {
        switch(this.mapName) {
            case KINGSCANYON:
                return 200;
            case OLYMPUS:
            case WORLDSEDGE:
                return 182;
            case BROKENMOON:
                return 190;
            case STORMPOINT:
            case STORMPOINT_19:
                return 160;
            default:
                return 0;
        }
    }

    public final int getSmallRadius() {
        switch(this.mapName) {
            case KINGSCANYON:
                return 100;
            case OLYMPUS:
            case WORLDSEDGE:
                return 90;
            case BROKENMOON:
                return 94;
            case STORMPOINT:
            case STORMPOINT_19:
                return 78;
            default:
                return 0;
        }
    }

    public final int getTinyRadius() {
        switch(this.mapName) {
            case KINGSCANYON:
                return 50;
            case OLYMPUS:
            case BROKENMOON:
            case WORLDSEDGE:
                return 46;
            case STORMPOINT:
            case STORMPOINT_19:
                return 38;
            default:
                return 0;
        }
    }

    /**
     * Shifts each hit by (x, y) minus half the canvas width and subtracts its margin, which for
     * ring hits removes the doubled padding houghRings added. Example: x 1000, y 800, width 400,
     * hit (300, 250), margin 100 gives (1000, 750). Hits outside 0..2047 on either axis are
     * dropped. The survivors are appended to pastEstimates, which is then sorted by score, highest
     * first, and returned as the same list.
     */
    public static List<CircleHit> translateWithinBounds(double x,
                                                        double y,
                                                        Mat canvas,
                                                        List<CircleHit> circles,
                                                        List<CircleHit> pastEstimates) {
        Iterator<CircleHit> iterator = circles.iterator();

        while(iterator.hasNext()) {
            CircleHit circle = iterator.next();
            double halfWidth = canvas.width() / 2.0D;
            double xd = x - halfWidth + (circle.position.x - circle.margin);
            double yd = y - halfWidth + (circle.position.y - circle.margin);
            if (xd >= 0 && yd >= 0 && xd < 2048 && yd < 2048) {
                pastEstimates.add(new CircleHit(new Point(xd, yd), circle.radius, circle.score, circle.margin, circle.type, circle.finalEstimate));
            }
        }

        pastEstimates.sort((h1, h2) -> Double.compare(h2.score, h1.score));
        return pastEstimates;
    }

    /**
     * Plain mean of the positions; an empty list yields NaN coordinates because the division is in
     * doubles.
     */
    private static Point centroid(List<CircleHit> circles) {
        double sumX = 0.0D;
        double sumY = 0.0D;

        CircleHit circle;
        for(Iterator<CircleHit> iterator = circles.iterator(); iterator.hasNext(); sumY += circle.position.y) {
            circle = iterator.next();
            sumX += circle.position.x;
        }

        return new Point(sumX / circles.size(), sumY / circles.size());
    }

    // Repeatedly drops the point farthest from the centroid while it lies further away than
    // maxDistance.
    private static List<CircleHit> pruneOutliers(List<CircleHit> circles, double maxDistance) {
        // Works on a copy, so the caller's list is untouched. It stops once two points remain, so
        // any non-empty input returns at least one point. Example with maxDistance 10: (0,0),
        // (2,0), (100,0) have centroid (34,0); (100,0) is 66 away and removed, leaving two.
        List<CircleHit> pruned = new ArrayList<>(circles);

        boolean loop = false;
        while(!loop && pruned.size() > 2) {
            loop = true;
            // Starting at 0 means a set of identical points never counts as an outlier; on equal
            // distances the first index wins.
            double max = 0.0D;
            int index = 0;
            Point centroid = centroid(pruned);

            for(int i = 0; i < pruned.size(); ++i) {
                double dist = distance(pruned.get(i).position, centroid);
                if (dist > max) {
                    max = dist;
                    index = i;
                }
            }

            if (max > maxDistance) {
                pruned.remove(index);
                loop = false;
            }
        }

        return pruned;
    }

    private static double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2.0D) + Math.pow(p2.y - p1.y, 2.0D));
    }

    /**
     * Keeps hits of the given type and prefers those whose whole sampled circumference hit edges,
     * falling back to all hits of that type when none are complete. Outliers farther than radius/4
     * from the centroid are pruned (151.5 pixels for radius 606) and the rest averaged. Because
     * pruning never empties a non-empty list, null comes back only when no hit has the type.
     */
    public final CircleHit locateCenter(List<CircleHit> circles, int type, int radius) {
        List<CircleHit> result = circles.stream().filter(hit -> hit.type == type).collect(Collectors.toList());
        List<CircleHit> completeResult = result.stream().filter(hit -> hit.complete).collect(Collectors.toList());
        List<CircleHit> finalresult;
        if (!completeResult.isEmpty() && (finalresult = pruneOutliers(completeResult, radius / 4.0D)).size() > 0) {
            double sumX = 0.0D;
            double sumY = 0.0D;

            CircleHit circle;
            for(Iterator<CircleHit> iterator = finalresult.iterator(); iterator.hasNext(); sumY += circle.position.y) {
                circle = iterator.next();
                sumX += circle.position.x;
            }

            // The averaged hit gets a fixed score of 1.0, margin 1 and finalEstimate false,
            // whatever the inputs carried.
            return new CircleHit(new Point(sumX / finalresult.size(), sumY / finalresult.size()), radius, 1.0D, 1, type, false);
        } else if ((finalresult = pruneOutliers(result, radius / 4.0D)).size() > 0) {
            double sumX = 0.0D;
            double sumY = 0.0D;

            CircleHit circle;
            for(Iterator<CircleHit> iterator = finalresult.iterator(); iterator.hasNext(); sumY += circle.position.y) {
                circle = iterator.next();
                sumX += circle.position.x;
            }

            return new CircleHit(new Point(sumX / finalresult.size(), sumY / finalresult.size()), radius, 1.0D, 1, type, false);
        } else {
            return null;
        }
    }

    /**
     * Keeps final-estimate hits of the type; the descending sort followed by reverse leaves them
     * ordered by x + y ascending. Each hit is paired with the one before it when they lie closer
     * than radius/3, and the pair is extrapolated to the target radius. Fewer than two such hits,
     * or no extrapolation that fits, gives null.
     */
    private CircleHit estimateFromPairs(List<CircleHit> circles, int type, int radius) {
        List<CircleHit> chords = circles.stream().filter(hit -> hit.type == type).filter(hit -> hit.finalEstimate).collect(Collectors.toList());
        chords.sort((h1, h2) -> Double.compare(h2.position.x + h2.position.y, h1.position.x + h1.position.y));
        Collections.reverse(chords);
        List<CircleHit> estimatedLocations = new ArrayList<>();
        CircleHit previousChord = null;
        if (chords.size() <= 1) {
            return null;
        } else {
            CircleHit chord;
            // previousChord is set in the loop update, so each chord is compared only with its
            // neighbour in the sorted order.
            for(Iterator<CircleHit> iterator = chords.iterator(); iterator.hasNext(); previousChord = chord) {
                chord = iterator.next();
                if (previousChord != null && distance(chord.position, previousChord.position) < radius / 3.0D) {
                    // Extrapolate from two neighbouring chords to where the radius would reach the target radius
                    double xratio = chord.position.x / previousChord.position.x;
                    double yratio = chord.position.y / previousChord.position.y;
                    double chordDiff = chord.radius - previousChord.radius;
                    // Example: target 300, chord radius 280, previous 270 gives ratio 2; positions
                    // (500,400) and (490,400) give xratio about 1.02, so xl is about 502. Equal
                    // chord radii make ratio infinite or NaN, and the bounds test below then
                    // rejects the pair.
                    double ratio = (radius - chord.radius) / chordDiff;
                    double xl = chord.position.x + xratio * ratio;
                    double yl = chord.position.y + yratio * ratio;
                    // The whole estimated circle must fit inside the 2048 by 2048 frame.
                    if (xl - radius >= 0 && yl - radius >= 0 && xl + radius < 2048 && yl + radius < 2048) {
                        CircleHit hit = new CircleHit(new Point(xl, yl), radius, chord.score, chord.margin, type, chord.finalEstimate);
                        estimatedLocations.add(hit);
                    }
                }
            }

            List<CircleHit> finalresult;
            if ((finalresult = pruneOutliers(estimatedLocations, radius / 3.0D)).size() > 0) {
                double sumX = 0.0D;
                double sumY = 0.0D;

                CircleHit circle;
                for(Iterator<CircleHit> iterator = finalresult.iterator(); iterator.hasNext(); sumY += circle.position.y) {
                    circle = iterator.next();
                    sumX += circle.position.x;
                }

                // Unlike locateCenter, the averaged hit keeps finalEstimate true.
                return new CircleHit(new Point(sumX / finalresult.size(), sumY / finalresult.size()), radius, 1.0D, 1, type, true);
            } else {
                return null;
            }
        }
    }

    /**
     * Types 1 to 5 stand for the outer, middle, inner, small and tiny radii, searched in bands of
     * ±45, ±20, ±15, ±10 and ±5 (outer 606 gives 561..651). With main set, only the band for index
     * is searched, with finalEstimate true; index 6 and any other index return an empty list.
     */
    public final List<CircleHit> detectRings(@Nonnull Mat canvas, int index, boolean main) {

        List<CircleHit> ringPoints = new ArrayList<>();
        if (main) {
            if (index == 1) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getOuterRadius() - 45, this.getOuterRadius() + 45, 1, true));
            } else if (index == 2) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, index, true));
            } else if (index == 3) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getInnerRadius() - 15, this.getInnerRadius() + 15, index, true));
            } else if (index == 4) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getSmallRadius() - 10, this.getSmallRadius() + 10, index, true));
            } else if (index == 5) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getTinyRadius() - 5, this.getTinyRadius() + 5, index, true));
            }  else if (index == 6) {
                return new ArrayList<>();
            }
        } else if (index == 1) {
                ringPoints.addAll(this.detectRingsAt(canvas, this.getOuterRadius() - 45, this.getOuterRadius() + 45, 1, true));

        } else if (index == 2) {
            ringPoints.addAll(this.detectRingsAt(canvas, this.getOuterRadius() - 45, this.getOuterRadius() + 45, 1, false));
            ringPoints.addAll(this.detectRingsAt(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, 2, false));
        } else if (index == 3) {
            ringPoints.addAll(this.detectRingsAt(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, 2, false));
            ringPoints.addAll(this.detectRingsAt(canvas, this.getInnerRadius() - 15, this.getInnerRadius() + 15, 3, false));
        } else if (index == 4) {
            ringPoints.addAll(this.detectRingsAt(canvas, this.getInnerRadius() - 15, this.getInnerRadius() + 15, 3, false));
            ringPoints.addAll(this.detectRingsAt(canvas, this.getSmallRadius() - 10, this.getSmallRadius() + 10, 4, false));
        } else if (index == 5) {
            ringPoints.addAll(this.detectRingsAt(canvas, this.getSmallRadius() - 10, this.getSmallRadius() + 10, 4, false));
            ringPoints.addAll(this.detectRingsAt(canvas, this.getTinyRadius() - 5, this.getTinyRadius() + 5, 5, false));
        } else if (index == 6) {
            ringPoints.addAll(this.detectRingsAt(canvas, this.getTinyRadius() - 5, this.getTinyRadius() + 5, 5, false));
        }

        return ringPoints;
    }

    private List<CircleHit> detectRingsAt(Mat canvas, int minRadius, int maxRadius, int type, boolean finalEstimate) {
        // The Hough scan runs at half size, so the radius bounds are halved with integer division
        // as well.
        Mat filteredcanvas = ImageUtil.resize(canvas, canvas.width() / 2, canvas.height() / 2);
        List<CircleHit> circles = new ArrayList<>();
        // Types 1 and 2 pass 1000 as minScore, which houghRings treats as a switch: all complete
        // hits in the band are kept instead of the single best score of at least 165.
        if (type != 1 && type != 2) {
            circles.addAll(houghRings(filteredcanvas, minRadius / 2, maxRadius / 2, type, finalEstimate, 40, 40, 15, 10, 165.0D));
        } else {
            circles.addAll(houghRings(filteredcanvas, minRadius / 2, maxRadius / 2, type, finalEstimate, 40, 40, 15, 10, 1000.0D));
        }
        return circles;
    }

    /**
     * Pads the image with a black border of maxRadius on each side so circles reaching past the
     * edge can still be found. Hit centres therefore carry that offset, which is recorded,
     * doubled, as the margin.
     */
    private static List<CircleHit> houghRings(Mat canvas, int minRadius, int maxRadius, int type, boolean finalEstimate,int t1, int t2, int blur, int param2, double minScore) {
        Mat modifiedcanvas = canvas.clone();
        int newWidth = modifiedcanvas.cols() + 2 * maxRadius;
        int newHeight = modifiedcanvas.rows() + 2 * maxRadius;
        Mat largeimage = new Mat(newHeight, newWidth, modifiedcanvas.type(), new Scalar(0.0D, 0.0D, 0.0D));
        int xOffset = maxRadius;
        int yOffset = maxRadius;
        Mat roi = new Mat(largeimage, new Rect(xOffset, yOffset, modifiedcanvas.cols(), modifiedcanvas.rows()));
        modifiedcanvas.copyTo(roi);
        Mat grayscale = new Mat();
        Imgproc.cvtColor(largeimage, grayscale, Imgproc.COLOR_BGR2GRAY);
        Mat circles = new Mat();
        double minDistanceBetwenCircleCenters = 2;
        // The upper radius bound is 1.5 times maxRadius, so circles larger than the search band
        // come back here and are only dropped by the radius filter at the end.
        Imgproc.HoughCircles(grayscale, circles, Imgproc.HOUGH_GRADIENT, 1.0, minDistanceBetwenCircleCenters, 15.0D, 10.0D, minRadius, (int)(1.5D * maxRadius));

        Mat edges = new Mat();
        Mat edgescanvas = canvas.clone();
        Mat gray = new Mat();
        Imgproc.cvtColor(edgescanvas, gray, Imgproc.COLOR_BGR2GRAY);
        double lowerthreshold = 40.0D;
        double higherthreshold = 40.0D;
        // The edge map comes from the unpadded image and is copied into a black frame at the same
        // offset, so circle coordinates index it directly; Canny writes only 0 or 255.
        Imgproc.Canny(gray, edges, lowerthreshold, higherthreshold);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(4, 4)));
        Mat newEdges = new Mat(newHeight, newWidth, edges.type(), new Scalar(0.0D, 0.0D, 0.0D));
        Mat newroi = new Mat(newEdges, new Rect(xOffset, yOffset, modifiedcanvas.cols(), modifiedcanvas.rows()));
        edges.copyTo(newroi);
        List<CircleHit> apexRings = new ArrayList<>();

        for(int i = 0; i < circles.cols(); ++i) {
            double score = 0.0D;
            double[] center = circles.get(0, i);
            double centerX = center[0];
            double centerY = center[1];
            double r = center[2];
            Point centerPt = new Point(Math.round(centerX), Math.round(centerY));
            double count = 0;
            double miscount = 0;
            boolean complete = false;
            double dA = 0.5D;

            // Samples 720 points around the circumference at half-degree steps; points in the
            // padding are skipped, so an arc running off the image is judged only on its visible
            // part.
            for(double a = 0.0D; a < 360.0D; a += dA) {
                int x = (int)(centerX + r * Math.cos(Math.toRadians(a)));
                int y = (int)(centerY + r * Math.sin(Math.toRadians(a)));
                if (x >= maxRadius && x < canvas.cols() + maxRadius && y >= maxRadius && y < canvas.rows() + maxRadius) {
                    double[] edgeValues = newEdges.get(y, x);
                    if (edgeValues[0] == 255.0D) {
                        ++count;
                    } else {
                        ++miscount;
                    }
                }
            }



            // Score is edge hits over misses, e.g. 540 hits and 180 misses gives 3.0. With no
            // misses the score is the hit count and the hit is complete; with no hits it stays 0.
            if (count > 0.0D && miscount > 0.0D) {
                score = count / miscount;

            } else if (count > 0.0D) {
                score = count;
                complete = true;
            }


            // Centre and radius are doubled back to full scale; the int cast truncates r before
            // the shift.
            CircleHit scaled = new CircleHit(new Point(centerPt.x * 2.0D, centerPt.y * 2.0D), (int) r << 1, score, maxRadius << 1, type, finalEstimate);
            scaled.complete = complete;
            apexRings.add(scaled);
        }


        apexRings.sort((h1, h2) -> {
            return Double.compare(h2.score, h1.score);
        });

        List<CircleHit> filteredcircles;
        if (minScore == 1000.0D) {
            //Mixed-values for Outer and middle ring detection
            filteredcircles = apexRings.stream().filter(hit -> hit.complete).filter((hit -> hit.radius >= minRadius << 1))
                    .filter(hit -> hit.radius <= maxRadius << 1).collect(Collectors.toList());
        } else {
            // limit(1) after the descending sort keeps only the best-scoring circle inside the
            // band.
            filteredcircles = apexRings.stream().filter(hit -> hit.score >= minScore).filter((hit -> hit.radius >= minRadius << 1))
                    .filter(hit -> hit.radius <= maxRadius << 1).limit(1L).collect(Collectors.toList());
        }

        return filteredcircles;
    }

    /**
     * Same index scheme as detectRings, but only types 1 to 3, each with a ±20 band; indexes other
     * than 1 to 3 return an empty list.
     */
    public final List<CircleHit> detectDiscs(@Nonnull Mat canvas, int index, boolean main) {

        List<CircleHit> discPoints = new ArrayList<>();
        if (main) {
            if (index == 1) {
                discPoints.addAll(this.houghDiscs(canvas, this.getOuterRadius() - 20, this.getOuterRadius() + 20, 1, true));
            } else if (index == 2) {
                discPoints.addAll(this.houghDiscs(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, index, true));
            } else if (index == 3) {
                discPoints.addAll(this.houghDiscs(canvas, this.getInnerRadius() - 20, this.getInnerRadius() + 20, index, true));
            }
        } else if (index == 1) {
            discPoints.addAll(this.houghDiscs(canvas, this.getOuterRadius() - 20, this.getOuterRadius() + 20, 1, false));
        } else if (index == 2) {
            discPoints.addAll(this.houghDiscs(canvas, this.getOuterRadius() - 20, this.getOuterRadius() + 20, 1, false));
            discPoints.addAll(this.houghDiscs(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, 2, false));
        } else if (index == 3) {
            discPoints.addAll(this.houghDiscs(canvas, this.getMiddleRadius() - 20, this.getMiddleRadius() + 20, 2, false));
            discPoints.addAll(this.houghDiscs(canvas, this.getInnerRadius() - 20, this.getInnerRadius() + 20, 3, false));
        }

        return discPoints;
    }

    /**
     * Unlike houghRings, the canvas is neither padded nor resized while the radii are halved and
     * the results doubled, so hits come back at twice the coordinates of the given canvas.
     */
    private static List<CircleHit> houghDiscs(Mat canvas, int minRadius, int maxRadius, int type, boolean finalEstimate) {
        int minRadiusForCircle = minRadius / 2;
        int maxRadiusForCircle = maxRadius / 2;
        Mat grayscale = new Mat();
        Imgproc.cvtColor(canvas, grayscale, Imgproc.COLOR_BGR2GRAY);
        Mat circles = new Mat();
        double dp = 1;
        // A minimum centre distance of 1024 lets HoughCircles report at most circles that far
        // apart, normally one.
        double minDistance = 1024.0D;
        double threshold = 120.0D;
        double textureAmount = 20.0D;
        Imgproc.HoughCircles(grayscale, circles, Imgproc.HOUGH_GRADIENT, dp, minDistance, threshold, textureAmount, minRadiusForCircle, maxRadiusForCircle);

        Mat edges = new Mat();
        Mat edgescanvas = canvas.clone();
        Mat gray = new Mat();
        Imgproc.cvtColor(edgescanvas, gray, Imgproc.COLOR_BGR2GRAY);
        double lowerthreshold = 40;
        double higherthreshold = 40;
        Imgproc.Canny(gray, edges, lowerthreshold, higherthreshold);
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(8, 8)));

        List<CircleHit> apexDiscs = new ArrayList<>();

        for(int i = 0; i < circles.cols(); ++i) {
            double[] center = circles.get(0, i);
            double centerX = center[0];
            double centerY = center[1];
            double r = center[2];
            Point centerPt = new Point(Math.round(centerX), Math.round(centerY));
            double count = 0;
            double dA = 0.5D;

            for(double a = 0.0D; a < 360.0D; a += dA) {
                int x = (int)(centerX + r * Math.cos(Math.toRadians(a)));
                int y = (int)(centerY + r * Math.sin(Math.toRadians(a)));
                if (x >= 0 && x < canvas.cols() && y >= 0 && y < canvas.rows()) {
                    double[] edgeValues = edges.get(y, x);
                    if (edgeValues[0] == 255.0D) {
                        ++count;
                    }
                }
            }
            // More than 600 of the 720 samples, about 83 percent, must lie on dilated edges; the
            // hit count becomes the score and the hit is marked complete.
            if (count > 600.0D) {
                CircleHit scaled = new CircleHit(new Point(centerPt.x * 2.0D, centerPt.y * 2.0D), (int) r << 1, count, 1, type, finalEstimate);
                scaled.complete = true;
                apexDiscs.add(scaled);
            }

        }
        return apexDiscs;
    }

    /**
     * Packs each ARGB pixel as blue, green, red bytes, the channel order of CV_8UC3 in OpenCV, and
     * drops alpha.
     */
    private static Mat toMat(BufferedImage image) {


        int width = image.getWidth();
        int height = image.getHeight();

        int type = CvType.CV_8UC3;

        ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);

        for(int y = 0; y < height; ++y) {

            for(int x = 0; x < width; ++x) {
                int argb = image.getRGB(x, y);
                buffer.put((byte)argb);
                buffer.put((byte)(argb >> 8));
                buffer.put((byte)(argb >> 16));
            }
        }

        buffer.rewind();
        Mat mat = new Mat(height, width, type);

        mat.put(0, 0, buffer.array());
        return mat;
    }

    /**
     * Round-trips through an in-memory PNG; an IOException prints its stack trace and returns
     * null.
     */
    public static BufferedImage toBufferedImage(Mat matrix) {

        MatOfByte mob = new MatOfByte();
        Imgcodecs.imencode( ".png", matrix, mob );
        byte[] buffer = mob.toArray();

        InputStream in = new ByteArrayInputStream( buffer );
        BufferedImage bi = null;
        try {
            bi = ImageIO.read( in );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bi;
    }

    /**
     * Holds one circle candidate. Ring and disc hits carry full-scale coordinates; ring positions
     * include the padding offset that margin records until translateWithinBounds removes it.
     */
    public static class CircleHit {
        Point position;
        int radius;
        int margin;
        /**
         * Edge hits over misses, a raw hit count for complete rings and discs, or 1.0 for averaged
         * estimates.
         */
        double score;
        /**
         * Band index from 1 (outer) to 5 (tiny), as set by detectRings and detectDiscs.
         */
        int type;
        boolean finalEstimate;
        boolean complete;

        /**
         * complete starts false and is set only by the Hough scans.
         */
        public CircleHit(Point position, int radius, double score, int margin, int type, boolean finalEstimate) {
            this.position = position;
            this.radius = radius;
            this.score = score;
            this.margin = margin;
            this.type = type;
            this.finalEstimate = finalEstimate;
            this.complete = false;
        }

        public final Point getPosition() {
            return this.position;
        }

        private void setPosition(Point position) {
            this.position = position;
        }

        public final int getRadius() {
            return this.radius;
        }

        private void setRadius(int radius) {
            this.radius = radius;
        }

        private double getScore() {
            return this.score;
        }

        private void setScore(double score) {
            this.score = score;
        }

        private int getMargin() {
            return this.margin;
        }

        private void setMargin(int margin) {
            this.margin = margin;
        }

        private int getType() {
            return this.type;
        }

        private void setType(int type) {
            this.type = type;
        }

        private boolean isFinalEstimate() {
            return this.finalEstimate;
        }

        private void setFinalEstimate(boolean finalEstimate) {
            this.finalEstimate = finalEstimate;
        }

        private boolean isComplete() {
            return this.complete;
        }

        private void setComplete(boolean complete) {
            this.complete = complete;
        }

        /**
         * Leaves position null and every number at zero.
         */
        public CircleHit() {
        }

        // Extends the line through both points across the full 2048 pixel width, clamping y to the image.
        private static LineSegment extendToEdges(Point start, Point end) {
            // A vertical input makes the slope infinite or NaN; the int casts then give
            // Integer.MAX_VALUE, MIN_VALUE or 0, which the clamps pull into 0..2047. Example:
            // (100,200) to (200,250) has slope 0.5, leftY 150 and rightY 1173.
            double slope = (end.y - start.y) / (end.x - start.x);
            int leftY = (int)(start.y - slope * start.x);
            int rightY = (int)(start.y + slope * (2047.0D - start.x));
            int clampedLeftY = Math.max(0, Math.min(leftY, 2047));
            int clampedRightY = Math.max(0, Math.min(rightY, 2047));
            return new LineSegment(new Point(0.0D, clampedLeftY), new Point(2047.0D, clampedRightY));
        }

        private static LineSegment findDropshipLine(Mat canvas) {
            Mat gray = new Mat();
            Imgproc.cvtColor(canvas, gray, Imgproc.COLOR_BGR2GRAY);
            Imgproc.GaussianBlur(gray, gray, new Size(5.0D, 5.0D), 0.0D);
            Mat edges = new Mat();
            Imgproc.Canny(gray, edges, 35.0D, 105.0D);
            Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2.0D, 2.0D)));
            Mat lines = new Mat();
            // Accumulator steps of 1 pixel and 1 degree, at least 50 votes, segments at least 50
            // pixels long, and gaps of up to 50 pixels bridged.
            Imgproc.HoughLinesP(edges, lines, 1.0D, Math.PI / 180, 50, 50.0D, 50.0D);
            Mat linedImage = new Mat(canvas.size(), CvType.CV_8UC3);
            Imgproc.cvtColor(edges, linedImage, Imgproc.COLOR_GRAY2BGR);
            List<LineSegment> candidates = new ArrayList<>();
            for(int i = 0; i < lines.rows(); ++i) {
                // HoughLinesP returns one row per segment holding x1, y1, x2, y2.
                double[] line = lines.get(i, 0);
                Point start = new Point(line[0], line[1]);
                Point end = new Point(line[2], line[3]);
                // Only lines that span the whole width or height of the image are candidates
                if (start.x == 0.0D && end.x == canvas.cols() - 1 || end.x == 0.0D && start.x == canvas.cols() - 1
                        || start.y == 0.0D && end.y == canvas.rows() - 1 || end.y == 0.0D && start.y == canvas.rows() - 1) {
                    if (!isAxisAligned(start, end)) {
                        Imgproc.line(linedImage, start, end, new Scalar(0.0D, 255.0D, 0.0D), 3);
                        System.out.println("Dropship line found: " + start.x + "," + start.y + "|" + end.x + "," + end.y);
                        candidates.add(new LineSegment(start, end));
                    }
                }
            }
            // A single candidate is returned without scoring; with several, the best scoreLine
            // wins, and the first is kept when all score 0.
            if (candidates.size() == 1) {
                return candidates.get(0);
            }
            if (candidates.size() > 1) {
                int bestIndex = 0;
                double bestScore = 0.0D;
                for(int i = 0; i < candidates.size(); ++i) {
                    double lineScore = scoreLine(edges, candidates.get(i));
                    if (lineScore > bestScore) {
                        bestIndex = i;
                        bestScore = lineScore;
                    }
                }
                return candidates.get(bestIndex);
            }
            return null;
        }

        /**
         * Only exact equality counts, so a segment slanted by one pixel is not axis-aligned.
         */
        private static boolean isAxisAligned(Point start, Point end) {
            if (end.x == start.x) {
                return true;
            }
            if (end.y == start.y) {
                return true;
            }
            return false;
        }

        // Percentage of sampled points along the line that fall on an edge pixel.
        private static double scoreLine(Mat edges, LineSegment detectedLine) {
            // sampleLine yields 100 points, so each matching point adds exactly one percentage
            // point; coordinates are truncated and points off the image count as misses.
            List<Point> detectedPoints = sampleLine(detectedLine.getStart(), detectedLine.getEnd());
            int matchCount = 0;
            for(Point point : detectedPoints) {
                int x = (int)point.x;
                int y = (int)point.y;
                if (x >= 0 && x < edges.cols() && y >= 0 && y < edges.rows() && edges.get(y, x)[0] == 255.0D) {
                    ++matchCount;
                }
            }
            return (double)matchCount / detectedPoints.size() * 100.0D;
        }

        private static List<Point> sampleLine(Point start, Point end) {
            List<Point> points = new ArrayList<>();
            // Dividing by 99 makes the hundredth point land exactly on end; equal endpoints give
            // 100 copies of the same point.
            double stepX = (end.x - start.x) / 99.0D;
            double stepY = (end.y - start.y) / 99.0D;
            for(int i = 0; i < 100; ++i) {
                double x = start.x + i * stepX;
                double y = start.y + i * stepY;
                points.add(new Point(x, y));
            }
            return points;
        }

    }
}
