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
	 * @return the flight line
	 */
	public final LineSegment getFlightLine() {
		// Null until set.
		return flightLine;
	}


	/**
	 * @param flightLine the flight line to set
	 */
	public final void setFlightLine(LineSegment flightLine) {
		this.flightLine = flightLine;
	}

	/**
	 * All lists are created once in the constructor and never replaced. The getters return the
	 * live lists, so callers that change them change this analysis.
	 */
	private final List<Point> points;
	private final List<TimestampedPoint> trail;
	private final List<Integer> kills;
	/**
	 * Defaults to 20 and is not range-checked.
	 */
	private int placement;
	private final List<Coordinate> killReads;
	private final List<Coordinate> squadReads;
	private int phase = Stage.FIRST;
	private MapName map;
	/**
	 * Boxed but initialised to false, so it is only null if setFound(null) is called.
	 */
	private Boolean found;
    private LineSegment flightLine;
  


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
	 * @return the kills
	 */
	public final List<Integer> getKills() {
		return kills;
	}


	/**
	 * @param kill the kill to add
	 */
	@SuppressWarnings("unused")
	private void addKill(Integer kill) {
		this.kills.add(kill);
	}


	/**
	 * @return the placement
	 */
	public final int getPlacement() {
		return placement;
	}

	/**
	 * @param placement the placement to set
	 */
	public final void setPlacement(int placement) {
		this.placement = placement;
	}


	/**
	 * @return the kill reads
	 */
	public final List<Coordinate> getKillReads() {
		return killReads;
	}


	/**
	 * @param read the kill read to add
	 */
	public final void addKillRead(Coordinate read) {
		this.killReads.add(read);
	}


	/**
	 * @return the squad reads
	 */
	public final List<Coordinate> getSquadReads() {
		return squadReads;
	}


	/**
	 * @param read the squad read to add
	 */
	public final void addSquadRead(Coordinate read) {
		this.squadReads.add(read);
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
	 * Starts empty with placement 20 and phase FIRST. found is false, and map and flight line are null.
	 */
	public FrameAnalysis() {
		this.points = new ArrayList<>();
		this.trail = new ArrayList<>();
		this.kills = new ArrayList<>();
		this.placement = 20;
		this.killReads = new ArrayList<>();
		this.squadReads = new ArrayList<>();
		this.map = null;
		this.found = false;
		this.flightLine = null;
	}
}
