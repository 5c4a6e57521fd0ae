package hidden;

import org.opencv.core.Point;

/**
 * A location paired with a timestamp. The timestamp is 0 until set.
 */
public final class TimestampedPoint {

	private Point location;
	private long timestamp;
	
	/**
	 * @return the point
	 */
	public final Point getLocation() {
		return location;
	}
	/**
	 * @return whether the location is set and lies at (0, 0)
	 */
	public final Boolean isAtOrigin() {
		// An unset location counts as not at the origin. Only exactly (0, 0) returns true.
		if (this.location==null) return false;
		else return this.location.x==0 && this.location.y==0;
	}
	/**
	 * @param point the point to set
	 */
	public final void setLocation(Point point) {
		this.location = point;
	}
	/**
	 * @return the timestamp
	 */
	public final long getTimestamp() {
		return timestamp;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
