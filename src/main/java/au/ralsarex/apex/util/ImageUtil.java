/*
 * Static helpers that load images from the classpath, convert them to OpenCV matrices, resize and
 * scale them, and turn pixels into gray or black and white. Conversion to a Mat goes through an
 * in-memory PNG that OpenCV decodes, so the Java image and the matrix share no pixel memory. The
 * gray helpers pick their formula through ColorMode.
 */
package au.ralsarex.apex.util;

import au.ralsarex.apex.GUI.MainGUI;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtil {


    public static BufferedImage loadImage(String file) throws IOException {
        // The path is resolved relative to MainGUI, so a leading slash means the classpath root. A
        // missing resource fails with NullPointerException instead of returning a null image.
        return ImageIO.read(Objects.requireNonNull(MainGUI.class.getResourceAsStream(file)));
    }

    public static Mat toMat(BufferedImage bufferedImage) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
        byteArrayOutputStream.flush();
        // IMREAD_UNCHANGED keeps the PNG's channel count, including alpha.
        return Imgcodecs.imdecode(new MatOfByte(byteArrayOutputStream.toByteArray()), Imgcodecs.IMREAD_UNCHANGED);
    }

    private static Mat toGrayMat(BufferedImage bufferedImage) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
        byteArrayOutputStream.flush();
        // Same PNG round trip, but the decoder reduces the pixels to a single gray channel.
        return Imgcodecs.imdecode(new MatOfByte(byteArrayOutputStream.toByteArray()), Imgcodecs.IMREAD_GRAYSCALE);
    }

    public static Mat resize(Mat image, int width, int height) {
        Mat resizeImage = new Mat();
        // Scales to exactly width by height, so the aspect ratio is not kept.
        Imgproc.resize(image, resizeImage, new Size(width, height));
        return resizeImage;
    }

    public static BufferedImage scale(BufferedImage imageToScale, int dWidth, int dHeight) {
        BufferedImage scaledImage;
        // The result is always ARGB at the requested size, whatever the source image's type.
        scaledImage = new BufferedImage(dWidth, dHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = scaledImage.createGraphics();
        graphics2D.drawImage(imageToScale.getScaledInstance(dWidth, dHeight, Image.SCALE_SMOOTH), 0, 0, null);
        graphics2D.dispose();
        return scaledImage;
    }

    static final class ColorMode{
        public final static int LIGHTNESS = 1;
        public final static int LUMINOSITY = 2;
        public final static int AVERAGE = 3;
        private final static int[] modes = createModes();
        /**
         * Returns a copy so callers cannot change the shared order: index 0 is LIGHTNESS, 1 is
         * LUMINOSITY and 2 is AVERAGE.
         */
        public static int[] values() { return modes.clone(); }
        private static int[] createModes() {
            return new int[] {LIGHTNESS, LUMINOSITY, AVERAGE};
        }
    }

    private static BufferedImage threshold(BufferedImage bufferedImage, int threshold){
        BufferedImage binary = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_BYTE_BINARY);

        for (int i = 0; i < bufferedImage.getWidth(); i++) {
            for (int j = 0; j < bufferedImage.getHeight(); j++) {
                int color = bufferedImage.getRGB(i, j);
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                int colorValue = 0;
                // values()[0] is LIGHTNESS, so this always takes the lightness branch. For
                // example, r 200, g 100 and b 50 give (200 + 50) / 2 = 125.
                switch (ColorMode.values()[0]) {
                    case ColorMode.LIGHTNESS: {
                        colorValue = Math.round((Math.max(r, Math.max(g, b)) + Math.min(g, Math.min(r, b))) / 2);
                        break;
                    }

                    case ColorMode.LUMINOSITY: {
                        colorValue = Math.round(0.21f * r + 0.72f * g + 0.07f * b);
                        break;
                    }

                    default: {
                        colorValue = Math.round((r + g + b) / 3);
                        break;
                    }
                }

                // Values above the threshold become black, and all others become white.
                if(colorValue > threshold)
                    binary.setRGB(i, j, 0x000000);
                else
                    binary.setRGB(i, j, 0xFFFFFF);

            }
        }
        return binary;
    }

    private static int toGray(int color, int mode){
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        int colorValue = 0;
        // mode counts from 1. A mode of 2 selects LUMINOSITY, so r 100, g 200 and b 0 give 21 +
        // 144 + 0 = 165. A mode outside 1 to 3 throws ArrayIndexOutOfBoundsException.
        switch (ColorMode.values()[mode - 1]) {
            case ColorMode.LIGHTNESS: {
                colorValue = Math.round((Math.max(r, Math.max(g, b)) + Math.min(g, Math.min(r, b))) / 2);
                break;
            }

            case ColorMode.LUMINOSITY: {
                colorValue = Math.round(0.21f * r + 0.72f * g + 0.07f * b);
                break;
            }

            default: {
                colorValue = Math.round((r + g + b) / 3);
                break;
            }
        }
        return colorValue;
    }

}
