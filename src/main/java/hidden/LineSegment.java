package hidden;

import org.opencv.core.Point;

/**
 * A straight segment between two points, such as the dropship's flight line.
 */
public final class LineSegment {

	private final Point start;
	private final Point end;

	public LineSegment(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * @return the start
	 */
	public final Point getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public final Point getEnd() {
		return end;
	}
}
