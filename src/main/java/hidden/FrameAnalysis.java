package hidden;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

/*
 * recording transient
 */
public final class FrameAnalysis {
	
    
	/**
	 * Phase numbers 1 to 4. A new analysis starts at FIRST.
	 */
	public static final class Stage {
		public static final int FIRST = 1;
		private static final int SECOND = 2;
		private static final int THIRD = 3;
		private static final int FOURTH = 4;
		private static final int[] VALUES = new int[] {FIRST, SECOND, THIRD, FOURTH};
	}
	/**
	 * @return the region
	 */
	public final LineSegment getRegion() {
		// Null until set.
		return region;
	}


	/**
	 * @param region the region to set
	 */
	public final void setRegion(LineSegment region) {
		this.region = region;
	}

	/**
	 * All lists are created once in the constructor and never replaced. The getters return the
	 * live lists, so callers that change them change this analysis.
	 */
	private final List<Point> points;
	private final List<TimestampedPoint> trail;
	private final List<Integer> indices;
	/**
	 * Defaults to 20 and is not range-checked.
	 */
	private int threshold;
	private final List<Coordinate> matches;
	private final List<Coordinate> pendingMatches;
	private int phase = Stage.FIRST;
	private MapName map;
	/**
	 * Boxed but initialised to false, so it is only null if setFound(null) is called.
	 */
	private Boolean found;
    private LineSegment region;
  


	/**
	 * @return the points
	 */
	public final List<Point> getPoints() {
		return points;
	}

	/**
	 * @param point the point to add
	 */
	@SuppressWarnings("unused")
	private void addPoint(Point point) {
		this.points.add(point);
	}

	/**
	 * @return the trail
	 */
	public final List<TimestampedPoint> getTrail() {
		return trail;
	}

	/**
	 * @param point the point to add to the trail
	 */
	@SuppressWarnings("unused")
	private void addTrail(TimestampedPoint point) {
		this.trail.add(point);
	}


	/**
	 * @return the indices
	 */
	public final List<Integer> getIndices() {
		return indices;
	}


	/**
	 * @param index the index to add
	 */
	@SuppressWarnings("unused")
	private void addIndex(Integer index) {
		this.indices.add(index);
	}


	/**
	 * @return the threshold
	 */
	public final int getThreshold() {
		return threshold;
	}

	/**
	 * @param threshold the threshold to set
	 */
	public final void setThreshold(int threshold) {
		this.threshold = threshold;
	}


	/**
	 * @return the matches
	 */
	public final List<Coordinate> getMatches() {
		return matches;
	}


	/**
	 * @param procChan the match to add
	 */
	public final void addMatch(Coordinate procChan) {
		this.matches.add(procChan);
	}


	/**
	 * @return the pendingMatches
	 */
	public final List<Coordinate> getPendingMatches() {
		return pendingMatches;
	}


	/**
	 * @param procChan the pending match to add
	 */
	public final void addPendingMatch(Coordinate procChan) {
		this.pendingMatches.add(procChan);
	}


	/**
	 * @return the phase
	 */
	@SuppressWarnings("unused")
	private int getPhase() {
		return phase;
	}


	/**
	 * @param phase the phase to set
	 */
	@SuppressWarnings("unused")
	private void setPhase(int phase) {
		this.phase = phase;
	}


	/**
	 * @return the map
	 */
	@SuppressWarnings("unused")
	private MapName getMap() {
		return map;
	}


	/**
	 * @param map the map to set
	 */
	@SuppressWarnings("unused")
	private void setMap(MapName map) {
		this.map = map;
	}


	/**
	 * @return the found
	 */
	public final Boolean getFound() {
		return found;
	}
	
	@SuppressWarnings("unused")
	private Boolean getFoundFlag() {
		return found;
	}

	/**
	 * @param found the found to set
	 */
	public final void setFound(Boolean found) {
		this.found = found;
	}

	/**
	 * Starts empty with threshold 20 and phase FIRST. found is false, and map and region are null.
	 */
	public FrameAnalysis() {
		this.points = new ArrayList<>();
		this.trail = new ArrayList<>();
		this.indices = new ArrayList<>();
		this.threshold = 20;
		this.matches = new ArrayList<>();
		this.pendingMatches = new ArrayList<>();
		this.map = null;
		this.found = false;
		this.region = null;
	}
}
