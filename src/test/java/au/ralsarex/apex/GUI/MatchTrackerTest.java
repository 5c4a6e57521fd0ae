package au.ralsarex.apex.GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import hidden.CaptureThread;
import hidden.MapName;
import hidden.MatchTracker;
import hidden.Recording;
import au.ralsarex.apex.TestWorkspace;
import au.ralsarex.apex.util.SaveStorage;
import au.ralsarex.apex.util.TwitchStreamBrowser;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;

/**
 * Records a match from stream frames: the test resource /maps/Stormpoint.png is a textured map, and
 * each frame's minimap shows the part of it around the player, as the game draws it.
 */
class MatchTrackerTest {

    static final String EARLIER = "\r\n\"125000\",\"02-Jan-2026 11:30:00\",\"World's Edge\",\"\","
            + "\"0-100.0-100.0,65000-400.0-100.0,130000-700.0-100.0\",\"\",\"1\",\"\",\"0\"";

    /**
     * A 1280×720 frame, as captureVideoFrame hands it: bright corners around the minimap square,
     * which shows the 274 px of map around (x, y) at 152 px, or 208 px once the storm timer shows
     * round 5. A kill count, if any, follows a bright bar in the kill feed.
     */
    static BufferedImage frame(BufferedImage map, int x, int y, boolean round5, String kills) {
        BufferedImage frame = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(new Color(20, 20, 20));
        g.fillRect(0, 0, 1280, 720);
        g.setColor(Color.WHITE);
        g.fillRect(30, 30, 168, 168);
        int shown = round5 ? 208 : 274;
        g.drawImage(map.getSubimage(x - shown / 2, y - shown / 2, shown, shown), 36, 36, 152, 152, null);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        if (round5) {
            // the countdown holds a 1, which is not the round
            g.drawString("ROUND 5 1:25", 33, 238);
        }
        if (kills != null) {
            g.fillRect(1065, 63, 12, 17);
            g.drawString(kills, 1084, 76);
        }
        g.dispose();
        return frame;
    }

    @Test
    void streamFramesBecomeASavedMatchOnTopOfTheList() throws Exception {
        TestWorkspace.prepareAccepted(EARLIER);
        MainGUI.main(new String[0]);
        MainGUI.urlField.setText("https://www.twitch.tv/somechannel");

        BufferedImage map = ImageIO.read(MatchTrackerTest.class.getResource("/maps/Stormpoint.png"));
        int[][] path = {{600, 600}, {600, 600}, {640, 650}, {690, 700}, {740, 750}, {790, 800}};
        // a 7 read twice while no kill is counted is passed over; then one kill is read twice
        String[] kills = {null, null, "7", "7", "1", "1"};
        List<BufferedImage> frames = new ArrayList<>();
        for (int i = 0; i < path.length; i++) {
            frames.add(frame(map, path[i][0], path[i][1], i >= 3, kills[i]));
        }
        Iterator<BufferedImage> next = frames.iterator();
        TwitchStreamBrowser browser = mock(TwitchStreamBrowser.class);
        when(browser.captureVideoFrame()).thenAnswer(call -> {
            BufferedImage f = next.next();
            if (!next.hasNext()) {
                // Stop pressed after the last frame
                MainGUI.recording.set(false);
            }
            return f;
        });

        MainGUI.recording.set(true);
        new MatchTracker().track(browser);

        List<Recording> saves = SaveStorage.loadSaves();
        assertEquals(2, saves.size());
        Recording saved = saves.get(1);
        assertEquals(MapName.STORMPOINT, saved.getMap());
        assertEquals("somechannel", saved.getTitle());
        assertEquals(20, saved.getPlacement());
        assertEquals(1, saved.getKills().size());
        // the first match only seeds the tracker; the trail follows the rest of the path
        assertEquals(path.length - 2, saved.getPoints().size());
        for (int i = 0; i < saved.getPoints().size(); i++) {
            int[] expected = path[i + 2];
            assertEquals(expected[0], saved.getPoints().get(i).getLocation().x, 4, "x of point " + i);
            assertEquals(expected[1], saved.getPoints().get(i).getLocation().y, 4, "y of point " + i);
        }

        assertEquals(2, MainGUI.matches.size());
        assertEquals(1, MainGUI.matchList.selectedIndex);
        List<JLabel> labels = new ArrayList<>();
        TestWorkspace.collect(MainGUI.matchList.listPanel.getComponent(0), JLabel.class, l -> true, labels);
        assertTrue(labels.get(2).getText().endsWith("| STREAM: somechannel"), labels.get(2).getText());
        assertEquals(new Color(75, 75, 75), MainGUI.matchList.listPanel.getComponent(0).getBackground());

        // the entry holds the match as saved, so Delete finds its row
        JButton delete = TestWorkspace.find(JButton.class, b -> "Delete".equals(b.getText()));
        TestWorkspace.onEdt(delete::doClick);
        assertEquals(1, SaveStorage.loadSaves().size());
        assertEquals(1, MainGUI.matches.size());
        assertEquals(0, MainGUI.matchList.selectedIndex);
        assertEquals(2, MainGUI.matchList.listPanel.getComponentCount());
    }

    @Test
    void aCaptureThatFailsStillShutsItsBrowserDown() throws Exception {
        TestWorkspace.prepareAccepted("");
        MainGUI.urlField.setText("https://www.twitch.tv/somechannel");
        MainGUI.recording.set(true);
        try (MockedConstruction<TwitchStreamBrowser> browsers = mockConstruction(TwitchStreamBrowser.class,
                (browser, context) -> when(browser.captureVideoFrame()).thenThrow(new IllegalStateException("Chrome closed")))) {
            assertThrows(RuntimeException.class, new CaptureThread()::run);
            assertEquals(1, browsers.constructed().size());
            verify(browsers.constructed().get(0)).shutdown();
        } finally {
            MainGUI.recording.set(false);
        }
    }
}
