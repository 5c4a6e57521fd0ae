package hidden;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Result of a template match at one scale. Every field except image and scale stays null until its
 * setter runs.
 */
public final class MatchResult {
	/**
	 * @return the image
	 */
	public final Mat getImage() {
		// Returns the stored Mat itself. Changes made through it affect this result.
		return image;
	}
	/**
	 * @param image the image to set
	 */
	@SuppressWarnings("unused")
	private void setImage(Mat image) {
		this.image = image;
	}
	/**
	 * @return the score
	 */
	public final Double getScore() {
		// Null until setScore is called.
		return score;
	}
	/**
	 * @param score the score to set
	 */
	public final void setScore(Double score) {
		this.score = score;
	}
	/**
	 * @return the scale
	 */
	public final int getScale() {
		// 0 when built with the no-argument constructor.
		return scale;
	}
	/**
	 * @param scale the scale to set
	 */
	@SuppressWarnings("unused")
	private void setScale(int scale) {
		this.scale = scale;
	}
	/**
	 * @return the offset
	 */
	@SuppressWarnings("unused")
	private Point getOffset() {
		return offset;
	}


	/**
	 * @param offset The offset to set
	 */
	public final void setOffset(Point offset) {
		this.offset = offset;
	}

	/**
	 * @return the minMax result
	 */
	public final Core.MinMaxLocResult getMinMax() {
		// The raw result of OpenCV's minMaxLoc. The location and score stored alongside it are set
		// separately.
		return minMax;
	}

	/**
	 * @param minMax The minMax result to set
	 */
	public final void setMinMax(Core.MinMaxLocResult minMax) {
		this.minMax = minMax;
	}
	
	/**
	 * @return the location
	 */
	public final Point getLocation() {
		return location;
	}

	/**
	 * @param location The location to set
	 */
	public final void setLocation(Point location) {
		this.location = location;
	}
	private Mat image;
	private Core.MinMaxLocResult minMax;
	private Double score;
	private Point location;
	private int scale;
	private Point offset;

	public MatchResult() {
		super();
	}

	public MatchResult(Mat image, int scale) {
		super();
		this.image = image;
		this.scale = scale;
	}
	
}
