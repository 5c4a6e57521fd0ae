package hidden;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import au.ralsarex.apex.util.MapRingDetector.CircleHit;

/**
 * Fields start with empty lists, an empty title and landing index 0. The date, map and flight line stay null
 * until set.
 */
public final class Recording {
    /**
     * This class represents a single recording during the capture process
     */
	private int index;
    /**
	 * @return the index
	 */
	public final int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public final void setIndex(int index) {
		this.index = index;
	}

    /**
	 * @return the zones
	 */
	public final List<CircleHit> getZones() {
		return zones;
	}

	/**
	 * @param zones the zones to set
	 */
	public final void setZones(List<CircleHit> zones) {
		// Stores the given list itself, not a copy. Passing null makes addZone throw
		// NullPointerException.
		this.zones = zones;
	}

	/**
	 * @param zone the zone to add
	 */
	public final void addZone(CircleHit zone) {
		this.zones.add(zone);
	}
	

	/**
	 * @return the title
	 */
	public final String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public final void setTitle(String title) {
		this.title = title;
	}
	/**
	 * @return the durationMillis
	 */
	public final long getDurationMillis() {
		return durationMillis;
	}

	/**
	 * @return the duration formatted as m:ss
	 */
	public final String formatDuration() {
		// Worked example: 125,000 ms is 125 s, giving 2 minutes and 5 seconds, so "2:05".
		long duration = durationMillis;
		long seconds = duration / 1000;
		// Whole hours are taken out of the minutes, so hours never appear. 3,725,000 ms gives
		// "2:05", the same text as 125,000 ms.
		long timeInMinutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
		long timeInSeconds = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds)*60);
		String withLeadingZero = "";
		// Pads single-digit seconds, so 65,000 ms gives "1:05" and not "1:5".
		if (timeInSeconds<10) {
			withLeadingZero = "0"; 
		}
		String formattedDuration = timeInMinutes + ":" + withLeadingZero + timeInSeconds;
		return formattedDuration;
	}

	/**
	 * @param durationMillis the durationMillis to set
	 */
	public final void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}
	/**
	 * @return the recordedAt
	 */
	public final Date getRecordedAt() {
		return recordedAt;
	}

	/**
	 * @return the recordedAt date formatted as text
	 */
	public final String formatRecordedAt() {
		// Gives the year, an English three-letter month abbreviation, the day and 24-hour time.
		// recordedAt must be set first.
		String formattedDate = new SimpleDateFormat("yyyy-MMM-dd HH:mm", Locale.ENGLISH).format(recordedAt);
		return formattedDate;
	}
	/**
	 * @return the landing index
	 */
	public final Integer getLandingIndex() {
		return landingIndex;
	}

	/**
	 * @param landingIndex the landing index to set
	 */
	public final void setLandingIndex(Integer landingIndex) {
		this.landingIndex = landingIndex;
	}

	/**
	 * @param recordedAt the recordedAt to set
	 */
	public final void setRecordedAt(Date recordedAt) {
		this.recordedAt = recordedAt;
	}
	/**
	 * @return the map
	 */
	public final MapName getMap() {
		return map;
	}
	/**
	 * @param map the map to set
	 */
	public final void setMap(MapName map) {
		this.map = map;
	}
	/**
	 * @return the points
	 */
	public final List<TimestampedPoint> getPoints() {
		return points;
	}
	/**
	 * @param points the points to set
	 */
	public final void setPoints(List<TimestampedPoint> points) {
		// Stores the given list itself, not a copy. Later changes to it by the caller show up
		// here.
		this.points = points;
	}
	/**
	 * @param trail the point to add
	 */
	@SuppressWarnings("unused")
	private void addPoint(TimestampedPoint trail) {
		this.points.add(trail);
	}
	/**
	 * @return the kills
	 */
	public final List<Integer> getKills() {
		return kills;
	}

	/**
	 * @param kills the kills to set
	 */
	public final void setKills(List<Integer> kills) {
		// Stores the given list itself. Passing null makes addKill throw NullPointerException.
		this.kills = kills;
	}

	/**
	 * @param kill the kill to add
	 */
	public final void addKill(Integer kill) {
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

	private String title;
	private long durationMillis;
    private Date recordedAt;
	private MapName map;
	private List<TimestampedPoint> points = new ArrayList<>();
	private Integer landingIndex = 0;
    private LineSegment flightLine;



    private List<Integer> kills = new ArrayList<>();
	
	private List<CircleHit> zones = new ArrayList<>();
	private int placement;

	public Recording() {
		this.title = "";
	}
	public final LineSegment getFlightLine() {
		return flightLine;
	}
	public final void setFlightLine(LineSegment flightLine) {
		this.flightLine = flightLine;
	}
	/**
	 * @param millis duration in milliseconds
	 * @return the duration formatted as m:ss
	 */
	@SuppressWarnings("unused")
	private static String formatMillis(long millis) {
		long duration = millis;
        
		long seconds = duration / 1000;
		long timeInMinutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
		long timeInSeconds = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds)*60);
		String withLeadingZero = "";
		if (timeInSeconds<10) {
			withLeadingZero = "0"; 
		}
		String formattedDuration = timeInMinutes + ":" + withLeadingZero + timeInSeconds;
		return formattedDuration;	}
}
