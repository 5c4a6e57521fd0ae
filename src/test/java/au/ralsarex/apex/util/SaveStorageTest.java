/*
 * Checks that recordings written with SaveStorage.appendSave come back from loadSaves with their
 * fields intact, and that findSavesByDate removes only the save with the given time. Each test
 * first calls TestWorkspace.prepare(""), so the save file holds only the shipped rows plus what
 * the test appends. The expected counts equal the number of saves appended, so the shipped file
 * must contribute no recordings.
 */
package au.ralsarex.apex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import au.ralsarex.apex.TestWorkspace;

import hidden.LineSegment;
import hidden.MapName;
import hidden.Recording;
import hidden.TimestampedPoint;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.opencv.core.Point;

class SaveStorageTest {

    /**
     * Builds a recording with a 90000 ms duration, placement 7 and three points. Point i is at
     * (100.5*i, 200+i) with timestamp 1000*i, so point 2 is (201.0, 202.0) at 2000, the values the
     * round-trip test checks.
     */
    static Recording recording(String date, MapName map, String title) throws Exception {
        Recording rec = new Recording();
        // Locale.ENGLISH lets "Feb" parse whatever the default locale is. A bad string makes parse
        // throw, hence throws Exception.
        rec.setRecordedAt(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH).parse(date));
        rec.setMap(map);
        rec.setTitle(title);
        rec.setDurationMillis(90000);
        for (int i = 0; i < 3; i++) {
            TimestampedPoint p = new TimestampedPoint();
            p.setLocation(new Point(100.5 * i, 200.0 + i));
            p.setTimestamp(1000 * i);
            rec.getPoints().add(p);
        }
        rec.setPlacement(7);
        return rec;
    }

    @Test
    void aSavedMatchLoadsBackWithItsKillsZonesLandingAndFlightLine() throws Exception {
        TestWorkspace.prepare("");
        // The title has the shape of a stream locator: video id 123456 followed by the time 1h5m.
        Recording full = recording("03-Feb-2026 09:08:07", MapName.KINGSCANYON, "1234561h5m");
        full.addKill(1);
        full.addKill(2);
        full.addZone(new MapRingDetector.CircleHit(new Point(500.0, 600.0), 250, 1, 1, 1, false));
        full.setLandingIndex(1);
        full.setFlightLine(new LineSegment(new Point(0, 120.0), new Point(2047, 900.0)));
        SaveStorage.appendSave(full);
        // This save covers the empty cases: a blank title, a null landing index, no points, and no
        // kills, zones or flight line.
        Recording bare = recording("04-Feb-2026 10:00:00", MapName.STORMPOINT_19, "");
        bare.setLandingIndex(null);
        bare.getPoints().clear();
        SaveStorage.appendSave(bare);

        List<Recording> saves = SaveStorage.loadSaves();
        assertEquals(2, saves.size());
        Recording a = saves.get(0);
        // Indexes come from position on load: the first row read is 0 and the next is 1.
        assertEquals(0, a.getIndex());
        assertEquals(full.getRecordedAt(), a.getRecordedAt());
        assertEquals(MapName.KINGSCANYON, a.getMap());
        assertEquals("1234561h5m", a.getTitle());
        assertEquals(90000, a.getDurationMillis());
        assertEquals(201.0, a.getPoints().get(2).getLocation().x);
        assertEquals(202.0, a.getPoints().get(2).getLocation().y);
        assertEquals(2000, a.getPoints().get(2).getTimestamp());
        assertEquals(List.of(1, 2), a.getKills());
        assertEquals(7, a.getPlacement());
        assertEquals(250, a.getZones().get(0).getRadius());
        assertEquals(600.0, a.getZones().get(0).getPosition().y);
        assertEquals(1, a.getLandingIndex());
        assertEquals(900.0, a.getFlightLine().getEnd().y);

        Recording b = saves.get(1);
        assertEquals(1, b.getIndex());
        assertEquals(MapName.STORMPOINT_19, b.getMap());
        assertEquals("", b.getTitle());
        assertEquals(List.of(), b.getPoints());
        assertEquals(List.of(), b.getKills());
        assertEquals(List.of(), b.getZones());
        // A null landing index is expected to load back as 0, not null.
        assertEquals(0, b.getLandingIndex());
        assertNull(b.getFlightLine());
    }

    @Test
    void findSavesByDateDeletesOnlyThatMatch() throws Exception {
        TestWorkspace.prepare("");
        Recording first = recording("03-Feb-2026 09:08:07", MapName.OLYMPUS, "a");
        Recording second = recording("03-Feb-2026 09:08:08", MapName.BROKENMOON, "b");
        SaveStorage.appendSave(first);
        SaveStorage.appendSave(second);

        // The two times differ by one second, so only the first save matches and the call returns
        // one recording.
        List<Recording> left = SaveStorage.findSavesByDate(first.getRecordedAt());
        assertEquals(1, left.size());
        List<Recording> saves = SaveStorage.loadSaves();
        assertEquals(1, saves.size());
        assertEquals(MapName.BROKENMOON, saves.get(0).getMap());
        // After the deletion the surviving save is renumbered to index 0, so indexes follow
        // position in the file.
        assertEquals(0, saves.get(0).getIndex());
    }
}
