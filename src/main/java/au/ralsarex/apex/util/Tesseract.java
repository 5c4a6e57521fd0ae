package au.ralsarex.apex.util;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * Readies the native image library that frame reading needs.
 */
public final class Tesseract {

    /**
     * Loads the OpenCV natives; it has to run before the first Mat or Imgcodecs call.
     */
    public static void initialise() {
        Loader.load(opencv_java.class);
    }
}
