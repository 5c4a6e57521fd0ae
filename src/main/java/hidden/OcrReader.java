/*
 * Reads numbers and text from small screen crops with Tesseract. The three threshold readers share
 * one pipeline: convert to an OpenCV Mat, scale up 2x, convert to grey, then binarize with an
 * inverted threshold at a series of levels. Each binary image is read through the shared Tesseract
 * instance, the most confident first word is kept, and the reader returns early once confidence is
 * high. ocrText and ocrWithConfig read the upscaled image directly, and recognizeWithTessApi uses
 * a separate native Tesseract handle. The Tesseract instance keeps its configs between calls, so
 * each text reader sets them before reading.
 */
package hidden;

import au.ralsarex.apex.util.ImageUtil;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.TesseractException;
import net.sourceforge.tess4j.Word;
import net.sourceforge.tess4j.util.ImageIOHelper;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class OcrReader {


	/**
	 * Used for getWords and doOCR with the "eng" data under ./tessdata.
	 */
	private Tesseract tesseract;
	private ITessAPI.TessBaseAPI tessHandle;

	public OcrReader() {

		tesseract = new Tesseract();
		tesseract.setDatapath("./tessdata");
		tesseract.setLanguage("eng");


		
		// Native handle loaded with the "engbest" data in single-word mode, with debug output sent
		// to /dev/null; only recognizeWithTessApi uses it.
		tessHandle = TessAPI1.TessBaseAPICreate();
	      TessAPI1.TessBaseAPIInit3(tessHandle, "./tessdata", "engbest");
	      TessAPI1.TessBaseAPISetVariable(tessHandle, "debug_file", "/dev/null");
	      TessAPI1.TessBaseAPISetPageSegMode(tessHandle, ITessAPI.TessPageSegMode.PSM_SINGLE_WORD);
	      
	}

	/**
	 * Tries levels 140 to 220 in steps of 5 (17 levels) and keeps the first word with the highest
	 * confidence, accepting any text. Returns as soon as the best confidence exceeds 94. If no
	 * level yields a word, the result is text "0" with confidence 0 and threshold 0.
	 */
	private MinimapCapture recognizeBestThreshold(final BufferedImage imgIn) throws IOException {
		final Mat imgScaled;
		Mat imgGrey;
		imgScaled = ImageUtil.toMat(imgIn);
		final int origWidth = imgIn.getWidth();
		final int origHeight = imgIn.getHeight();

		// Shifting left by one doubles each side, e.g. 40x20 becomes 80x40, which gives Tesseract
		// larger glyphs.
		final int newWidth = origWidth << 1;
		final int newHeight = origHeight << 1;
		// --- STEP 1: Scale image up
		Imgproc.resize(imgScaled, imgScaled, new Size(newWidth, newHeight));
		

		// --- STEP 2: Convert to grayscale
		// converting to grayscale loses transparency detail
		imgGrey = new Mat();
		Imgproc.cvtColor(imgScaled, imgGrey, Imgproc.COLOR_BGR2GRAY);

		String bestText = "0";
		int bestConfidence = 0;
		int bestThreshold = 0;
		// --- STEP 3: try a range of threshold levels
		for (int threshLevel = 140; threshLevel <= 220; threshLevel += 5) {

			Mat imgBinary;

			imgBinary = new Mat();
			// THRESH_BINARY_INV turns pixels brighter than the level black and the rest white, so
			// light digits become dark text on white.
			Imgproc.threshold(imgGrey, imgBinary, threshLevel, 255, Imgproc.THRESH_BINARY_INV);
			List<Word> results = null;

			// --- STEP 5: read digits
			try {

				final BufferedImage img2 = OcrReader.toBufferedImage(imgBinary);
				results = tesseract.getWords(img2, ITessAPI.TessPageIteratorLevel.RIL_WORD);

				if (results.size() > 0) {
					final int confidence = Math.round(results.get(0).getConfidence());

					if (confidence > bestConfidence) {
						bestText = results.get(0).getText();
						bestConfidence = confidence;
						bestThreshold = threshLevel;
					}
				}
				if (bestConfidence > 94) {
					return new MinimapCapture(bestText, bestConfidence, bestThreshold);
				}

			} catch (final NumberFormatException e) {
				System.err.println("Error while performing OCR: " + e.getMessage());
			}

		}

		System.out.println(
				"Recognized Number: " + bestText + " | Confidence: " + bestConfidence + " | Threshold Found: " + bestThreshold);

		return new MinimapCapture(bestText, bestConfidence, bestThreshold);
	}

	/**
	 * Works like recognizeBestThreshold but steps by 10 from startThresh to endThresh and only
	 * scores reads of one or two digits near expected. With exactMatch the accepted window is
	 * expected-3 to expected and a tie replaces the best; otherwise the window is expected to
	 * expected+3 and only a strictly higher confidence replaces it. Returns at once when the best
	 * confidence reaches 95.
	 */
	public MinimapCapture readNumberInRange(final BufferedImage imgIn, final int expected,
			final boolean exactMatch, final int startThresh, final int endThresh)
			throws IOException {

		final Mat imgScaled;
		Mat imgGrey;
		imgScaled = ImageUtil.toMat(imgIn);
		final int origWidth = imgIn.getWidth();
		final int origHeight = imgIn.getHeight();
		final int newWidth = origWidth << 1;
		final int newHeight = origHeight << 1;
		// --- STEP 1: Scale image up
		Imgproc.resize(imgScaled, imgScaled, new Size(newWidth, newHeight));
		
		// --- STEP 2: Convert to grayscale
		// converting to grayscale loses transparency detail
		imgGrey = new Mat();
		Imgproc.cvtColor(imgScaled, imgGrey, Imgproc.COLOR_BGR2GRAY);

		String bestText = "0";
		int bestConfidence = 0;
		int bestThreshold = 0;
		// --- STEP 3: try a range of threshold levels
		for (int threshLevel = startThresh; threshLevel <= endThresh; threshLevel += 10) {

			Mat imgBinary;

			imgBinary = new Mat();
			Imgproc.threshold(imgGrey, imgBinary, threshLevel, 255, Imgproc.THRESH_BINARY_INV);
			List<Word> results = null;

			// --- STEP 5: read digits
			try {

				final BufferedImage img2 = OcrReader.toBufferedImage(imgBinary);
				results = tesseract.getWords(img2, ITessAPI.TessPageIteratorLevel.RIL_WORD);

				if (results.size() > 0) {
					final String pre = results.get(0).getText();
					// Only one trailing % is removed, so "5%%" becomes "5%", passes the pattern
					// and fails parseInt; that NumberFormatException is caught and the level is
					// skipped.
					final String text = pre.replaceAll("%$", "");
					 // Only one- or two-digit reads are scored; a trailing % is dropped from the number.
					 if (text.matches("^[0-9]{1,2}(%?)$")) {
					final int number = Integer.parseInt(text);

					final int confidence = Math.round(results.get(0).getConfidence());
					if (exactMatch) {
						if (number <= expected && number >= (expected - 3)
								&& confidence >= bestConfidence) {
							bestText = text;
							bestConfidence = confidence;
							bestThreshold = threshLevel;

						}
					} else {
						if (number >= expected && number <= (expected + 3)
								&& confidence > bestConfidence) {
							bestText = text;
							bestConfidence = confidence;
							bestThreshold = threshLevel;

						}
					}

					// a much more confident read replaces the current best
					if (confidence > (bestConfidence + 10)) {
						bestText = text;
						bestConfidence = confidence;
						bestThreshold = threshLevel;
					}
					 }
				}
				if (bestConfidence >= 95) {
					return new MinimapCapture(bestText, bestConfidence, bestThreshold);
				}

			} catch (final NumberFormatException e) {
				System.err.println("Error while performing OCR: " + e.getMessage());
			}

		}

		return new MinimapCapture(bestText, bestConfidence, bestThreshold);
	}

	/**
	 * Uses the same pipeline with levels 140 to 220 in steps of 10. Only reads whose text passes
	 * the digit pattern count, and the raw text is kept, so a trailing % stays in bestText. The
	 * first qualifying read above 92 is returned at once.
	 */
	public MinimapCapture readDigits(final BufferedImage imgIn) throws IOException {

		final Mat imgScaled;
		Mat imgGrey;
		imgScaled = ImageUtil.toMat(imgIn);
		final int origWidth = imgIn.getWidth();
		final int origHeight = imgIn.getHeight();

		final int newWidth = origWidth << 1;
		final int newHeight = origHeight << 1;
		// --- STEP 1: Scale image up
		Imgproc.resize(imgScaled, imgScaled, new Size(newWidth, newHeight));

		// --- STEP 2: Convert to grayscale
		// converting to grayscale loses transparency detail
		imgGrey = new Mat();
		Imgproc.cvtColor(imgScaled, imgGrey, Imgproc.COLOR_BGR2GRAY);

		String bestText = "0";
		int bestConfidence = 0;
		int bestThreshold = 0;

		// --- STEP 3: try a range of threshold levels
		for (int threshLevel = 140; threshLevel <= 220; threshLevel += 10) {

			Mat imgBinary;

			imgBinary = new Mat();
			Imgproc.threshold(imgGrey, imgBinary, threshLevel, 255, Imgproc.THRESH_BINARY_INV);
			List<Word> results = null;

			// --- STEP 5: read digits
			try {

				final BufferedImage img2 = OcrReader.toBufferedImage(imgBinary);
				results = tesseract.getWords(img2, ITessAPI.TessPageIteratorLevel.RIL_WORD);

				if (results.size() > 0) {
					final String pre = results.get(0).getText();
					 if (pre.matches("^(([0-9])(?))+(%?)$")) {
					final int confidence = Math.round(results.get(0).getConfidence());

					// A read above 92 is returned at once; otherwise only the most confident read is
					// kept.
					if (confidence <= 92) {
						if (confidence > bestConfidence) {
							bestText = results.get(0).getText();
							bestConfidence = confidence;
							bestThreshold = threshLevel;
						} else {
							continue;
						}
					} else {
						bestText = results.get(0).getText();
						bestConfidence = confidence;
						bestThreshold = threshLevel;
						return new MinimapCapture(bestText, bestConfidence, bestThreshold);

					}
					 }
				}

			} catch (final NumberFormatException e) {
				System.err.println("Error while performing OCR: " + e.getMessage());
			}

		}

		return new MinimapCapture(bestText, bestConfidence, bestThreshold);
	}

	/**
	 * Wraps the raster bytes in a 3-channel 8-bit Mat, so the image must be backed by a byte
	 * buffer holding three bytes per pixel.
	 */
	private static Mat toMat(BufferedImage image){
        int width = image.getWidth();
        int height = image.getHeight();
        Mat grayMat = new Mat(height, width, CvType.CV_8UC3);
        grayMat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());

        return grayMat;
    }
	/**
	 * Copies channels*cols*rows bytes into a TYPE_BYTE_GRAY image, which fits the single-channel
	 * output of Imgproc.threshold: an 80x40 binary Mat gives 3200 bytes, one per pixel.
	 */
	private static BufferedImage toBufferedImage(final Mat m) {
		final int type = BufferedImage.TYPE_BYTE_GRAY;
		final int bufferSize = m.channels() * m.cols() * m.rows();
		final byte[] b = new byte[bufferSize];
		m.get(0, 0, b); // get all the pixels
		// create a BufferedImage using the byte array
		final BufferedImage image = new BufferedImage(m.cols(), m.rows(), type);
		final byte[] targetPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		System.arraycopy(b, 0, targetPixels, 0, bufferSize); // copy data
		return image;
	}
	
	/**
	 * Binarizes at 220 and inverts through MatchTracker helpers, then reads the image with the
	 * native handle. Bytes per line are rounded up from bits: an 8-bit image 101 px wide gives 1
	 * byte per pixel and 101 bytes per line. The confidence is Tesseract's mean text confidence,
	 * and the threshold is reported as 220.
	 */
	private MinimapCapture recognizeWithTessApi(BufferedImage imgIn) throws IOException {
		Date start = new Date();
	      imgIn = MatchTracker.threshold(imgIn, 220);
	      imgIn = MatchTracker.invert(imgIn);
	      ByteBuffer buf = ImageIOHelper.convertImageData(imgIn);
	      int bpp = imgIn.getColorModel().getPixelSize();
	      
	      int bytespp = bpp / 8;
	      int bytespl = (int) Math.ceil(imgIn.getWidth() * bpp / 8.0);
	      TessAPI1.TessBaseAPISetImage(tessHandle, buf, imgIn.getWidth(), imgIn.getHeight(), bytespp, bytespl);
	      TessAPI1.TessBaseAPISetRectangle(tessHandle, 0, 0, imgIn.getWidth(), imgIn.getHeight());
	      
	      Pointer outText = TessAPI1.TessBaseAPIGetUTF8Text(tessHandle);
	      int confidence = TessAPI1.TessBaseAPIMeanTextConf(tessHandle);
	      // The text is copied into a Java string before TessDeleteText frees the native buffer;
	      // reversing these steps would read freed memory.
	      String ostr = outText.getString(0);
	      ostr = ostr.trim();
	      TessAPI1.TessDeleteText(outText);
	      
	      System.out.println("test time: "+ (new Date().getTime()-start.getTime()));
	      return new MinimapCapture(ostr, confidence, 220);
	}

	private String loadAndOcrFile(final String fileName) throws IOException, TesseractException {

		// The path is resolved against the process working directory.
		final BufferedImage img = ImageIO.read(new File("src/main/resources/Output/" + fileName + ".png"));
		return tesseract.doOCR(img);
	}

	/**
	 * digitsOnly is fixed to false, so the config list is empty and the s-to-5 replacement never
	 * runs; setting the empty list still clears a digits config left on the shared instance by
	 * ocrWithConfig.
	 */
	public String ocrText(final BufferedImage imgIn) throws TesseractException {
		final Boolean digitsOnly = false;

		BufferedImage img2 = imgIn;
		// upscale small images until they are at least 50px high
		while (img2.getHeight() < 50) {
			img2 = ImageUtil.scale(imgIn, Double.valueOf(img2.getWidth() * 1.5).intValue(),
					Double.valueOf(img2.getHeight() * 1.5).intValue());
		}

		final List<String> configs = new ArrayList<>();
		if (digitsOnly) {

			configs.add("digits");
		}
		tesseract.setConfigs(configs);

		// All spaces are removed after trimming, so "1 2 3" becomes "123".
		String text = tesseract.doOCR(img2).trim().replaceAll(" ", "");
		if (digitsOnly) {
			// If number being input attempt convert s to 5
			text = text.replaceAll("s", "5");
		}
		return text;
	}

	/**
	 * Same steps as ocrText, with the digits config and the s-to-5 replacement switched by the
	 * argument; the config stays on the shared Tesseract instance until the next call sets
	 * configs.
	 */
	private String ocrWithConfig(BufferedImage imgIn, final Boolean digitsOnly) throws TesseractException {


		BufferedImage img2 = imgIn;

		// upscale small images until they are at least 50px high
		while (img2.getHeight() < 50) {
			img2 = ImageUtil.scale(imgIn, Double.valueOf(img2.getWidth() * 1.5).intValue(),
					Double.valueOf(img2.getHeight() * 1.5).intValue());
		}

		List<String> configs = new ArrayList<>();
		if (digitsOnly) {

			configs.add("digits");
		}
		tesseract.setConfigs(configs);

		String text = tesseract.doOCR(img2).trim().replaceAll(" ", "");
		if (digitsOnly) {
			// If number being input attempt convert s to 5
			text = text.replaceAll("s", "5");
		}
		return text;
	}

	// Mean grey level of the image plus a fixed offset
	private static int averageBrightness(final BufferedImage img) {
		int brightness = 0;
		final int width = img.getWidth();
		final int height = img.getHeight();
		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++) {
				final int rgba = img.getRGB(i, j);
				brightness += (((rgba >> 16) & 0xFF) + ((rgba >> 8) & 0xFF) + (rgba & 0xFF)) / 3;
			}
		// Example: a 2x2 image whose pixels all have channel values 90 sums to 360, averages 90
		// and returns 133.
		return Double.valueOf(brightness * 1. / (width * height)).intValue() + 43;

	}
}
