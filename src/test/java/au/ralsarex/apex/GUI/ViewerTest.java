/*
 * Walks the viewer through one shared window, built once from two saved rows. The tests are
 * ordered so each relies on the state the earlier ones leave: the selection made by clicking, the
 * slider position, the checkbox toggles and, last of all, the deletions. Map checks paint
 * MainGUI.mapPanel into an off-screen image and sample single pixels for the path, kill crosses,
 * zone ring and flight line. Helpers read private state by reflection, call key listeners
 * directly, and poll a file that the test browser writes for each opened link.
 */
package au.ralsarex.apex.GUI;

import static au.ralsarex.apex.TestWorkspace.find;
import static au.ralsarex.apex.TestWorkspace.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockConstruction;

import au.ralsarex.apex.TestWorkspace;
import au.ralsarex.apex.util.MapRingDetector;

import hidden.CaptureThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.MockedConstruction;
import org.opencv.core.Point;

/**
 * The viewer's jobs on two saved matches, in the window that main() builds.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewerTest {

    // Index 0: World's Edge, landing at point 1, a kill at 1 and 3, a death after point 1 and a
    // respawn at point 3, one zone and a flight line. Index 1: Storm Point, a win.
    static final String ROWS = "\r\n\"600000\",\"01-Jan-2026 10:00:00\",\"World's Edge\",\"somechannel\","
            + "\"0-300.0-300.0,1000-600.0-600.0,2000-0.0-0.0,3000-900.0-900.0,4000-1200.0-1200.0\",\"1,3\",\"5\","
            + "\"300-1000.0-1000.0\",\"1-0.0,100.0-2047.0,900.0\""
            + "\r\n\"125000\",\"02-Jan-2026 11:30:00\",\"Storm Point\",\"\","
            + "\"0-100.0-100.0,65000-400.0-100.0,130000-700.0-100.0\",\"\",\"1\",\"\",\"0\"";

    static final Color GREEN = Color.GREEN;
    static final Color ORANGE = Color.ORANGE;

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class. The saves get the two rows, and opened-urls.txt is removed so
        // that the link test later counts only this run's openings.
        TestWorkspace.prepareAccepted(ROWS);
        Files.deleteIfExists(Paths.get("opened-urls.txt"));
        MainGUI.main(new String[0]);
    }

    static List<String> labels(Component c) {
        List<JLabel> found = new ArrayList<>();
        TestWorkspace.collect(c, JLabel.class, l -> true, found);
        List<String> texts = new ArrayList<>();
        found.forEach(l -> texts.add(l.getText()));
        return texts;
    }

    /**
     * With two matches the panel holds three components, so index 0 (the older World's Edge match)
     * is component 1 and index 1 is component 0. The last component is never returned as an entry.
     */
    static ImageButton entry(int index) {
        // newest on top: index k sits at count - 2 - k
        return (ImageButton) MainGUI.matchList.listPanel
                .getComponent(MainGUI.matchList.listPanel.getComponentCount() - 2 - index);
    }

    /**
     * Paints on the event thread into a fresh 682 by 682 image, so samples reflect the state left
     * by the preceding onEdt steps. Pixels that paint leaves untouched stay black.
     */
    static BufferedImage paintMap() throws Exception {
        BufferedImage img = new BufferedImage(682, 682, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> MainGUI.mapPanel.paint(img.getGraphics()));
        return img;
    }

    static Color at(BufferedImage img, int x, int y) {
        return new Color(img.getRGB(x, y));
    }

    /**
     * timeLabel is private to MainGUI, so it is read by reflection. get(null) works because the
     * field is static.
     */
    static String timeLabel() throws Exception {
        Field f = MainGUI.class.getDeclaredField("timeLabel");
        f.setAccessible(true);
        return ((JLabel) f.get(null)).getText();
    }

    /** The URLs that the test's stand-in browser was started with, in any order. */
    static List<String> openedUrls(int count) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, until the file holds at least count
        // lines. With too few lines it returns what it has, and the caller's equality check then
        // fails.
        List<String> urls = List.of();
        for (int i = 0; i < 100 && urls.size() < count; i++) {
            Thread.sleep(100);
            if (new File("opened-urls.txt").exists()) {
                urls = Files.readAllLines(Paths.get("opened-urls.txt"));
            }
        }
        return urls.stream().sorted().collect(java.util.stream.Collectors.toList());
    }

    @Test
    @Order(1)
    void everySavedRowIsAnEntryNewestOnTop() {
        // Two entries plus one more component at the end, with the newer match at the top.
        assertEquals(3, MainGUI.matchList.listPanel.getComponentCount());
        assertEquals(List.of("2026-Jan-02 11:30", "KILLS: 0  | PLACEMENT: 1", "TIME: 2:05"),
                labels(MainGUI.matchList.listPanel.getComponent(0)));
        // The first column is shown as minutes and seconds, so 600000 becomes 10:00 and 125000
        // becomes 2:05. Only the row with a channel gets the stream part.
        assertEquals(List.of("2026-Jan-01 10:00", "KILLS: 2  | PLACEMENT: 5", "TIME: 10:00 | STREAM: somechannel"),
                labels(MainGUI.matchList.listPanel.getComponent(1)));
    }

    @Test
    @Order(2)
    void clickingAnEntryShowsItsMatch() throws Exception {
        onEdt(entry(0)::doClick);

        BufferedImage map = paintMap();
        // The gap sampled at 250,250 lies between the death after point 1 and the respawn at point
        // 3, where no segment is drawn.
        assertEquals(ORANGE, at(map, 150, 150), "flight path up to the landing");
        assertEquals(GREEN, at(map, 350, 350), "path after the respawn");
        assertNotEquals(GREEN, at(map, 250, 250), "no line through the death");
        assertEquals(Color.RED, at(map, 200, 200), "kill cross");
        assertEquals(Color.RED, at(map, 300, 300), "kill cross");
        assertEquals(Color.WHITE, at(map, 433, 333), "zone");
        assertEquals(Color.WHITE, at(map, 0, 33), "flight line");
        assertTrue(labels(MainGUI.statsPanel).containsAll(List.of("Game Date: 2026-Jan-01 10:00", "Kills: 2", "Placement: 5")));
        assertTrue(MainGUI.timeSlider.isEnabled());
        // The slider's maximum equals the five points of the match and starts at the end. The
        // label then shows the last point's 4000 as 0:04 of 0:04.
        assertEquals(5, MainGUI.timeSlider.getMaximum());
        assertEquals(5, MainGUI.timeSlider.getValue());
        assertEquals("0:04 / 0:04", timeLabel());
    }

    @Test
    @Order(3)
    void theSliderReplaysThePathUpToItsPosition() throws Exception {
        // Position 2 reaches the point at 1000, shown as 0:01. The orange leg stays and the green
        // path after the respawn is gone. Moving back to 5 restores it for the later tests.
        onEdt(() -> MainGUI.timeSlider.setValue(2));
        assertEquals("0:01 / 0:04", timeLabel());
        BufferedImage map = paintMap();
        assertEquals(ORANGE, at(map, 150, 150));
        assertNotEquals(GREEN, at(map, 350, 350));
        onEdt(() -> MainGUI.timeSlider.setValue(5));
        assertEquals(GREEN, at(paintMap(), 350, 350));
    }

    @Test
    @Order(4)
    void upAndDownMoveTheSelection() throws Exception {
        ImageButton first = entry(0);
        // Keys go to the older entry's listeners. Up selects the newer match at index 1, whose top
        // entry turns grey as selected, and a second Up leaves it there. Down returns, and the top
        // entry goes back to black.
        onEdt(() -> press(first, KeyEvent.VK_UP));
        assertEquals(1, MainGUI.matchList.selectedIndex);
        assertTrue(labels(MainGUI.statsPanel).containsAll(List.of("Game Date: 2026-Jan-02 11:30", "Kills: 0", "Placement: 1")));
        assertEquals(new Color(75, 75, 75), MainGUI.matchList.listPanel.getComponent(0).getBackground());
        onEdt(() -> press(first, KeyEvent.VK_UP));
        assertEquals(1, MainGUI.matchList.selectedIndex, "stops at the newest");
        onEdt(() -> press(first, KeyEvent.VK_DOWN));
        assertEquals(0, MainGUI.matchList.selectedIndex);
        assertTrue(labels(MainGUI.statsPanel).contains("Game Date: 2026-Jan-01 10:00"));
        assertEquals(Color.BLACK, MainGUI.matchList.listPanel.getComponent(0).getBackground());
    }

    static void press(Component c, int key) {
        // Calls keyPressed on each listener directly instead of posting the event, so keyboard
        // focus does not matter.
        KeyEvent e = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : c.getKeyListeners()) {
            l.keyPressed(e);
        }
    }

    @Test
    @Order(5)
    void theCheckboxesHideAndShowFlightTrailsAndZones() throws Exception {
        // Each box is clicked twice in this test, so both end as they began and the export test
        // still sees trails and zones.
        onEdt(MainGUI.flightTrailsBox::doClick);
        onEdt(MainGUI.zonesBox::doClick);
        BufferedImage hidden = paintMap();
        assertNotEquals(ORANGE, at(hidden, 150, 150));
        assertNotEquals(Color.WHITE, at(hidden, 0, 33));
        assertNotEquals(Color.WHITE, at(hidden, 433, 333));
        assertEquals(GREEN, at(hidden, 350, 350), "the path after landing stays");

        onEdt(MainGUI.flightTrailsBox::doClick);
        onEdt(MainGUI.zonesBox::doClick);
        BufferedImage shown = paintMap();
        assertEquals(ORANGE, at(shown, 150, 150));
        assertEquals(Color.WHITE, at(shown, 433, 333));
    }

    @Test
    @Order(6)
    void exportWritesTheMapWithItsOverlays() throws Exception {
        // the Export folder is made on the first export
        Files.delete(Paths.get("Export"));
        // Files.delete throws unless Export exists and is empty, so the workspace must hold an
        // empty Export folder. Only the png this click writes can then be found.
        JButton export = find(JButton.class, b -> "Export".equals(b.getText()));
        onEdt(export::doClick);

        File[] files = new File("./Export").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, files.length);
        // The name follows the selected match's date, in the entries' year-month-day form with
        // hour and minute.
        assertTrue(files[0].getName().matches("\\d{4}-[A-Z][a-z]{2}-\\d{2}-\\d{2}-\\d{2}\\.png"), files[0].getName());
        BufferedImage png = ImageIO.read(files[0]);
        // The export is 1024 square against the panel's 682, a scale of about 1.5. The path pixel
        // at 350 in the panel becomes 525 here, and the kill cross at 200 becomes 300.
        assertEquals(1024, png.getWidth());
        assertEquals(1024, png.getHeight());
        assertEquals(GREEN.getRGB(), png.getRGB(525, 525));
        assertEquals(Color.RED.getRGB(), png.getRGB(300, 300));
        boolean text = false;
        // Any light grey pixel in the top-left band counts, since the exact text pixels depend on
        // the font.
        for (int x = 10; x < 200; x++) {
            for (int y = 5; y < 22; y++) {
                text |= png.getRGB(x, y) == Color.LIGHT_GRAY.getRGB();
            }
        }
        assertTrue(text, "Kills and placement are written");
        assertEquals("Saved export to: " + files[0].getAbsolutePath(), MainGUI.statusLabel.getText());
    }

    @Test
    @Order(7)
    void menusAndTheUpdateNoticeOpenTheirLinks() throws Exception {
        JMenu about = find(JMenu.class, m -> "About".equals(m.getText()));
        JMenu help = find(JMenu.class, m -> "Help".equals(m.getText()));

        // invokeLater is used because the item opens a modal dialog that blocks until closed.
        // Setting the found pane's value closes it.
        SwingUtilities.invokeLater(about.getItem(1)::doClick);
        JOptionPane disclaimer = find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("not sponsored"));
        onEdt(() -> disclaimer.setValue(JOptionPane.OK_OPTION));

        SwingUtilities.invokeLater(about.getItem(0)::doClick);
        JEditorPane page = find(JEditorPane.class, p -> p.getText().contains("Thankyou for using Ralsarex"));
        // Fires an activated hyperlink event as a click on the about page's link would, so its URL
        // should be recorded as opened.
        onEdt(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED,
                urlOf("https://twitter.com/trails_news"))));
        onEdt(() -> ((JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, page)).setValue(JOptionPane.OK_OPTION));

        onEdt(help.getItem(0)::doClick);

        MainGUI.LinkLabel link = find(MainGUI.LinkLabel.class, l -> true);
        // The notice stays hidden unless a newer version was found, so it is shown by hand before
        // its link is clicked.
        onEdt(() -> link.getParent().setVisible(true));
        onEdt(() -> click(link));
        MainGUI.CloseLabel close = find(MainGUI.CloseLabel.class, l -> true);
        onEdt(() -> click(close));
        assertFalse(close.getParent().isVisible());

        // The three links are compared sorted, so the order in which they were opened does not
        // matter.
        assertEquals(List.of("http://apex-trails.example", "http://apex-trails.example/support.html",
                "https://twitter.com/trails_news"), openedUrls(3));
    }

    static URL urlOf(String s) {
        try {
            return new URL(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void click(Component c) {
        // One click at position 1,1, dispatched straight to the component's mouse listeners.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
    }

    /**
     * Order 11 puts this after every other test, including 9 and 10, because it empties the saves
     * and the list.
     */
    @Test
    @Order(11)
    void deleteRemovesTheSelectedMatch() throws Exception {
        onEdt(entry(0)::doClick);
        JButton delete = find(JButton.class, b -> "Delete".equals(b.getText()));
        onEdt(delete::doClick);

        String saves = Files.readString(Paths.get("Saves/saves.csv"));
        assertFalse(saves.contains("01-Jan-2026 10:00:00"));
        assertTrue(saves.contains("02-Jan-2026 11:30:00"));
        // The saves file keeps its header line and loses only the deleted row.
        assertTrue(saves.startsWith("duration,date,map"));
        assertEquals(1, MainGUI.matches.size());
        assertEquals(2, MainGUI.matchList.listPanel.getComponentCount());
        assertEquals("2026-Jan-02 11:30", labels(MainGUI.matchList.listPanel.getComponent(0)).get(0));

        // deleting the only match left shows no match, as a start with no saved match does
        onEdt(entry(0)::doClick);
        onEdt(delete::doClick);
        // With no match left, the map, the stats and the slider return to the empty state.
        assertEquals(0, MainGUI.matches.size());
        BufferedImage map = paintMap();
        assertNotEquals(GREEN, at(map, 83, 33), "no path");
        assertTrue(labels(MainGUI.statsPanel).containsAll(List.of("Game Date: N/A", "Kills: 0", "Placement: 0")));
        assertFalse(MainGUI.timeSlider.isEnabled());
    }

    @Test
    @Order(9)
    void recordingLocksTheEntriesUntilStopped() throws Exception {
        // Mockito's construction mock holds only on the thread that opened it, so this click runs
        // outside onEdt. The one CaptureThread built is a mock and captures nothing.
        JButton start = find(JButton.class, b -> "Turn on Auto Record".equals(b.getText()));
        // clicked on this thread, where the capture thread is mocked
        try (MockedConstruction<CaptureThread> capture = mockConstruction(CaptureThread.class)) {
            start.doClick();
            assertEquals(1, capture.constructed().size());
        }
        assertFalse(entry(0).isEnabled());
        // Once the mock scope is closed, clicking again on the event thread turns recording off
        // and re-enables the entries.
        onEdt(start::doClick);
        assertFalse(MainGUI.recording.get());
        assertTrue(entry(0).isEnabled());
    }

    @Test
    @Order(10)
    void zonesOfEqualSizeAreDrawnOnOneCentre() throws Exception {
        // Two zones of radius 300 whose centres differ by half a pixel. The paint must finish
        // within 20 seconds and still draw the ring.
        MainGUI.mapPanel.setZones(List.of(new MapRingDetector.CircleHit(new Point(900.0, 900.0), 300, 1, 1, 1, false),
                new MapRingDetector.CircleHit(new Point(900.5, 900.0), 300, 1, 1, 1, false)));
        BufferedImage map = assertTimeoutPreemptively(Duration.ofSeconds(20), ViewerTest::paintMap);
        assertEquals(Color.WHITE, at(map, 400, 300), "zone");
    }
}
