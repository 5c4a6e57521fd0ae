package hidden;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import au.ralsarex.apex.util.MapRingDetector.CircleHit;

/**
 * Fields start with empty lists, an empty title and rank 0. The date, map and region stay null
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
	 * @return the frames
	 */
	public final List<CircleHit> getFrames() {
		return frames;
	}

	/**
	 * @param frames the frames to set
	 */
	public final void setFrames(List<CircleHit> frames) {
		// Stores the given list itself, not a copy. Passing null makes addFrame throw
		// NullPointerException.
		this.frames = frames;
	}

	/**
	 * @param frame the frame to add
	 */
	public final void addFrame(CircleHit frame) {
		this.frames.add(frame);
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
	 * @return the rank
	 */
	public final Integer getRank() {
		return rank;
	}

	/**
	 * @param rank the rank to set
	 */
	public final void setRank(Integer rank) {
		this.rank = rank;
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
	 * @return the indices
	 */
	public final List<Integer> getIndices() {
		return indices;
	}

	/**
	 * @param indices the indices to set
	 */
	public final void setIndices(List<Integer> indices) {
		// Stores the given list itself. Passing null makes addIndex throw NullPointerException.
		this.indices = indices;
	}

	/**
	 * @param index the index to add
	 */
	public final void addIndex(Integer index) {
		this.indices.add(index);
	}

	/**
	 * @return the count
	 */
	public final int getFrameCount() {
		return frameCount;
	}

	/**
	 * @param count the count to set
	 */
	public final void setFrameCount(int count) {
		// Set independently of frames. It is not kept equal to frames.size().
		this.frameCount = count;
	}

	private String title;
	private long durationMillis;
    private Date recordedAt;
	private MapName map;
	private List<TimestampedPoint> points = new ArrayList<>();
	private Integer rank = 0;
    private LineSegment region;



    private List<Integer> indices = new ArrayList<>();
	
	private List<CircleHit> frames = new ArrayList<>();
	private int frameCount;

	public Recording() {
		this.title = "";
	}
	public final LineSegment getRegion() {
		return region;
	}
	public final void setRegion(LineSegment region) {
		this.region = region;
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
