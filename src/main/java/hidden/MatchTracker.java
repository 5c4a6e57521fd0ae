package hidden;

import au.ralsarex.apex.GUI.MainGUI;
import au.ralsarex.apex.util.ImageUtil;
import au.ralsarex.apex.util.MapRingDetector;
import au.ralsarex.apex.util.MapRingDetector.CircleHit;
import au.ralsarex.apex.util.SaveStorage;
import au.ralsarex.apex.util.SquadCounter;
import au.ralsarex.apex.util.Tesseract;
import au.ralsarex.apex.util.TwitchStreamBrowser;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Mat;
import org.opencv.core.Point;

public final class MatchTracker {
	private OcrReader reader = new OcrReader();
	private TemplateMatcher templates = new TemplateMatcher();
	private ScreenRegionCropper capture;

	/**
	 * Constructor that sets up the screen capture object for use
	 */
	public MatchTracker() {
		try {
			// If this throws, capture stays null, and the local-window branch of track
			// dereferences it.
			capture = new ScreenRegionCropper();
		} catch(AWTException ex) {
			CaptureContext.logWarning("ScreenProcessToImage failed to initialise in ProcessCapture init", ex);
		}
	}

	/**
	 * Modes for converting a pixel to a grayscale value.
	 */
	static final class GrayscaleMode {
		/**
		 * Plain int constants; grayscaleValue treats any unknown value as AVERAGE.
		 */
		public static final int LIGHTNESS = 1;
		public static final int AVERAGE = 2;
		public static final int LUMA = 3;

		private GrayscaleMode() {
		}
	}

	/**
	 * Invert the supplied image by converting each pixel to its inverted colour.
	 *
	 * @param imageIn
	 *      The image to be inverted
	 *
	 * @return
	 *      An inverted version of the supplied image
	 */
	public static BufferedImage invert(BufferedImage imageIn) {
		// The output is TYPE_BYTE_GRAY, so the inverted colour is stored as a single gray level.
		BufferedImage out = new BufferedImage(imageIn.getWidth(), imageIn.getHeight(),
			BufferedImage.TYPE_BYTE_GRAY);

		for(int x = 0; x < imageIn.getWidth(); x++) {
			for(int y = 0; y < imageIn.getHeight(); y++) {
				int currentPxRGB = imageIn.getRGB(x, y);
				Color px = new Color(currentPxRGB);

				int r = 255 - px.getRed();
				int g = 255 - px.getGreen();
				int b = 255 - px.getBlue();

				out.setRGB(x, y, new Color(r, g, b).getRGB());
			}
		}

		return out;
	}

	/**
	 * Invert the supplied pixel.
	 *
	 * @param pixel
	 *      The pixel to be inverted
	 *
	 * @return
	 *      An inverted version of the pixel
	 */
	private static int invertPixel(int pixel) {
		// new Color(int) ignores alpha, so the returned pixel is always opaque.
		Color px = new Color(pixel);

		int r = 255 - px.getRed();
		int g = 255 - px.getGreen();
		int b = 255 - px.getBlue();

		return new Color(r, g, b).getRGB();
	}

	/**
	 * Convert the supplied image to grayscale by converting each pixel to its grayscale equivalent,
	 * then threshold out dark pixels.
	 *
	 * @param imageIn
	 *      The image to be converted to grayscale.
	 * @param mode
	 *      The mode of grayscale conversion to use (currently ignored).
	 *
	 * @return
	 *      A grayscale version of the supplied image.
	 */
	public static BufferedImage toGrayscale(BufferedImage imageIn, int mode) {
		BufferedImage grayscaleImage = new BufferedImage(imageIn.getWidth(), imageIn.getHeight(),
			BufferedImage.TYPE_BYTE_GRAY);

		for(int x = 0; x < imageIn.getWidth(); x++) {
			for(int y = 0; y < imageIn.getHeight(); y++) {
				// gamma-corrected luminance
				int rgb = imageIn.getRGB(x, y);
				// Channels are scaled to 0..1, linearised with gamma 2.2, weighted, then
				// re-encoded. Mid gray 128 stays 128, and pure red gives about 0.495, so 126.
				double r = (rgb >> 16 & 0xff) / 255.0;
				double g = (rgb >> 8 & 0xff) / 255.0;
				double b = (rgb & 0xff) / 255.0;
				double Y = 0.2126 * Math.pow(r, 2.2) + 0.7152 * Math.pow(g, 2.2) + 0.0722 * Math
					.pow(b, 2.2);
				Y = Math.pow(Y, 1 / 2.2);
				// The same level goes into all three channels; Y never exceeds 1.0, so each stays
				// within 0..255.
				rgb = ((int) (Y * 255) << 16) + ((int) (Y * 255) << 8) + (int) (Y * 255);
				grayscaleImage.setRGB(x, y, rgb);
			}
		}
		// Only pixels with lightness above 220 survive; the mode argument is not used.
		grayscaleImage = threshold(grayscaleImage, 220);
		return grayscaleImage;
	}

	/**
	 * Apply a primitive ink threshold to the image.
	 *
	 * @param image
	 *      The image to apply the threshold to.
	 * @param threshold
	 *      a pixel must be brighter than this to be kept
	 *
	 * @return the image after thresholding out dark pixels.
	 */
	static BufferedImage threshold(BufferedImage image, int threshold) {
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(),
			BufferedImage.TYPE_BYTE_GRAY);

		for(int x = 0; x < image.getWidth(); x++) {
			for(int y = 0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				int level = grayscaleValue(rgb, GrayscaleMode.LIGHTNESS);
				// Pixels at or below the threshold become black; brighter ones keep their value.
				if(level > threshold) {
					out.setRGB(x, y, image.getRGB(x, y));
				} else {
					out.setRGB(x, y, 0);
				}
			}
		}
		return out;
	}

	/**
	 * Return the greyscale value of a single pixel, using the given colour metric.
	 *
	 * @param pixel
	 *      The pixel to convert to grayscale.
	 * @param colourMetric
	 *      The metric to be used to convert the pixel to grayscale.
	 *
	 * @return
	 *      The grayscale value of the pixel.
	 */
	private static int grayscaleValue(int pixel, int colourMetric) {
		int r = (pixel >> 16) & 0xFF;
		int g = (pixel >> 8) & 0xFF;
		int b = pixel & 0xFF;
		int grayscalePixelValue;

		switch(colourMetric) {
			case GrayscaleMode.LIGHTNESS:
				// Integer division happens before rounding, so halves truncate: 255 and 0 give
				// 127.
				grayscalePixelValue = Math
					.round((Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b))) / 2);
				break;
			case GrayscaleMode.LUMA:
				// The weights sum to 1.0, so white maps to 255.
				grayscalePixelValue = Math.round(r * 0.21f + g * 0.72f + b * 0.07f);
				break;
			case GrayscaleMode.AVERAGE:
			default:
				grayscalePixelValue = Math.round((r + g + b) / 3);
		}

		return grayscalePixelValue;
	}

	/**
	 * Invert the black and white pixels in the image.
	 *
	 * @param input
	 *      The image to be inverted
	 *
	 * @return
	 *      Returns the inverted version of the image, white pixels are now black and vice versa.
	 */
	private static BufferedImage invertBlackWhite(BufferedImage input) {
		BufferedImage out = new BufferedImage(input.getWidth(), input.getHeight(),
			BufferedImage.TYPE_INT_ARGB);

		// need to fill the background with black
		for(int x = 0; x < input.getWidth() - 1; x++) {
			for(int y = 0; y < input.getHeight() - 1; y++) {
				out.setRGB(x, y, Color.BLACK.getRGB());
			}
		}

		for(int x = 0; x < input.getWidth(); x++) {
			for(int y = 0; y < input.getHeight(); y++) {
				// new Color(int) drops alpha, so a transparent white pixel still counts as white.
				Color current = new Color(input.getRGB(x, y));
				if(current.equals(Color.WHITE)) {
					out.setRGB(x, y, Color.BLACK.getRGB());
				} else if(current.equals(Color.BLACK)) {
					out.setRGB(x, y, Color.WHITE.getRGB());
				} else {
					// other colours are copied unchanged
					out.setRGB(x, y, input.getRGB(x, y));
				}
			}
		}
		return out;
	}

	/**
	 * Creates a new image and fills it with black.
	 *
	 * @param width
	 *      Width of the blank image in px.
	 * @param height
	 *      Height of the blank image in px.
	 *
	 * @return
	 *      A blank image with dimensions as specified and with all pixels set to black.
	 */
	private static BufferedImage blankImage(int width, int height) {
		BufferedImage blank = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		// need to fill the background with black
		for(int x = 0; x < width - 1; x++) {
			for(int y = 0; y < height - 1; y++) {
				blank.setRGB(x, y, Color.BLACK.getRGB());
			}
		}
		return blank;
	}

	/**
	 * Start the match tracking.
	 *
	 * @param browser the TwitchStreamBrowser object to capture frames from
	 *
	 * @throws Exception if capturing or processing fails
	 */
	public final void track(TwitchStreamBrowser browser) throws Exception {
		// OCR must be initialised before the first frame is read.
		Tesseract.initialise();
		CaptureContext.logInfo("Computer vision initialised");

		FrameAnalysis data = new FrameAnalysis();

		// landingIndex holds the trail index at which the player landed.
		Integer landingIndex = 0;
		//default map for if it fails read.
		Mat template = TemplateMatcher.loadMapTemplate("Stormpoint");
		// map must stay in step with template; both fall back to Stormpoint when champion select
		// is never read.
		MapName map = MapName.STORMPOINT;
		// skip counts consecutive rejected matches and starts at 1, so the first jump limit is
		// 100.
		int skip = 1;
		// The source is read once. An empty value means frames come from the local game window
		// rather than a stream.
		String source = MainGUI.urlField.getText();
		Boolean waiting = true;
		Boolean mapPicked = false;
		Boolean seenInShip = false;
		Date start = null;
		Boolean dead = false;
		List<CircleHit> hit = new ArrayList<>();
		List<CircleHit> zones = new ArrayList<>();
		int round = 0;
		// isFull is true when the round came from the storm text, and false when it came from the
		// number box.
		boolean isFull = true;
		MapRingDetector detector = new MapRingDetector();
		// beforeLoop is only used for the loop-time log and is advanced on each accepted point.
		Date beforeLoop = new Date();
		Date landingStart = null;
		SquadCounter countSquad = new SquadCounter(reader);
		Boolean hasLanded = false;
		new MainGUI.EulaDialog();

		CaptureContext.logInfo("Waiting for game start");
		System.out.println("Waiting for game start");
		// -1 means no frame could be captured, and 0 means waiting for the game to start.
		int mapStatus = 0;
		// The pregame loop ends when recording stops or the minimap corners become bright.
		while(MainGUI.recording.get() && waiting) {
			BufferedImage current = null;

			if(StringUtils.isNotEmpty(source)) {
				if(browser == null) {
					//Use the TwitchStreamBrowser for a designated stream
					browser = new TwitchStreamBrowser(source);
				}

				//Capture the URL
				current = browser.captureVideoFrame();

			} else {
				//Get the Game Capture main window
				CaptureContext crop = capture.captureWindow(source);

				// mapStatus returns from -1 to 0 only when a local window is found again.
				if(crop != null && crop.getImage() != null) {
					//window found again, go back to waiting for the game to start
					if(mapStatus == -1) {
						mapStatus = 0;
					}

					//Get a BufferedImage the correct size from the CaptureContext
					current = capture.cropWindowForGame(crop, source);
				}
			}

			if(current != null) {
				String teamtext = reader.ocrText(ScreenRegionCropper.cropTopLeftBox(current));

				//Check if "RANKED" is present
				if(teamtext.contains("RANKED")) {
					data.setFound(true);
					System.out.println("Ranked game detected");
				}

				//detect the map from the champion select text
				if(!mapPicked) {
					// The first matching keyword picks the map and sets mapPicked, so later frames
					// skip this block. Without a match the Stormpoint default stays.
					if(teamtext.contains("STORM")) {
						//pick the stormpoint version from the stream video id
						try {
							TwitchStreamBrowser.StreamTarget target = TwitchStreamBrowser
								.parseStreamTarget((source));
							// Only a numeric video id below this value selects the older
							// Stormpoint template. A null id, a larger id, or any exception
							// (non-numeric or oversized id, unparsable source) selects
							// STORMPOINT_19.
							if(target.getVideoId() != null
								&& Integer.parseInt(target.getVideoId()) < 1964374957) {
								template = TemplateMatcher.loadMapTemplate("Stormpoint");
								map = MapName.STORMPOINT;
							} else {
								template = TemplateMatcher.loadMapTemplate("Stormpoint19");
								map = MapName.STORMPOINT_19;
							}
						} catch(Exception ex) {
							template = TemplateMatcher.loadMapTemplate("Stormpoint19");
							map = MapName.STORMPOINT_19;
						}
						//set map to be picked don't need to keep re-looping once found
						mapPicked = true;

						MainGUI.loadMap(map);
						MainGUI.timeSlider.setEnabled(false);
						MainGUI.matchList.clearSelection();
						MainGUI.showLive();
						MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
							data.getPlacement());
						detector.setMapName(map);
						System.out.println("Champ Select Map detection Value: " + teamtext);
					} else if(teamtext.contains("EDGE")) {
						//set map to be picked don't need to keep re-looping once found
						template = TemplateMatcher.loadMapTemplate("WorldsEdge");
						mapPicked = true;

						map = MapName.WORLDSEDGE;
						MainGUI.loadMap(map);
						MainGUI.timeSlider.setEnabled(false);
						MainGUI.matchList.clearSelection();
						MainGUI.showLive();
						MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
							data.getPlacement());
						detector.setMapName(map);
						System.out.println("Champ Select Map detection Value: " + teamtext);
					} else if(teamtext.contains("BROKEN")) {
						//set map to be picked don't need to keep re-looping once found
						template = TemplateMatcher.loadMapTemplate("BrokenMoon");
						mapPicked = true;

						map = MapName.BROKENMOON;
						MainGUI.loadMap(map);
						MainGUI.timeSlider.setEnabled(false);
						MainGUI.matchList.clearSelection();
						MainGUI.showLive();
						MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
							data.getPlacement());
						detector.setMapName(map);
						System.out.println("Champ Select Map detection Value: " + teamtext);
					} else if(teamtext.contains("OLYMPUS")) {
						//set map to be picked don't need to keep re-looping once found
						template = TemplateMatcher.loadMapTemplate("Olympus");
						mapPicked = true;

						map = MapName.OLYMPUS;
						MainGUI.loadMap(map);
						MainGUI.timeSlider.setEnabled(false);
						MainGUI.matchList.clearSelection();
						MainGUI.showLive();
						MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
							data.getPlacement());
						detector.setMapName(map);
						System.out.println("Champ Select Map detection Value: " + teamtext);
					} else if(teamtext.contains("KINGS") || teamtext.contains("CANYON")) {
						//set map to be picked don't need to keep re-looping once found
						template = TemplateMatcher.loadMapTemplate("KingsCanyon");
						mapPicked = true;

						map = MapName.KINGSCANYON;
						MainGUI.loadMap(map);
						MainGUI.timeSlider.setEnabled(false);
						MainGUI.matchList.clearSelection();
						MainGUI.showLive();
						MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
							data.getPlacement());
						detector.setMapName(map);
						System.out.println("Champ Select Map detection Value: " + teamtext);
					}
				}

				//Crop mid left, this is an approx width of minimap; once the minimap
				//shows the game has started
				if(isCornerFree(ScreenRegionCropper.cropSquareMidLeft(current))) {
					// Leaving here also skips the status update for this frame.
					waiting = false;
				}
			} else {
				// A frame that could not be captured shows the window-missing status.
				mapStatus = -1;
			}

			if(mapStatus == -1) {
				//cannot find valid game window

				MainGUI.setStatus(CaptureStatus.CANNOT_FIND_WINDOW.getMessage());
			} else if(mapStatus == 0) {
				//waiting for game to start

				MainGUI.setStatus(CaptureStatus.WAITING_GAME_START.getMessage());
			} else if(mapStatus == 1) {
				//waiting for player to land

				MainGUI.setStatus(CaptureStatus.WAITING_PLAYER_TO_LAND.getMessage());
			}
		}
		CaptureContext.logInfo("Pregame check complete, game should have stated and player landed");

		//Now have confirmation can start tracking main loop

		MainGUI.setStatus(CaptureStatus.NONE.getMessage());

		// Once false, the loop exits at the top of the next iteration.
		Boolean inprogress = true;

		// The loop also keeps running while pendingFlag is set after recording stops. The
		// end-screen checks clear that flag and set inprogress to false.
		while(MainGUI.pendingFlag.get() || MainGUI.recording.get()) {
			if(!inprogress) {
				break;
			}
			// start is set on the first main-loop pass. Every point timestamp and the saved
			// duration are measured from it.
			if(start == null) {
				start = new Date();
			}

			BufferedImage current = null;

			if(StringUtils.isNotEmpty(source)) {
				if(browser == null) {
					//Use the TwitchStreamBrowser for a designated stream
					browser = new TwitchStreamBrowser(source);
				}

				//Capture the URL
				current = browser.captureVideoFrame();

			} else {
				//Get the Game Capture main window
				CaptureContext crop = capture.captureWindow(source);

				if(crop != null && crop.getImage() != null) {
					//Get a BufferedImage the correct size from the CaptureContext
					current = capture.cropWindowForGame(crop, source);
				}
			}

			if(current != null) {
				// Crop mid left, this is an approx width of the minimap, and check the corners
				boolean inGame;
				// Bright minimap corners mean the player is in game. Otherwise the frame is
				// treated as a stats, death or menu screen.
				if(isCornerFree(ScreenRegionCropper.cropSquareMidLeft(current))) {
					inGame = true;
				} else {
					// minimap not shown, assume dead on stats screen
					inGame = false;
					System.out.println("Minimap not shown");
				}

				if(!inGame) {
					String teamtext = reader.ocrText(ScreenRegionCropper.cropTopBannerWide(current));

					if(teamtext.contains("SPECTATE") || teamtext.contains("DEATH") || teamtext
						.contains("RECAP")) {
						//player is dead need to update stats

						System.out.println("Player Currently Dead");
						dead = true;

						BufferedImage kills;
						// getFound() can be null, so the null check must come first to avoid
						// unboxing a null.
						if(data.getFound() != null && data.getFound()) {
							kills = ScreenRegionCropper.cropRightLowerNarrow(current);
						} else {
							kills = ScreenRegionCropper.cropRightUpperPanel(current);
						}
						int count = countSquad.readSquadCount(kills, data);

						if(count != data.getPlacement()) {
							data.setPlacement(count);
							MainGUI.statsPanel.setPlacement(count);
						}

						// add a death point unless the last point already is one
						if(!data.getTrail().isEmpty()
							&& !data.getTrail().get(data.getTrail().size() - 1).isAtOrigin()) {
							// A point at (0, 0) marks a death. It is only added to a non-empty
							// trail whose last point is not already at the origin, so repeated
							// dead frames add one marker.
							TimestampedPoint deathPoint = new TimestampedPoint();

							deathPoint.setLocation(new Point(0, 0));
							deathPoint
								.setTimestamp(new Date().getTime() - start.getTime());
							data.getTrail().add(deathPoint);

							MainGUI.mapPanel.setPoints(data.getTrail());
							MainGUI.refresh();
							MainGUI.setTimeLabel(deathPoint.getTimestamp());
							MainGUI.mapPanel.setKills(data.getKills());
						}
					}
					// Each of these end checks only sets flags, so several can fire on the same
					// frame. The loop ends at its next iteration.
					if(teamtext.contains("SEASONAL") || teamtext.contains("LEGENDS") || teamtext
						.contains("LOADOUT")) {
						System.out.println("In Main menu, stop recording");
						if(MainGUI.pendingFlag.get()) {
							MainGUI.pendingFlag.set(false);
						}

						inprogress = false;
					}
					if(teamtext.contains("SUMMARY")) {
						System.out.println("Whole team dead");
						if(MainGUI.pendingFlag.get()) {
							MainGUI.pendingFlag.set(false);
						}
						inprogress = false;
					}

					String endText = reader.ocrText(ScreenRegionCropper.cropUpperMidRegion(current));

					if(endText.contains("CONNECTING") || endText.contains("MENU") || endText
						.contains("LOBBY")) {
						System.out.println("Game Ended");
						if(MainGUI.pendingFlag.get()) {
							MainGUI.pendingFlag.set(false);
						}

						inprogress = false;
					}

					String wintext = reader.ocrText(ScreenRegionCropper.cropUpperRight(current));
					if(wintext.contains("YOUARETHE") || wintext.contains("YOUARE") || wintext
						.contains("ARETHE")) {
						//Match won

						System.out.println("YOU ARE THE CHAMPION");
						if(MainGUI.pendingFlag.get()) {
							MainGUI.pendingFlag.set(false);
						}
						// A win forces squads remaining to 1.
						data.setPlacement(1);
						inprogress = false;
						MainGUI.statsPanel.setPlacement(1);
					}

					//Check if white champion in top right
					String champtext = reader.ocrText(ScreenRegionCropper.cropUpperRightSmall(current));
					if(champtext.contains("CHAMPION")) {
						//Match won

						System.out.println("YOU ARE THE CHAMPION");
						if(MainGUI.pendingFlag.get()) {
							MainGUI.pendingFlag.set(false);
						}
						data.setPlacement(1);
						inprogress = false;
						MainGUI.statsPanel.setPlacement(1);
					}

					Mat minimap = ImageUtil.toMat(ScreenRegionCropper.cropTopCenterSquare(current));

					//find the ship path before the first round, provided the map
					//image still matches the current map
					if(round == 0 && data.getFlightLine() == null) {
						// The ship path is searched only before the first round and only once a
						// flight line is unset. The line is found at 512 px and stored at 2048 px,
						// hence the × 4 below.
						LineSegment line = MainGUI.EulaDialog
							.detectLine(ImageUtil.resize(minimap, 512, 512));
						if(line != null) {
							// Trimming 20 px from every side leaves a 2008 × 2008 crop for the
							// template check.
							Mat large = ImageUtil.resize(minimap, 2048, 2048);
							MatchResult shipMatch = TemplateMatcher.locateMap(ImageUtil.toMat(
								MapRingDetector.toBufferedImage(large).getSubimage(20, 20,
									large.width() - 40, large.height() - 40)),
								TemplateMatcher.loadMapTemplate(map.getCompactName()));
							// The map template must score above 0.4, so a line from another map's
							// image is not kept.
							if(shipMatch.getScore() > 0.4) {
								//rescale up to the 2048 size
								Point pt1 = new Point(line.getStart().x * 4.0, line.getStart().y * 4.0);
								Point pt2 = new Point(line.getEnd().x * 4.0, line.getEnd().y * 4.0);

								LineSegment lineExtended = new LineSegment(pt1, pt2);
								System.out.println("Found ship path from map image");
								data.setFlightLine(lineExtended);
								MainGUI.mapPanel.setLine(lineExtended);
							}
						}
					}

					//Try to detect ring discs during rounds 1 to 3 at a 1024 scale
					if(round == 1 || round == 2 || round == 3) {
						// Discs are detected at 1024 px but confirmed against the template at 2048
						// px with the same 0.4 bar.
						List<CircleHit> hitRing = detector
							.detectDiscs(ImageUtil.resize(minimap, 1024, 1024), round, isFull);
						if(hitRing.size() > 0) {
							//check current map template matches before keeping the discs
							//needs to be at 2048 version
							Mat large = ImageUtil.resize(minimap, 2048, 2048);
							MatchResult ringMatch = TemplateMatcher.locateMap(ImageUtil.toMat(
								MapRingDetector.toBufferedImage(large).getSubimage(20, 20,
									large.width() - 40, large.height() - 40)),
								TemplateMatcher.loadMapTemplate(map.getCompactName()));
							if(ringMatch.getScore() > 0.4) {
								//the match is right keep these points for use
								hit.addAll(hitRing);

								//label storm zones based on hit ring number
								//ring number 1 = outer, 2 = middle, 3 = 3rd ring
								CircleHit outer;
								// Zones are rebuilt each time from all accumulated hits. The ring
								// number passed to locateCenter goes from 1 (outer) to 5, each
								// unlocked by the current round.
								zones.clear();
								if(round > 0) {
									outer = detector
										.locateCenter(hit, 1, detector.getOuterRadius());
									if(outer != null) {
										zones.add(outer);
									}
								}
								if(round > 0) {
									CircleHit middle = detector
										.locateCenter(hit, 2, detector.getMiddleRadius());
									if(middle != null) {
										zones.add(middle);
									}
								}
								if(round >= 2) {
									CircleHit small = detector
										.locateCenter(hit, 3, detector.getInnerRadius());
									if(small != null) {
										zones.add(small);
									}
								}
								if(round >= 3) {
									CircleHit tightest = detector
										.locateCenter(hit, 4, detector.getSmallRadius());
									if(tightest != null) {
										zones.add(tightest);
									}
								}
								if(round >= 4) {
									CircleHit smallest = detector
										.locateCenter(hit, 5, detector.getTinyRadius());
									if(smallest != null) {
										zones.add(smallest);
									}
								}
								MainGUI.mapPanel.setZones(zones);
							}
						}
					}
				}

				if(inGame) {
					if(!hasLanded) {
						//Check if player has fully landed yet with initial drop
						MinimapCapture landingPerc = reader
							.readDigits(ScreenRegionCropper.cropBottomEdge(current));
						// Landing is accepted when confidence is above 80 and the label contains a
						// percent sign.
						if(landingPerc.getConfidence() > 80 && StringUtils.containsIgnoreCase(
							landingPerc.getLabel(), "%")) {
							System.out.println("Player has landed from initial drop");
							// landingIndex is the trail index at landing; on an empty trail it becomes -1.
							landingIndex = data.getTrail().size() - 1;
							hasLanded = true;
							MainGUI.mapPanel.setFocusIndex(landingIndex);
						}

						//fall back to a 40 second time out
						if(landingStart == null) {
							// The first in-game frame starts a 40 s timer. After 40 s the player
							// is marked as landed even without a read.
							landingStart = new Date();
						} else {
							Date end = new Date();
							long timeOutSec = (end.getTime() - landingStart.getTime()) / (1000);
							if(timeOutSec >= 40) {
								//store player location
								landingIndex = data.getTrail().size() - 1;
								hasLanded = true;
								MainGUI.mapPanel.setFocusIndex(landingIndex);
							}
						}
					}
					//Count number of squads remaining, finding which panel shows it
					if(data.getFound() == null) {
						//Check both panels
						int countLower = countSquad
							.readSquadCount(ScreenRegionCropper.cropRightLowerPanel(current), data);
						// getFound() is a three-state Boolean. null means the panel is not known
						// yet, true means the lower panel and false the mid panel. The lower panel
						// is tried first, and the mid panel only while the value is still null.
						if(countLower != data.getPlacement()) {
							data.setPlacement(countLower);
							MainGUI.statsPanel.setPlacement(countLower);
							data.setFound(true);
						}

						if(data.getFound() == null) {
							//now check middle panel
							int countMid = countSquad
								.readSquadCount(ScreenRegionCropper.cropRightMidPanel(current), data);
							if(countMid != data.getPlacement()) {
								data.setPlacement(countMid);
								MainGUI.statsPanel.setPlacement(countMid);
								data.setFound(false);
							}
						}
					} else if(data.getFound()) {
						int countLower = countSquad
							.readSquadCount(ScreenRegionCropper.cropRightLowerPanel(current), data);
						if(countLower != data.getPlacement()) {
							data.setPlacement(countLower);
							MainGUI.statsPanel.setPlacement(countLower);
							data.setFound(true);
						}
					} else if(!data.getFound()) {
						int countUpper = countSquad
							.readSquadCount(ScreenRegionCropper.cropRightMidPanel(current), data);
						if(countUpper != data.getPlacement()) {
							data.setPlacement(countUpper);
							MainGUI.statsPanel.setPlacement(countUpper);
							data.setFound(false);
						}
					}

					//final check
					BufferedImage panel;
					if(data.getFound() != null && data.getFound()) {
						panel = ScreenRegionCropper.cropRightLowerPanel(current);
					} else {
						panel = ScreenRegionCropper.cropRightMidPanel(current);
					}
					// This re-reads the chosen panel every frame, so a stale count is corrected
					// even once the panel is known.
					int countCheck = countSquad.readSquadCount(panel, data);
					if(countCheck != data.getPlacement()) {
						data.setPlacement(countCheck);
						MainGUI.statsPanel.setPlacement(countCheck);
					}

					//detect ring number
					String storm = reader.ocrText(ScreenRegionCropper.cropLowerLeftTimer(current));

					//OCR can read a 1 as |
					storm = storm.replaceAll("\\|", "1");
					if(storm.contains("ROUND") || storm.contains("CLOSING")) {
						// The countdown (m:ss) is dropped so only the round number is tested.
						storm = storm.replaceAll("\\d:\\d\\d", "");
						if(storm.contains("1")) {
							round = 1;
						} else if(storm.contains("2")) {
							round = 2;
						} else if(storm.contains("3")) {
							round = 3;
						} else if(storm.contains("4")) {
							round = 4;
						} else if(storm.contains("5")) {
							round = 5;
						} else if(storm.contains("6")) {
							round = 6;
						}
						isFull = true;
					} else if(storm.contains("FINAL")) {
						round = 6;
						isFull = true;
					} else {
						//check ring number with high threshold to reduce any
						//false positives
						MinimapCapture ringNumber = reader.readNumberInRange(
							ScreenRegionCropper.cropLowerRightBox(current), 1, true, 190, 220);
						// The number box is only trusted when confidence is above 90, and it sets
						// isFull to false, unlike the text path.
						if(ringNumber.getConfidence() > 90) {
							if(ringNumber.getLabel().equals("1")) {
								round = 1;
								isFull = false;
							} else if(ringNumber.getLabel().equals("2")) {
								round = 2;
								isFull = false;
							} else if(ringNumber.getLabel().equals("3")) {
								round = 3;
								isFull = false;
							} else if(ringNumber.getLabel().equals("4")) {
								round = 4;
								isFull = false;
							} else if(ringNumber.getLabel().equals("5")) {
								round = 5;
								isFull = false;
							} else if(ringNumber.getLabel().equals("6")) {
								round = 6;
								isFull = false;
							}
						}
					}

					//choose the kill feed crop
					BufferedImage feed;
					if(data.getFound() != null && data.getFound()) {
						feed = ScreenRegionCropper.cropRightSideTop(current);
					} else {
						feed = ScreenRegionCropper.cropRightSideMid(current);
					}

					// The kill feed is scanned column by column. A column is bright when at least
					// 3 of its pixels have lightness of 180 or more. After a run of more than 8
					// bright columns, the first non-bright column starts a steps-wide slice that
					// is OCR'd as the kill number. Scanning then stops for this frame.
					int readArmed = 0;
					boolean scanning = true;
					int brightColumns = 0;
					int brightness = 180;
					// The divisor is a double, so this is floating division truncated to int. A
					// 1920 px wide frame gives 1920 / 61.8636 = 31.03, so 31 px.
					int steps = Double.valueOf(current.getWidth() / 61.8636).intValue();
					//Scan each column and see if it has 3 pixels >= 180 lightness
					for(int x = 0; x != feed.getWidth() - steps && scanning; x++) {
						// The inner loop stops at 3 lit pixels, so litPixels never exceeds 3.
						int litPixels = 0;

						for(int y = 0; y < feed.getHeight() && litPixels < 3; y++) {
							if(grayscaleValue(feed.getRGB(x, y), GrayscaleMode.LIGHTNESS) >= brightness) {
								litPixels++;
							}
						}

						if(litPixels == 3) {
							brightColumns++;
						} else {
							//after a bright run, the next columns hold the kill number
							if(readArmed != 0) {
								// x stays below width - steps, so the slice always fits inside the
								// feed crop.
								BufferedImage killArea = feed
									.getSubimage(x, 0, steps, feed.getHeight());
								scanning = false;

								MinimapCapture count = reader
									.readNumberInRange(killArea, data.getKills().size(),
										false, 150, 180);

								if(count.getConfidence() > 80) {
									int killCount = 0;
									try {
										killCount = Integer.parseInt(count.getLabel());
										// The read is stored with the current trail index. Below,
										// getRow() is used as the kill total and getColumn() as
										// the trail index.
										data.addKillRead(new Coordinate(
											data.getTrail().size() - 1, killCount));

										// A total is only trusted when two reads in a row agree
										// and it is above the kills already counted. A mismatch
										// drops the older read, so the newest one becomes the next
										// comparison. A read of 7 is ignored while two or fewer
										// kills are recorded, and the older read dropped.
										if(data.getKillReads().size() == 2) {
											//check the kill count read twice in a row

											if(data.getKillReads().get(0).getRow() == data
												.getKillReads().get(1).getRow()) {
												if(killCount <= data.getKills().size()) {
													//Likely not a kill

													data.getKillReads().remove(0);
												} else {
													if(killCount != 7 || data
														.getKills().size() > 2) {
														// One index is added per new kill, all at the same
														// trail point. With 2 kills recorded and 4 read
														// twice, diff is 2 and two entries are added.
														int diff =
															data.getKillReads().get(0).getRow()
																- data.getKills().size();

														for(int j = 0; j < diff; j++) {
															data.getKills()
																.add(data.getKillReads()
																	.get(0).getColumn());
														}
														MainGUI.statsPanel.setKills(data
															.getKillReads().get(0).getRow());
														System.out.println("Got Kill(s):" + diff
															+ " | Total Kills:" + data
															.getKillReads()
															.get(0).getRow() + " | point:"
															+ data.getKillReads().get(0)
																.getColumn()
															+ " | Confidence: " + count
																.getConfidence());
														//reset the kill reads when known confirmed
														data.getKillReads().clear();
													} else {
														data.getKillReads().remove(0);
													}
												}
											} else {
												//Likely not a kill

												data.getKillReads().remove(0);
											}
										}
									} catch(NumberFormatException ne) {
										//not a number, ignore this read
									}
								}
							}
							brightColumns = 0;
						}

						//bright for more than 8 columns
						if(brightColumns > 8) {
							// readArmed only arms the read; brightColumns resets on every non-bright
							// column, so the run must be consecutive.
							readArmed = 1;
						}
					}

				}

				BufferedImage mapCrop;
				if(inGame && (mapCrop = ScreenRegionCropper.cropSquareLeftTop(current)) != null) {
					Mat screen = ImageUtil.toMat(mapCrop);
					Mat target = ImageUtil.toMat(mapCrop);

					//detect which map is played if still unknown
					if(inGame && !mapPicked && MainGUI.recording.get()) {
						MainGUI.setStatus(CaptureStatus.FINDING_MAP.getMessage());
						System.out
							.println("Current map unknown, attempting to find map being " +
								"played");
						MatchResult result2;
						//check olympus
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 313, 313),
							TemplateMatcher.loadMapTemplate(MapName.OLYMPUS.getCompactName()));
						// Every template is tried at its own size and the best score wins; a tie
						// keeps the earlier map. The winner is only used above 0.50, or above 0.45
						// for Broken Moon.
						MapName found = MapName.OLYMPUS;
						double confidence = result2.getScore();
						//check stormpoint
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 274, 274),
							TemplateMatcher.loadMapTemplate(MapName.STORMPOINT.getCompactName()));
						if(result2.getScore() > confidence) {
							found = MapName.STORMPOINT;
							confidence = result2.getScore();
						}
						//check stormpoint19
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 274, 274),
							TemplateMatcher.loadMapTemplate(MapName.STORMPOINT_19.getCompactName()));
						if(result2.getScore() > confidence) {
							found = MapName.STORMPOINT_19;
							confidence = result2.getScore();
						}
						//check worlds edge
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 315, 315),
							TemplateMatcher.loadMapTemplate(MapName.WORLDSEDGE.getCompactName()));
						if(result2.getScore() > confidence) {
							found = MapName.WORLDSEDGE;
							confidence = result2.getScore();
						}
						//check broken moon
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 332, 332),
							TemplateMatcher.loadMapTemplate(MapName.BROKENMOON.getCompactName()));
						if(result2.getScore() > confidence) {
							found = MapName.BROKENMOON;
							confidence = result2.getScore();
						}
						//check kings canyon
						result2 = TemplateMatcher.locateMap(
							ImageUtil.resize(screen, 340, 340),
							TemplateMatcher.loadMapTemplate(MapName.KINGSCANYON.getCompactName()));
						if(result2.getScore() > confidence) {
							found = MapName.KINGSCANYON;
							confidence = result2.getScore();
						}

						//broken moon is accepted with a lower score
						if(confidence > 0.50 || (found == MapName.BROKENMOON
							&& confidence > 0.45)) {
							//set map to correct one
							switch(found) {
								case KINGSCANYON:
									map = MapName.KINGSCANYON;
									template = TemplateMatcher
										.loadMapTemplate(MapName.KINGSCANYON.getCompactName());

									MainGUI.loadMap(map);
									detector.setMapName(map);
									break;
								case OLYMPUS:
									map = MapName.OLYMPUS;
									template = TemplateMatcher
										.loadMapTemplate(MapName.OLYMPUS.getCompactName());
									MainGUI.loadMap(found);

									detector.setMapName(map);
									break;
								case BROKENMOON:
									map = MapName.BROKENMOON;
									template = TemplateMatcher
										.loadMapTemplate(MapName.BROKENMOON.getCompactName());
									MainGUI.loadMap(map);
									detector.setMapName(map);
									break;
								case STORMPOINT:
									map = MapName.STORMPOINT;
									template = TemplateMatcher
										.loadMapTemplate(MapName.STORMPOINT.getCompactName());
									MainGUI.loadMap(map);
									detector.setMapName(map);
									break;
								case STORMPOINT_19:
									map = MapName.STORMPOINT_19;
									template = TemplateMatcher.loadMapTemplate(MapName
										.STORMPOINT_19.getCompactName());
									MainGUI.loadMap(map);
									detector.setMapName(map);
									break;
								case WORLDSEDGE:
									map = MapName.WORLDSEDGE;
									template = TemplateMatcher.loadMapTemplate(MapName
										.WORLDSEDGE.getCompactName());
									MainGUI.loadMap(map);
									detector.setMapName(map);
									break;
								default:
									break;
							}
							//update current instances variables

							System.out.println(
								"Map Identified: " + map.getDisplayName());
							CaptureContext.logInfo("Map identified from gameplay: " +
								map.getDisplayName());
							MainGUI.matchList.clearSelection();
							MainGUI.showLive();
							MainGUI.statsPanel.setKillsAndPlacement(data.getKills().size(),
								data.getPlacement());
							mapPicked = true;
						}
					} else {
						MainGUI.setStatus(CaptureStatus.NONE.getMessage());
					}

					//process as normal
					MatchResult result = new MatchResult();
					// The score starts at 0 so a round outside 0 to 6 never passes the acceptance
					// test below.
					result.setScore(0.0);

					// The crop is resized to a per-map size before template matching. Rounds 0 to
					// 4 use the base size, a dead player uses a larger size, and rounds 5 and 6
					// use smaller ones.
					if(round == 0 || round == 1 || round == 2 || round == 3 || round == 4) {
						if(!dead) {
							if(MapName.OLYMPUS.equals(map)) {
								target = ImageUtil.resize(screen, 313, 313);
							} else if(MapName.STORMPOINT.equals(map)) {
								target = ImageUtil.resize(screen, 274, 274);
							} else if(MapName.STORMPOINT_19.equals(map)) {
								target = ImageUtil.resize(screen, 274, 274);
							} else if(MapName.WORLDSEDGE.equals(map)) {
								target = ImageUtil.resize(screen, 315, 315);
							} else if(MapName.BROKENMOON.equals(map)) {
								target = ImageUtil.resize(screen, 332, 332);
							} else if(MapName.KINGSCANYON.equals(map)) {
								target = ImageUtil.resize(screen, 340, 340);
							}
							result = TemplateMatcher.locateMap(target, template);
						} else {
							//Player is dead here so use this zoom
							int newsize;
							if(MapName.STORMPOINT.equals(map)) {
								// The dead sizes are about 1.27 to 1.28 times the base size,
								// truncated: 274 × 1.27 = 347.98 gives 347.
								newsize = 347;
								target = ImageUtil.resize(screen, newsize, newsize);
							} else if(MapName.STORMPOINT_19.equals(map)) {
								newsize = 347;
								target = ImageUtil.resize(screen, newsize, newsize);
							} else if(MapName.OLYMPUS.equals(map)) {
								newsize = 397;
								target = ImageUtil.resize(screen, newsize, newsize);
							} else if(MapName.WORLDSEDGE.equals(map)) {
								newsize = 400;
								target = ImageUtil.resize(screen, newsize, newsize);
							} else if(MapName.BROKENMOON.equals(map)) {
								newsize = 424;
								target = ImageUtil.resize(screen, newsize, newsize);
							} else if(MapName.KINGSCANYON.equals(map)) {
								newsize = 431;
								target = ImageUtil.resize(screen, newsize, newsize);
							}
							System.out.println("Using Zoom based on player died");
							result = TemplateMatcher.locateMap(target, template);
						}
					} else if(round == 5) {
						int newsize;
						if(MapName.OLYMPUS.equals(map)) {
							// Each round 5 size is the base size times 0.76, for example 313 ×
							// 0.76 = 237.88, truncated to 237.
							newsize = 237;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.STORMPOINT.equals(map)) {
							newsize = 208;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.STORMPOINT_19.equals(map)) {
							newsize = 208;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.WORLDSEDGE.equals(map)) {
							newsize = 239;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.BROKENMOON.equals(map)) {
							newsize = 252;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.KINGSCANYON.equals(map)) {
							newsize = 258;
							target = ImageUtil.resize(screen, newsize, newsize);
						}
						result = TemplateMatcher.locateMap(target, template);
					} else if(round == 6) {
						int newsize;
						if(MapName.OLYMPUS.equals(map)) {
							// Each round 6 size is the base size times 0.38, for example 313 ×
							// 0.38 = 118.94, truncated to 118.
							newsize = 118;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.STORMPOINT.equals(map)) {
							newsize = 104;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.STORMPOINT_19.equals(map)) {
							newsize = 104;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.WORLDSEDGE.equals(map)) {
							newsize = 119;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.BROKENMOON.equals(map)) {
							newsize = 126;
							target = ImageUtil.resize(screen, newsize, newsize);
						} else if(MapName.KINGSCANYON.equals(map)) {
							newsize = 129;
							target = ImageUtil.resize(screen, newsize, newsize);
						}
						result = TemplateMatcher.locateMap(target, template);
					}

					// && binds tighter than ||. A match needs a score above 0.50 while no point
					// has been collected yet, and above 0.38 after that. Broken Moon passes above
					// 0.45 in either case. Every accepted match goes into points, even one the
					// jump check later rejects, so points can hold more entries than the trail.
					if(result.getScore() > 0.38 && !data.getPoints().isEmpty() || result
						.getScore() > 0.50 && data.getPoints().isEmpty() || (map == MapName
						.BROKENMOON && result.getScore() > 0.45)) {
						//Add our result point to the list
						data.getPoints().add(result.getLocation());

						//See if we have more than 1 point to compare
						if(data.getPoints().size() > 1) {
							//Get difference between the last two points
							double xDiff = 0;
							double yDiff = 0;

							// The jump is measured from the last trail point, unless that point is
							// the death marker at the origin or the trail is empty. In those cases
							// it is measured from the previous raw match in points. The first
							// accepted match only seeds points and never reaches the trail.
							if(!data.getTrail().isEmpty() && !data.getTrail()
								.get(data.getTrail().size() - 1).isAtOrigin()) {
								xDiff = Math.abs(result.getLocation().x - data.getTrail()
									.get(data.getTrail().size() - 1).getLocation().x);
								yDiff = Math.abs(result.getLocation().y - data.getTrail()
									.get(data.getTrail().size() - 1).getLocation().y);
							} else if(data.getTrail().isEmpty()) {
								xDiff = Math.abs(result.getLocation().x - data.getPoints()
									.get(data.getPoints().size() - 2).x);
								yDiff = Math.abs(result.getLocation().y - data.getPoints()
									.get(data.getPoints().size() - 2).y);
							} else if(data.getTrail().get(data.getTrail().size() - 1)
								.isAtOrigin()) {
								xDiff = Math.abs(result.getLocation().x - data.getPoints()
									.get(data.getPoints().size() - 2).x);
								yDiff = Math.abs(result.getLocation().y - data.getPoints()
									.get(data.getPoints().size() - 2).y);
							}

							// The allowed jump grows with consecutive rejections. skip 1 allows
							// 100, skip 3 allows 300, and skip 5 would allow 500 but is capped at
							// 350. From round 5 on the cap is 150, and before landing it is 1000
							// whatever skip is.
							int limit = skip * 100;

							if(round < 5) {
								if(limit > 350) {
									limit = 350;
								}
							} else {
								if(limit > 150) {
									limit = 150;
								}
							}

							//raised limit during flight
							if(!hasLanded) {
								limit = 1000;
							}

							if(skip > 40) {
								System.out.println("SKIP LIMIT HIT");
							}

							// A jump larger than the limit on either axis is rejected and skip
							// grows, so each rejected frame widens the next limit by 100. Once
							// skip passes 40 the distance is no longer checked: only a score above
							// 0.65 is accepted, and anything lower is rejected and skip keeps
							// growing. The continue skips trail, ship and ring handling for this
							// frame; the loop head then re-checks inprogress.
							if((xDiff > limit || yDiff > limit) && (skip <= 40)) {
								//Reject it
								skip = skip + 1;

								System.out
									.println("Skip Score:" + String.format("%.4f", result
										.getScore()) + " | x:" + xDiff + " | y:" + yDiff);
								continue;
							} else if(skip > 40 && !(result.getScore() > 0.65)) {
								//after too many skips only accept a confident match
								skip = skip + 1;
								System.out
									.println("Skip Score:" + String.format("%.4f", result
										.getScore()) + " | x:" + xDiff + " | y:" + yDiff);
								continue;
							}

							Date afterLoop = new Date();
							System.out.println("Score:" + String.format("%.4f", result
								.getScore()) + " | x:" + xDiff + " | y:" + yDiff
								+ " | looptime: " + (afterLoop.getTime() - beforeLoop
									.getTime()));
							beforeLoop = afterLoop;

							TimestampedPoint point = new TimestampedPoint();

							//Accept it
							point.setLocation(result.getLocation());

							point.setTimestamp(afterLoop.getTime() - start.getTime());

							data.getTrail().add(point);
							// An accepted point resets the rejection counter, so the next limit
							// returns to 100.
							skip = 1;

							//while there are few points check if the player is in the ship
							if(data.getTrail().size() < 3) {
								// While the trail has fewer than 3 points, the status text is read
								// for ship prompts. The first sighting only sets seenInShip, and
								// a later sighting draws the ship line through the first two trail
								// points.
								String text = reader
									.ocrText(ScreenRegionCropper.cropBottomCenterStatus(current));

								System.out.println("Read for inship: " + text);
								if(org.apache.commons.lang3.StringUtils
									.containsIgnoreCase(text, "PING") || org.apache.commons
									.lang3.StringUtils.containsIgnoreCase(text, "SUGGE") ||
									org.apache.commons.lang3.StringUtils
										.containsIgnoreCase(text, "LAUNCH")) {
									if(seenInShip) {
										System.out.println("Two Points in ship can draw");

										LineSegment lineExtended = MainGUI.EulaDialog
											.extendLine(data.getTrail().get(0).getLocation(),
												data.getTrail().get(1).getLocation());
										data.setFlightLine(lineExtended);
										MainGUI.mapPanel.setLine(lineExtended);
									}

									//player seen in the ship
									seenInShip = true;
								}
							}

							//check to smooth out points only if 3 points or more
							if(data.getTrail().size() >= 3) {
								double xWandrer1 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 1).getLocation().x
										- data.getTrail().get(data.getTrail().size() - 2)
										.getLocation().x);

								double yWandrer1 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 1).getLocation().y
										- data.getTrail().get(data.getTrail().size() - 2)
										.getLocation().y);

								double xWandrer2 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 2).getLocation().x
										- data.getTrail().get(data.getTrail().size() - 3)
										.getLocation().x);

								double yWandrer2 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 2).getLocation().y
										- data.getTrail().get(data.getTrail().size() - 3)
										.getLocation().y);

								double xDiff2 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 1).getLocation().x
										- data.getTrail().get(data.getTrail().size() - 3)
										.getLocation().x);

								double yDiff2 = Math.abs(
									data.getTrail().get(data.getTrail().size() - 1).getLocation().y
										- data.getTrail().get(data.getTrail().size() - 3)
										.getLocation().y);
								// With 3 or more points, the middle point is removed when it moved
								// at least 7 px from a neighbour on one axis while the newest
								// point lies within 4 px of the point before it on that axis. For
								// x values 100, 110, 102 the wander is 10 and the gap is 2, so 110
								// is dropped. The y axis is only tested when the x test fails.
								int minDrag = 7;
								int maxWandrer = 4;
								//remove the middle point when it wandered off and the
								//newest point is back near the one before it
								if((xWandrer1 >= minDrag || xWandrer2 >= minDrag)
									&& xDiff2 < maxWandrer) {
									data.getTrail().remove(data.getTrail().size() - 2);
								} else if((yWandrer1 >= minDrag || yWandrer2 >= minDrag)
									&& yDiff2 < maxWandrer) {
									data.getTrail().remove(data.getTrail().size() - 2);
								}
								MainGUI.mapPanel.setPoints(data.getTrail());
								MainGUI.refresh();

								MainGUI.setTimeLabel(point.getTimestamp());
								MainGUI.mapPanel.setKills(data.getKills());

								List<CircleHit> vision = detector
									.detectRings(target, round, isFull);

								if(!vision.isEmpty()) {
									//translate the detected rings relative to the last point
									Point last = data.getTrail().get(data.getTrail().size() - 1)
										.getLocation();
									// Detected rings are placed relative to the newest trail point
									// and merged into hit, which accumulates over the whole match.
									hit = MapRingDetector.translateWithinBounds(
										last.x, last.y, target, vision, hit);
								}

								//label storm zones based on hit ring number
								//ring number 1 = outer, 2 = middle, 3 = 3rd ring
								CircleHit outer;
								zones.clear();
								if(round > 0) {
									outer = detector
										.locateCenter(hit, 1, detector.getOuterRadius());
									if(outer != null) {
										zones.add(outer);
									}
								}
								if(round > 0) {
									CircleHit middle = detector
										.locateCenter(hit, 2, detector.getMiddleRadius());
									if(middle != null) {
										zones.add(middle);
									}
								}
								if(round >= 2) {
									CircleHit small = detector
										.locateCenter(hit, 3, detector.getInnerRadius());
									if(small != null) {
										zones.add(small);
									}
								}
								if(round >= 3) {
									CircleHit tightest = detector
										.locateCenter(hit, 4, detector.getSmallRadius());
									if(tightest != null) {
										zones.add(tightest);
									}
								}
								if(round >= 4) {
									CircleHit smallest = detector
										.locateCenter(hit, 5, detector.getTinyRadius());
									if(smallest != null) {
										zones.add(smallest);
									}
								}
								MainGUI.mapPanel.setZones(zones);
							}
						}
					} else {
						System.out.println("Bad Score: " + result.getScore());
					}
				}
			} else {
				MainGUI.setStatus(CaptureStatus.CANNOT_FIND_WINDOW.getMessage());
			}
		}
		Date stop = new Date();

		//only save recordings with more than two points
		if(data.getTrail().size() > 2) {
			// A match is only saved with more than two trail points. start is always set once the
			// main loop has run.
			long duration = stop.getTime() - start.getTime();
			Recording rec = new Recording();

			rec.setRecordedAt(start);
			// Only a stream source gives the saved match a title.
			if(!source.isEmpty()) {
				rec.setTitle(TwitchStreamBrowser.parseStreamTarget(source).getLocator());
			}
			rec.setDurationMillis(duration);
			rec.setPoints(data.getTrail());
			rec.setMap(map);
			rec.setKills(data.getKills());
			rec.setPlacement(data.getPlacement());
			rec.setIndex(MainGUI.matches.size());
			rec.setZones(zones);
			rec.setLandingIndex(landingIndex);
			rec.setFlightLine(data.getFlightLine());

			SaveStorage.appendSave(rec);

			MainGUI.addMatch(rec);

			MainGUI.timeSlider.setEnabled(true);
			MainGUI.matchList.reload();
			MainGUI.matchList.selectIndex(rec.getIndex());
			MainGUI.showSource(rec.formatRecordedAt());
			CaptureContext.logInfo("Saved current game to file complete");
		} else {
			// Short recordings are discarded and the live stats reset.
			MainGUI.showSource("");
			MainGUI.statsPanel.setKillsAndPlacement(0, 20);
		}
	}

	/**
	 * Checks that none of the four corners of the image is dark.
	 *
	 * @param img the img
	 *
	 * @return true if no corner has all four of its pixels below 175 lightness
	 */
	private static Boolean isCornerFree(BufferedImage img) {
		// TOP LEFT
		if(grayscaleValue(img.getRGB(0, 0), GrayscaleMode.LIGHTNESS) < 175 && grayscaleValue(img
			.getRGB(1, 0), GrayscaleMode.LIGHTNESS) < 175 && grayscaleValue(img.getRGB(0, 1),
			GrayscaleMode.LIGHTNESS) < 175 && grayscaleValue(img.getRGB(1, 1), GrayscaleMode
			.LIGHTNESS) < 175) {
			// A corner is dark only when all four pixels of its 2 × 2 block are below 175; one
			// brighter pixel keeps it free.
			return false;
		}

		// TOP RIGHT
		if(grayscaleValue(img.getRGB(img.getWidth() - 1, 0), GrayscaleMode.LIGHTNESS) < 175
			&& grayscaleValue(img.getRGB(img.getWidth() - 2, 0), GrayscaleMode.LIGHTNESS) < 175
			&& grayscaleValue(img.getRGB(img.getWidth() - 1, 1), GrayscaleMode.LIGHTNESS) < 175
			&& grayscaleValue(img.getRGB(img.getWidth() - 2, 1), GrayscaleMode.LIGHTNESS)
			< 175) {
			return false;
		}

		// BOTTOM LEFT
		if(grayscaleValue(img.getRGB(0, img.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 175
			&& grayscaleValue(img.getRGB(1, img.getHeight() - 1), GrayscaleMode.LIGHTNESS)
			< 175 && grayscaleValue(img.getRGB(0, img.getHeight() - 2), GrayscaleMode.LIGHTNESS)
			< 175 && grayscaleValue(img.getRGB(1, img.getHeight() - 2), GrayscaleMode.LIGHTNESS)
			< 175) {
			return false;
		}

		// BOTTOM RIGHT
		if(grayscaleValue(img.getRGB(img.getWidth() - 1, img.getHeight() - 1),
			GrayscaleMode.LIGHTNESS) < 175 && grayscaleValue(img
			.getRGB(img.getWidth() - 2, img.getHeight() - 1), GrayscaleMode.LIGHTNESS) < 175 &&
			grayscaleValue(img.getRGB(img.getWidth() - 1, img
				.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 175 && grayscaleValue(img.getRGB
			(img.getWidth() - 2, img.getHeight() - 2), GrayscaleMode.LIGHTNESS) < 175) {
			return false;
		}

		// The image must be at least 2 × 2 px, since every corner reads a 2 × 2 block.
		return true;
	}

}
