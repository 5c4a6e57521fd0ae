package au.ralsarex.apex.GUI;

import au.ralsarex.apex.util.MapRingDetector;
import au.ralsarex.apex.util.SaveStorage;
import au.ralsarex.apex.util.VersionChecker;
import au.ralsarex.apex.util.ImageUtil;

import com.formdev.flatlaf.FlatDarculaLaf;

import hidden.CaptureThread;
import hidden.LineSegment;
import hidden.MapName;
import hidden.Recording;
import hidden.TimestampedPoint;

import static hidden.CaptureContext.logInfo;
import static hidden.CaptureContext.logWarning;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class MainGUI {
    public static AtomicReference<Boolean> pendingFlag = new AtomicReference<>(false);

    /**
     * Whether a capture is running: the start/stop button flips it, and MatchListPanel.addMatch
     * reads it to create new entries already disabled while it is true.
     */
    public static AtomicReference<Boolean> recording = new AtomicReference<>(false);
    private static JTextArea logArea;

    /**
     * Indexed both by matchList.selectedIndex and by each list entry's Recording.getIndex, so a
     * recording's reported index has to equal its position here for the right match to be drawn;
     * loadMatches swaps in a whole new list rather than editing this one.
     */
    public static List<Recording> matches = new ArrayList<>();
    /**
     * main assigns a new button to this field before wiring any listener, and the listener and
     * stopRecording act on whatever instance the field holds when they run.
     */
    private static JButton startButton = new JButton("Start Ralsarex");
    public static MapPanel mapPanel;

    static {
        // MapPanel's constructor loads images and can throw IOException, which a static
        // initializer cannot declare, so it is rethrown unchecked; a missing image therefore makes
        // loading MainGUI itself fail with ExceptionInInitializerError.
        try {
            mapPanel = new MapPanel();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static MapImagePanel previewPanel;
    public static JTextField urlField = new JTextField(20);
    /**
     * Written only through setStatus and showTemporaryStatus, both of which cut long text to 120
     * characters.
     */
    public static JLabel statusLabel = new JLabel();
    /**
     * Its value is how many leading points of the selected recording the map shows; selectMatch
     * sets both the maximum and the value to the point count, so the full path is the default
     * view.
     */
    public static JSlider timeSlider = new JSlider();
    /**
     * Unlike most widgets here, main does not replace this label, so the instance created at class
     * load is the one placed in the layout.
     */
    private static JLabel timeLabel = new JLabel("0:0");
    /**
     * Created in main before loadMatches; its selectedIndex field is the shared selection read by
     * the slider listener, the Delete button and selectMatch's callers.
     */
    public static MatchListPanel matchList;
    private static JButton exportButton = new JButton();
    /**
     * Besides showing the labels, it keeps the last placement in a field that exportImage prints
     * in the exported header.
     */
    public static StatsPanel statsPanel;
    /**
     * MapPanel reads these boxes' selected state every time it paints or exports, so their
     * listeners only need to trigger a repaint.
     */
    public static JCheckBox flightTrailsBox = new JCheckBox("Show FlightTrails");
    public static JCheckBox zonesBox = new JCheckBox("Show Zones");
    private static JButton deleteButton = new JButton("Delete");


    /**
     * Appends to the model list and to the visible list; the new entry selects
     * matches.get(newRecording.getIndex()) when clicked, so that index should equal the position
     * the recording just took at the end of matches.
     */
    public static void addMatch(Recording newRecording) throws IOException {
        //get currently loaded set of matches and append new match
        matches.add(newRecording);
        matchList.addMatch(newRecording);

    }
    /**
     * Replaces matches with what SaveStorage returns and adds one entry per recording in list
     * order; since each entry is inserted at the top, the last loaded recording ends up first on
     * screen. Existing entries are not removed here, so Delete and reload call clearEntries first.
     */
    private static void loadMatches() throws IOException, ParseException, URISyntaxException {
        matches = SaveStorage.loadSaves();
        for (Recording recording: matches
        ) {
            matchList.addMatch(recording);
        }
    }
    /**
     * Both sides of the label show the same value. minutes holds minutes past the hour and
     * secondsPart holds seconds past the minute: 3,725,000 ms gives 3725 s, so minutes = 62 - 60 =
     * 2 and secondsPart = 3725 - 3720 = 5.
     */
    public static void setTimeLabel(long totalLength) throws IOException {
        // Integer division drops the milliseconds, so 3,725,999 ms also becomes 3725 s and the
        // label never rounds up.
        long seconds = totalLength / 1000;
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                (TimeUnit.SECONDS.toHours(seconds) * 60);
        long secondsPart = TimeUnit.SECONDS.toSeconds(seconds) -
                (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        // Only the seconds get a leading zero: 125 s shows as 2:05, while minutes are never padded
        // and hours are dropped entirely because minutes are taken past the hour.
        String secondsPadding = "";
        if(secondsPart < 10){
            secondsPadding = "0";
        }

        timeLabel.setText(minutes + ":"+ secondsPadding + secondsPart + " / " + minutes + ":" + secondsPadding + secondsPart);
        timeLabel.repaint();
        timeLabel.revalidate();
    }

    /**
     * Clears every overlay and the landing focus before swapping the image, so nothing from the
     * previous recording is drawn on the new map; the slider is left disabled, and selectMatch
     * enables it again once the new points are in place.
     */
    public static void loadMap(MapName mapName) throws IOException {
        mapPanel.clearPoints();
        mapPanel.clearZones();
        // With no focus index, paint draws no landing icon and treats every segment as
        // pre-landing, which keeps an index from the old recording from pointing into the new one.
        mapPanel.setFocusIndex(null);
        mapPanel.clearLine();
        //Pick map accordingly from enum
        BufferedImage newMap = ImageUtil.loadImage("/maps/" + mapName.getCompactName() + ".png");
        mapPanel.setMapImage(newMap);
        mapPanel.repaint();
        mapPanel.revalidate();
        timeSlider.setEnabled(false);
    }

    /**
     * selectedMatch indexes matches directly, so a value outside 0..size-1 throws
     * IndexOutOfBoundsException before anything on screen changes.
     */
    public static void selectMatch(int selectedMatch) throws IOException {

        Recording currentRecording = matches.get(selectedMatch);
        loadMap(currentRecording.getMap());
        //Clear existing points in map

        mapPanel.clearPoints();
        //add new points to map
        mapPanel.setPoints(currentRecording.getPoints());

        // The kill indices become the kill markers, and their count is the kill count shown below.
        mapPanel.setKills(currentRecording.getKills());
        mapPanel.setZones(currentRecording.getZones());
        // The landing index is the point index where the landing icon is drawn; path segments after
        // it are drawn green.
        mapPanel.setFocusIndex(currentRecording.getLandingIndex());
        mapPanel.setLine(currentRecording.getFlightLine());
        mapPanel.repaint();
        mapPanel.revalidate();
        timeSlider.setEnabled(true);
        // Setting the maximum and then the value can fire the slider's change listener, which
        // looks up matches by matchList.selectedIndex; every caller therefore sets selectedIndex
        // to the same match before calling this, or the map would be rebuilt from a different
        // recording.
        timeSlider.setMaximum(currentRecording.getPoints().size());
        timeSlider.setValue(currentRecording.getPoints().size());
        timeSlider.revalidate();
        timeSlider.repaint();
        // The kill count shown is the size of the kill index list and placement comes from the
        // recording, the same two numbers the list entry prints.
        statsPanel.setDate(currentRecording.formatRecordedAt());
        statsPanel.setKillsAndPlacement(currentRecording.getKills().size(), currentRecording.getPlacement());
    }

    public static void refresh() throws IOException {
        mapPanel.repaint();
        mapPanel.revalidate();
    }
    /**
     * Longer text is cut to its first 120 characters and "..." is appended, so a 130-character
     * message shows as 123 characters.
     */
    public static void setStatus(String statusString){
        if(statusString.length() > 120){
            statusString = StringUtils.left(statusString, 120);
            statusString += "...";
        }
        statusLabel.setText(statusString);
    }

    public static void showTemporaryStatus(String statusString){
        if(statusString.length() > 120){
            statusString = StringUtils.left(statusString, 120);
            statusString += "...";
        }
        statusLabel.setText(statusString);
        // Each call schedules its own clear 10 seconds later on a separate thread; the clear
        // empties whatever text is showing at that moment. Shutting the executor down lets its
        // thread end once the clear has run.
        ScheduledExecutorService clearer = Executors.newSingleThreadScheduledExecutor();
        clearer.schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                statusLabel.setText("");
                            }
                        },
                        10,
                        TimeUnit.SECONDS);
        clearer.shutdown();
    }

    public static void showLive(){
        showSource("LIVE");
    }
    /**
     * source is either the literal LIVE, which shows the live badge row and hides the date, or a
     * date string that is written into the date label and shown instead of the badge.
     */
    public static void showSource(String source){
        // equals is called on source itself, so a null source throws NullPointerException rather
        // than being treated as a date.
        if(source.equals("LIVE")){
            statsPanel.liveRow.setVisible(true);
            statsPanel.dateLabel.setVisible(false);

        }
        else{
            statsPanel.setDate(source);
            statsPanel.liveRow.setVisible(false);
            statsPanel.dateLabel.setVisible(true);
        }
        statsPanel.validate();
        statsPanel.repaint();
    }
    /**
     * Returns the controls to the idle state, the same steps the start button's stop branch
     * performs: the flag goes false, the list, URL field, slider, Export and Delete are enabled
     * again, and the status line is cleared.
     */
    private static void stopRecording() throws IOException {
        recording.set(false);
        startButton.setText("Start Ralsarex");
        startButton.setBackground(new Color(30, 115, 30));
        matchList.setEnabled(true);
        matchList.enableEntries();
        urlField.setEnabled(true);
        timeSlider.setEnabled(true);
        exportButton.setEnabled(true);
        deleteButton.setEnabled(true);
        setStatus("");
    }
    public static void main(String[] args) throws IOException, ParseException, UnsupportedLookAndFeelException, ClassNotFoundException, InstantiationException, IllegalAccessException, URISyntaxException {
        // Set before main creates its widgets so they take this look and feel; MapPanel and the
        // field-initialized widgets were created at class load, before this line runs.
        UIManager.setLookAndFeel(new FlatDarculaLaf());

        JFrame frame;



        logInfo("Starting Main GUI");

        //assets
        startButton = new JButton("Turn on Auto Record");
        urlField = new JTextField(20);
        statusLabel = new JLabel("", SwingConstants.CENTER);
        timeSlider = new JSlider();
        exportButton = new JButton("Export");
        statsPanel = new StatsPanel();
        flightTrailsBox = new JCheckBox("Show FlightTrails");
        zonesBox = new JCheckBox("Show Zones        ");
        deleteButton = new JButton("Delete");


        BufferedImage initialImage = ImageUtil.loadImage("/maps/WorldsEdge.png");

        new MapImagePanel(initialImage);






        //Modify assets
        matchList = new MatchListPanel();
        timeLabel.setForeground(new Color(193,78,78));
        //Main frame/window



         frame = new JFrame("Ralsarex v0.4");
        matchList.setFocusable(true);
        // The same key listener is attached to every entry in MatchListPanel.addMatch, so key
        // handling works whether the list or one of its buttons has focus.
        matchList.addKeyListener(new ScrollKeyListener());

        frame.setIconImage(ImageUtil.loadImage("/mapboticon25.png"));
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // Fixed size, and resizing is turned off, which keeps the 270-pixel list and the map
        // scroll pane at the sizes their preferred sizes ask for.
        frame.setSize(1030, 910);
        frame.setPreferredSize(new Dimension(1030, 910));
        frame.setResizable(false);
        //topbar/website link
        JMenuBar menuBar;
        JMenu aboutMenu, helpMenu;
        JMenuItem aboutMenuItem, disclaimerMenuItem, helpMenuItem;
        //Create the menu bar.
        menuBar = new JMenuBar();

        //Build the first menu.
        aboutMenu = new JMenu("About");
        helpMenu = new JMenu("Help");
        menuBar.add(aboutMenu);
        menuBar.add(helpMenu);

        disclaimerMenuItem = new JMenuItem("Disclaimer");
        disclaimerMenuItem.addActionListener((e) -> {
            JOptionPane.showMessageDialog(frame,
                    "The application and people involved are not sponsored, affiliated or endorsed by EA/Respawn in any way. All images, icons and trademarks belong to their respective owner. Apex Legends is a registered trademark of EA. Apex map images and icons belong to Electronic Arts. Be aware, EA and Respawn do not endorse this application nor are responsible for this applications content." );
        });
        aboutMenuItem = new JMenuItem("About");
        aboutMenuItem.addActionListener((e) -> {
            JLabel label = new JLabel();
            Font font = label.getFont();

            // Builds an inline CSS style from the look and feel's default label font, so the HTML
            // pane renders in the same family, weight and size as ordinary labels.
            StringBuffer style = new StringBuffer("font-family:" + font.getFamily() + ";");
            style.append("font-weight:" + (font.isBold() ? "bold" : "normal") + ";");
            style.append("font-size:" + font.getSize() + "pt;");
            JEditorPane ep = new JEditorPane("text/html", "<html><body style=\"" + style + "\">"
                    +"Thankyou for using Ralsarex, It is however very much still a work in progress<br><br>"+
                    " Visit the website for latest downloads and details about the software: <a href=\"http://apex-trails.example\">http://apex-trails.example</a>" +
                    "<br>To keep up to date with updates/status and news on Ralsarex please follow the Ralsarex twitter <a href=\"https://twitter.com/trails_news\">@trails_news</a>"  +
                    "<br><br><br>Ralsarex is created solely by me (<a href=\"https://twitter.com/jdoe_dev\">@jdoe_dev</a>) in my free time, I just love this game and wanted to bring something of value to the community" +
                    "<br>For business enquiries please reach out to <a href=\"mailto:contact@apex-trails.example\">contact@apex-trails.example</a><br><br>" +
                    "If you wish to support me donations would be greatly appreciated as would allow me to spend more time working on Ralsarex and cover hosting/distribution costs<br>"+
                    "<a href=\"https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID\">\n" +
                    "  <img src=\"https://www.paypalobjects.com/en_AU/i/btn/btn_donate_LG.gif\" alt=\"https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID\">\n" +
                    "<br>https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID</a> </body></html>");
            // Only ACTIVATED events open a browser through openUrl; ENTERED and EXITED events from
            // hovering are ignored.
            ep.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        openUrl(e.getURL().toString());
                    }
                }
            });
            // A JEditorPane fires hyperlink events only when it is not editable, so this line is
            // what makes the links clickable.
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            JOptionPane.showMessageDialog(null, ep);
        });

        helpMenuItem = new JMenuItem("How to use");

        helpMenuItem.addActionListener((e) -> {
            openUrl("http://apex-trails.example/support.html");
        });
        helpMenu.add(helpMenuItem);
        aboutMenu.add(aboutMenuItem);
        aboutMenu.add(disclaimerMenuItem);
        //panel at bottom
        JPanel bottomPanel = new JPanel(new BorderLayout());


        // Input panel for stream URL text field and record button
        JPanel inputPanel = new JPanel();
        urlField.setToolTipText("Enter Twitch Stream/VOD URL into field, then hit \"Turn on AutoRecord\"");
        statusLabel.setPreferredSize(new Dimension(800,20));
        // Fully transparent background, so the status text sits directly on the bottom panel's
        // colour.
        statusLabel.setBackground(new Color(0, 0, 0, 0));
        // The icon is shrunk to 20x20 so the Export button stays the height of the text field and
        // the other buttons.
        Image scaledInstance = ImageUtil.loadImage("/export.png").getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon exportIcon = new ImageIcon(scaledInstance);

        exportButton.setIcon(exportIcon);
        exportButton.setToolTipText("Saves current map to Export folder next to exe");
        // An IOException from writing the file is rethrown unchecked on the event thread, so a
        // failed export produces no status message; a successful one reports its path through
        // showTemporaryStatus.
        exportButton.addActionListener((e) -> {
            try {
                logInfo("Save to file pressed");
                mapPanel.exportImage();

            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });







        bottomPanel.add(statusLabel, BorderLayout.NORTH);
        inputPanel.add(urlField);
        inputPanel.add(startButton);
        inputPanel.add(exportButton);

        bottomPanel.add(inputPanel,BorderLayout.SOUTH);


        // Green marks the idle state; the listener below switches to red while capturing and back
        // to this green on stop.
        startButton.setBackground(new Color(30, 115, 30));
        startButton.setToolTipText("Starts recording local Apex game if field is blank, else will record input stream/VOD");
        // First press: sets the recording flag, starts a new CaptureThread and locks the list, URL
        // field, slider, Export and Delete. Second press: clears the flag and unlocks them. A new
        // thread object is created on each start, and the flag is set before start() is called.
        startButton.addActionListener((e) -> {
            if (recording.get() == false) {
                logInfo("Start Ralsarex button pressed");
                recording.set(true);
                CaptureThread capture = new CaptureThread();
                capture.start();

                startButton.setText("Stop");
                startButton.setBackground(new Color(141,27,14));
                matchList.setEnabled(false);
                matchList.disableEntries();
                urlField.setEnabled(false);
                timeSlider.setEnabled(false);
                exportButton.setEnabled(false);
                deleteButton.setEnabled(false);
            } else {
                try {
                    logInfo("Stop Ralsarex button pressed");
                    recording.set(false);
                    startButton.setText("Start Ralsarex");
                    startButton.setBackground(new Color(30,115, 30));
                    matchList.setEnabled(true);
                    matchList.enableEntries();
                    urlField.setEnabled(true);
                    timeSlider.setEnabled(true);
                    exportButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    setStatus("");
                } catch (IOException ex) {
                    logWarning("Stop Ralsarex exception", ex);
                    throw new RuntimeException(ex);
                }
            }
        });

        //sliders/timeline
        timeSlider.setEnabled(false);
        timeSlider.setPreferredSize(new Dimension(600,20));
        // Rebuilds the drawn path from the first value points of the selected recording and sets
        // the label to elapsed / total. Elapsed is the timestamp of the last shown point and total
        // that of the recording's last point; a value of 0 gives an empty path and an elapsed time
        // of 0:00.
        timeSlider.addChangeListener((e) -> {
            int sel = matchList.selectedIndex;
            int timePosition = timeSlider.getValue();
            // Runs on every value change, including those caused by setMaximum and setValue in
            // selectMatch, so sel has to name a valid recording by then; this local shadows the
            // static recording flag inside the lambda.
            Recording recording = matches.get(sel);
            List<TimestampedPoint> selectedPoints = new ArrayList<>();
            // The value never exceeds the maximum, and selectMatch sets the maximum to this
            // recording's point count, so get(i) stays in range as long as the selection has not
            // changed since.
            for (int i = 0; i < timePosition; i++) {
                selectedPoints.add(recording.getPoints().get(i));
            }

            long seconds = 0;
            long minutes = 0;
            long secondsPart = 0;
            String secondsPadding = "";

            // With no points shown, elapsed stays at zero instead of reading a timestamp from an
            // empty list.
            if(!selectedPoints.isEmpty()){
                seconds = selectedPoints.get(selectedPoints.size()-1).getTimestamp() / 1000;
                // Minutes past the hour and seconds past the minute: a timestamp of 754,000 ms
                // gives 754 s, so 12 minutes and 34 seconds, shown as 12:34.
                minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                        (TimeUnit.SECONDS.toHours(seconds) * 60);
                secondsPart = TimeUnit.SECONDS.toSeconds(seconds) -
                        (TimeUnit.SECONDS.toMinutes(seconds) * 60);
            }


            long seconds2 = 0;
            long minutes2 = 0;
            long secondsPart2 = 0;
            //end time
            seconds2 = recording.getPoints().get(recording.getPoints().size()-1).getTimestamp() / 1000;
            minutes2 = TimeUnit.SECONDS.toMinutes(seconds2) -
                    (TimeUnit.SECONDS.toHours(seconds2) * 60);
            secondsPart2 = TimeUnit.SECONDS.toSeconds(seconds2) -
                    (TimeUnit.SECONDS.toMinutes(seconds2) * 60);
            // Each side is padded on its own: 65 s elapsed with a 605 s total shows 1:05 / 10:05.
            if(secondsPart < 10){
                secondsPadding = "0";
            }
            String secondsPadding2 = "";
            if(secondsPart2 < 10){
                secondsPadding2 = "0";
            }

            timeLabel.setText(minutes + ":"+ secondsPadding + secondsPart + " / " + minutes2 + ":" + secondsPadding2 + secondsPart2);

            // The prefix replaces the panel's points, but kills, zones, focus and line stay as
            // selectMatch set them; kill crosses with an index at or beyond value are not drawn,
            // because paint only walks the points that are present.
            mapPanel.clearPoints();
            mapPanel.setPoints(selectedPoints);
            mapPanel.repaint();
            mapPanel.revalidate();

        });


        // Each added entry sets matchList.selectedIndex to its own index, so after loading the
        // selection names the last loaded recording, though nothing is highlighted or drawn until
        // a match is chosen.
        loadMatches();

        JPanel sidePanel = new JPanel(new BorderLayout());
        sidePanel.setBorder(new EmptyBorder(5,5,5,5));
        JPanel buttonPanel2 = new JPanel(new GridBagLayout());
        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.gridx = 0;
        gbc2.gridy = 0;
        buttonPanel2.add(new JButton("Filter"), gbc2);

        gbc2.gridx = 1;
        gbc2.gridy = 0;
        buttonPanel2.add(new JButton("Sort"), gbc2);


        sidePanel.add(BorderLayout.CENTER,matchList);
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        JButton editMatchButton = new JButton("Edit");

        gbc.gridx = 1;
        gbc.gridy = 0;
        // Shrunk to 20x20 for the same reason as the Export icon, so the two buttons line up in
        // the side panel.
        Image scaledInstance2 = ImageUtil.loadImage("/trash2.png").getScaledInstance(20, 20, Image.SCALE_DEFAULT);
        ImageIcon trashIcon = new ImageIcon(scaledInstance2);

        deleteButton.setIcon(trashIcon);
        deleteButton.setToolTipText("Delete the current recorded map");
        // Reloads the saved matches from storage after the storage call, then reselects the same
        // index (the newest left when the newest was deleted) and scrolls it into view; when none
        // is left, it clears the map and the stats line.
        deleteButton.addActionListener((e) -> {
            // Read before the list is cleared so the recording's date and map are still at hand
            // after the reload; an empty matches list or an invalid selectedIndex throws here.
            Recording recording = matches.get(matchList.selectedIndex);

            try {
                int removeIndex = matchList.selectedIndex;

                // loadMatches only appends entries, so the old ones must be removed first or every
                // recording would be listed twice.
                matchList.clearEntries();
                SaveStorage.findSavesByDate( recording.getRecordedAt());

                loadMatches();
                // With nothing left, the removed recording's map is kept as a blank backdrop, its
                // kills are emptied, and the stats line is reset to N/A and zeros.
                if (matches.isEmpty()) {
                    loadMap(recording.getMap());
                    mapPanel.setKills(new ArrayList<>());
                    statsPanel.setDate("N/A");
                    statsPanel.setKillsAndPlacement(0, 0);
                } else {
                    // Keeps the same position where possible: deleting index 4 of 5 leaves 4
                    // recordings, and min(4, 3) selects index 3, the newest; deleting index 1 of 5
                    // selects index 1 of the reloaded list.
                    matchList.selectIndex(Math.min(removeIndex, matches.size() - 1));
                }
                // Component 0 is the top entry, or the filler panel when the list is empty, and
                // its height is used as the height of every row.
                int firstPanelHeight = matchList.listPanel.getComponent(0).getHeight();
                //centers selected item in view
                int offset = firstPanelHeight*(((matches.size()-(removeIndex))))-(firstPanelHeight*(14));
                if(offset > 0){
                    matchList.scrollPane.getVerticalScrollBar().setValue(offset);
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
            matchList.repaint();
            matchList.revalidate();
        });

        buttonPanel.add(deleteButton, gbc);
        gbc.gridx = 2;
        gbc.gridy = 0;
        buttonPanel.add(exportButton, gbc);




        JPanel checkBoxes = new JPanel(new GridBagLayout());
        GridBagConstraints gbcCheckBox = new GridBagConstraints();
        //FlightTrails visible
        flightTrailsBox.addActionListener((e) -> {
                mapPanel.repaint();
                mapPanel.revalidate();
        });
        gbcCheckBox.gridx = 0;
        gbcCheckBox.gridy = 0;
        checkBoxes.add(flightTrailsBox,gbcCheckBox);
        // On by default; setSelected fires no action event, and that is not needed because the
        // first paint reads the state directly.
        flightTrailsBox.setSelected(true);
        //Zones visible
        zonesBox.addActionListener((e) -> {
            mapPanel.repaint();
            mapPanel.revalidate();
        });
        gbcCheckBox.gridx = 0;
        gbcCheckBox.gridy = 1;
        checkBoxes.add(zonesBox,gbcCheckBox);
        zonesBox.setSelected(true);
        JPanel sideBot = new JPanel(new BorderLayout());
        sideBot.add(BorderLayout.NORTH, buttonPanel);
        sideBot.add(BorderLayout.SOUTH, checkBoxes);
        sidePanel.add(BorderLayout.SOUTH, sideBot);

        JPanel outerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbcMap = new GridBagConstraints();
        // A dismissible notice row above the stats; it starts hidden and is shown only when the
        // version check below reports an older build.
        JPanel notificationPanel = new JPanel();
        notificationPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        String url = "http://apex-trails.example";
        notificationPanel.add(new LinkLabel("A newer version is available, visit " + url + " to download", url,
                "Launch site: " + url));
        notificationPanel.add(new JLabel("  "));
        // The close label hides this whole panel, and the GridBagLayout then gives its row no
        // space.
        notificationPanel.add(new CloseLabel(notificationPanel));
        gbcMap.gridx = 0;
        gbcMap.gridy = 0;
        outerPanel.add(notificationPanel,gbcMap);
        gbcMap.gridx = 0;
        gbcMap.gridy = 1;
        outerPanel.add(statsPanel, gbcMap);

        JScrollPane scrollPane ;
        scrollPane = new JScrollPane(mapPanel);
        gbcMap.gridx = 0;
        gbcMap.gridy = 2;
        outerPanel.add(scrollPane, gbcMap);
        JPanel slider = new JPanel(new GridBagLayout());
        gbcMap.gridx = 0;
        gbcMap.gridy = 0;
        slider.add(timeSlider, gbcMap);
        gbcMap.gridx = 1;
        gbcMap.gridy = 0;
        slider.add(timeLabel,gbcMap);
        gbcMap.gridx = 0;
        gbcMap.gridy = 3;
        outerPanel.add(slider,gbcMap);


        gbcMap.gridx = 0;
        gbcMap.gridy = 4;




        // The check runs during start-up on the thread that called main, before the frame is
        // shown, and only its boolean result decides whether the notice row appears.
        notificationPanel.setVisible(false);
        if (VersionChecker.isUpToDate()){

        }
        else{
            notificationPanel.setVisible(true);
        }


        frame.getContentPane().add(BorderLayout.NORTH, menuBar);
        frame.getContentPane().add(BorderLayout.WEST, sidePanel);
        frame.getContentPane().add(BorderLayout.CENTER, outerPanel);
        frame.getContentPane().add(BorderLayout.SOUTH, bottomPanel);
        // 0 means acceptance was never recorded: the dialog is shown, and the frame appears only
        // when Ok is pressed. Any other value shows the frame at once.
        int eulaAccepted = SaveStorage.readEulaAccepted();
        if(eulaAccepted == 0){
            EulaDialog eula = new EulaDialog(frame);
        }
        else{
            frame.setVisible(true);
        }




    }
    /**
     * An X label that highlights white on hover and hides the component it was given when clicked;
     * the component stays in its parent and is only made invisible.
     */
    public final static class CloseLabel extends JLabel {
        public CloseLabel(Component panel){
            super("X");

            setForeground(Color.GRAY);
            setToolTipText("Close");

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setForeground(Color.WHITE);
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    setForeground(Color.GRAY);
                }
                @Override
                public void mouseClicked(MouseEvent e) {


                    panel.setVisible(false);
                }
            });
        }
    }
    /**
     * Shows plain text, switches to the same text as an HTML anchor while the mouse is over it so
     * it looks like a link, and passes url to openUrl on click.
     */
    public final static class LinkLabel extends JLabel {

        private String label;
        /**
         * %s receives the plain label, so the anchor text is always the same words the label shows
         * when the mouse is not over it.
         */
        private String htmlTemplate = "<html><a href=''>%s</a></html>";

        private LinkLabel(String label){
            this(label, null, null);
        }

        private LinkLabel(String label, String url){
            this(label, url, null);
        }

        private static void resetLink(){
        }

        /**
         * label and url are final because the mouse listener captures them; the listener restores
         * label on exit rather than reading getText back.
         */
        public LinkLabel( final String label, final String url, String toolTip){
            super(label);

            setForeground(Color.WHITE);
            setToolTipText(toolTip);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Any click opens url through openUrl; if url is null, openUrl receives null.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    setText(String.format(htmlTemplate, label));
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    setText(label);
                }
                @Override
                public void mouseClicked(MouseEvent e) {
                    openUrl(url);
                }
            });
        }
    }
    /**
     * Same computation as the slider listener, but for an explicit prefix length pointCount and
     * match index.
     */
    private static void showMatchPrefix(int pointCount, int matchSelection) {

        Recording currentRecording = matches.get(matchSelection);
        List<TimestampedPoint> selectedPoints = new ArrayList<>();
        // pointCount must not exceed the recording's points; the end-time lookup below needs
        // at least one point.
        for (int i = 0; i < pointCount; i++) {
            selectedPoints.add(currentRecording.getPoints().get(i));
        }

        //Find timestamp of selected position
        long seconds = 0;
        long minutes = 0;
        long secondsPart = 0;
        String secondsPadding = "";

        // Same empty-prefix rule as the slider: a pointCount of 0 shows an empty path and an
        // elapsed time of 0:00.
        if(!selectedPoints.isEmpty()){
             seconds = selectedPoints.get(selectedPoints.size()-1).getTimestamp() / 1000;
            minutes = TimeUnit.SECONDS.toMinutes(seconds) -
                    (TimeUnit.SECONDS.toHours(seconds) * 60);
            secondsPart = TimeUnit.SECONDS.toSeconds(seconds) -
                    (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        }


        long seconds2 = 0;
        long minutes2 = 0;
        long secondsPart2 = 0;
        
        // The total always comes from the recording's last point, whatever pointCount is, so the
        // right side of the label does not change as the prefix grows.
        seconds2 = currentRecording.getPoints().get(currentRecording.getPoints().size()-1).getTimestamp() / 1000;
        minutes2 = TimeUnit.SECONDS.toMinutes(seconds2) -
                (TimeUnit.SECONDS.toHours(seconds2) * 60);
        secondsPart2 = TimeUnit.SECONDS.toSeconds(seconds2) -
                (TimeUnit.SECONDS.toMinutes(seconds2) * 60);
        if(secondsPart < 10){
            secondsPadding = "0";
        }
        String secondsPadding2 = "";
        if(secondsPart2 < 10){
            secondsPadding2 = "0";
        }

        // Padding is decided per side, as in the slider listener, so 65 s / 605 s reads 1:05 /
        // 10:05.
        timeLabel.setText(minutes + ":"+ secondsPadding + secondsPart + " / " + minutes2 + ":" + secondsPadding2 + secondsPart2);

        mapPanel.clearPoints();
        mapPanel.setPoints(selectedPoints);
        mapPanel.repaint();
        mapPanel.revalidate();
    }

    /**
     * One row with the game date or a LIVE badge, then kills and placement; the last placement is
     * also kept in a field so exportImage can print it in the exported header.
     */
    public static final class StatsPanel extends JPanel {
        private JLabel killsLabel;
        /**
         * exportImage prints this field, so before any set call the export header shows 20 while
         * the label still shows 0.
         */
        int placement = 20;
        private JLabel placementLabel;
        private JLabel dateLabel;
        private JPanel dateRow;
        private JPanel liveRow;
        private JLabel liveIcon;
        /**
         * Loaded in a field initializer, which is why the constructor declares IOException;
         * requireNonNull turns a missing resource into NullPointerException instead of a null
         * image.
         */
        private BufferedImage liveImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/Live.png"))));
        private JPanel gridPanel = new JPanel(new GridBagLayout());

        public StatsPanel() throws IOException {

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(3,10,3,10);


            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.ipadx = 5;
            // dateRow keeps JPanel's default FlowLayout, which ignores the GridBagConstraints
            // passed with add, so the date label and the live row sit side by side in the order
            // they are added.
            dateRow = new JPanel();
            dateLabel = new JLabel("Game Date: N/A");


            dateRow.add(dateLabel, gbc);
            liveRow = new JPanel();
            liveIcon = new JLabel(new ImageIcon(liveImage));
            liveRow.add(liveIcon);
            liveRow.add(new JLabel(" LIVE"));

            // Hidden until showSource is called with LIVE; the date label and the live row are
            // toggled as a pair so only one of them is visible.
            liveRow.setVisible(false);

            dateRow.add(liveRow, gbc);


            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.ipadx = 5;
            gridPanel.add(dateRow,gbc);

            killsLabel = new JLabel("Kills: 0");
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.ipadx = 5;
            gridPanel.add(killsLabel,gbc);

            placementLabel = new JLabel("Placement: 0");
            gbc.gridx = 2;
            gbc.gridy = 0;
            gbc.ipadx = 5;
            gridPanel.add(placementLabel,gbc);

            add(gridPanel);
        }
        /**
         * The Game Date prefix is always added here, so callers pass only the formatted date or a
         * placeholder such as N/A.
         */
        public void setDate(String date){
            dateLabel.setText("Game Date: " + date);

            dateLabel.validate();
            dateLabel.repaint();
        }
        public void setKills(int kills){
            killsLabel.setText("Kills: " + kills);
            killsLabel.validate();
            killsLabel.repaint();
        }
        public void setPlacement(int place){
            placementLabel.setText("Placement: " + place);
            this.placement = place;
            placementLabel.validate();
            placementLabel.repaint();
        }
        /**
         * Same effect as calling setKills and setPlacement one after the other; the placement
         * field is updated too so the next export prints it.
         */
        public void setKillsAndPlacement(int kills, int place){
            killsLabel.setText("Kills: " + kills);
            placementLabel.setText("Placement: " + place);
            this.placement =place;
            killsLabel.validate();
            killsLabel.repaint();
            placementLabel.validate();
            placementLabel.repaint();
        }
    }


    /**
     * Scrollable column of match buttons with the most recently added one on top and a trailing
     * filler panel that takes up spare height, so the entries stay packed at the top.
     */
    public static final class MatchListPanel extends JPanel{
        /**
         * Holds the entries in reverse order of addition, followed by exactly one filler JPanel;
         * the position arithmetic in selectIndex and the entry listener depends on that layout.
         */
        JPanel listPanel;

        /**
         * An index into matches, not a component position in listPanel; addMatch, selectIndex and
         * entry clicks all overwrite it.
         */
        int selectedIndex;
        /**
         * Thumbnails are read once per MatchListPanel and shared by every entry for the same map.
         */
        private Image stormpointThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/thumb/sp2.png"))));
        private Image worldsEdgeThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/thumb/we2.png"))));
        private Image brokenMoonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/thumb/bm2.png"))));
        private Image kingsCanyonThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/thumb/kc2.png"))));
        private Image olympusThumb = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/thumb/o2.png"))));
        /**
         * Kept in addition order, the opposite of the on-screen order in listPanel; removeEntry
         * indexes this list.
         */
        List<ImageButton> entries = new ArrayList<>();


        JScrollPane scrollPane;

        private String sortKey;
        private String filterKey;

        public MatchListPanel() throws IOException {
            setLayout(new BorderLayout());

            listPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            // The filler has weighty 1 while entries have none, so it takes all leftover height;
            // it must stay the last component.
            listPanel.add(new JPanel(), gbc);
            scrollPane = new JScrollPane(listPanel);


            add(scrollPane);
        }
        private int getSelectedIndex() throws IOException {
            return selectedIndex;
        }

        /**
         * Sets the selection, draws the match through selectMatch, then clears every row's
         * background except the filler and highlights the chosen row in grey.
         */
        public void selectIndex(int selection) throws IOException {
            selectedIndex = selection;

            selectMatch(selection);
            int entries = listPanel.getComponents().length;
            for (int i = 0; i < entries - 1; i++) {
                Component panel = listPanel.getComponent(i);
                panel.setBackground(Color.BLACK);
            }
            // entries are added at the front, the trailing filler panel is skipped
            int position = entries - 1 - 1 - selectedIndex;
            Component panel = listPanel.getComponent(position);
            panel.setBackground(new Color(75, 75, 75));
        }

        /**
         * Removes the highlight from every entry, as selectIndex does before it highlights one.
         */
        public void clearSelection() {
            int entries = listPanel.getComponents().length;
            for (int i = 0; i < entries - 1; i++) {
                listPanel.getComponent(i).setBackground(Color.BLACK);
            }
        }

        /**
         * Rebuilds the entries from the saves file, as the Delete button does.
         */
        public void reload() throws IOException, ParseException, URISyntaxException {
            clearEntries();
            loadMatches();
        }

        /**
         * Disables every component, the filler panel included; enableEntries turns them all back
         * on in the same way.
         */
        public void disableEntries() {
            int length = listPanel.getComponents().length;

            for (int i = 0; i < length; i++) {
                Component panel = listPanel.getComponent(i);
                panel.setEnabled(false);
            }
        }
        public void enableEntries() throws IOException {
            int length = listPanel.getComponents().length;

            for (int i = 0; i < length; i++) {
                Component panel = listPanel.getComponent(i);
                panel.setEnabled(true);
            }
        }

        /**
         * Leaves only a new filler panel, so later addMatch calls, which insert at position 0,
         * keep the filler last and the position arithmetic valid.
         */
        private void clearEntries(){
            entries.clear();
            listPanel.removeAll();

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            listPanel.add(new JPanel(), gbc);
            validate();
            repaint();
        }

        private void setMatches(List<Recording> content){
            entries.clear();
            listPanel.removeAll();
            for (Recording match: content) {

                addMatch(match);

            }
            validate();
            repaint();
        }

        /**
         * Indices outside 0..size-1 are ignored; index counts in addition order, the order of
         * entries, not in on-screen order.
         */
        private void removeEntry(int index) {
            if (index < 0 || index >= entries.size()) return;
            ImageButton button = entries.get(index);
            entries.remove(index);
            listPanel.remove(button);
            validate();
            repaint();
        }




        /**
         * Builds one list button for a recording, inserts it at the top, and makes the recording's
         * index the current selection without drawing or highlighting it.
         */
        public void addMatch(Recording match){
            ImageButton matchButton;
            // Both storm point variants, and any map not listed here, share the storm point
            // thumbnail.
            switch (match.getMap()){
                case STORMPOINT: matchButton = new ImageButton(stormpointThumb); break;
                case STORMPOINT_19: matchButton = new ImageButton(stormpointThumb); break;
                case WORLDSEDGE: matchButton = new ImageButton(worldsEdgeThumb); break;
                case OLYMPUS: matchButton = new ImageButton(olympusThumb); break;
                case BROKENMOON: matchButton = new ImageButton(brokenMoonThumb); break;
                case KINGSCANYON: matchButton = new ImageButton(kingsCanyonThumb); break;
                default: matchButton = new ImageButton(stormpointThumb); break;
            }
            matchButton.setLayout(new FlowLayout(FlowLayout.LEFT));



            JPanel subPanel = new JPanel(){
                @Override
                protected void paintComponent(Graphics g) {
                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    float alpha = 1.0f ;
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                }
            };
            subPanel.setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.PAGE_START;
            // The date and two info lines use a 10-point bold font, small enough for three lines
            // to fit beside the thumbnail in the 270-pixel-wide list.
            JLabel dateLabel = new JLabel(match.formatRecordedAt());
            gbc.gridx = 0;
            gbc.gridy = 0;
            dateLabel.setFont(new Font(dateLabel.getFont().getFontName(), Font.BOLD,10));
            subPanel.add(dateLabel, gbc);


            // Kills are the size of the kill list and placement is getPlacement, the same values
            // selectMatch puts in the stats panel.
            JLabel killsLabel = new JLabel( "KILLS: " + match.getKills().size() + "  | PLACEMENT: "+  match.getPlacement());
            gbc.gridx = 0;
            gbc.gridy = 1;
            killsLabel.setFont(new Font(killsLabel.getFont().getFontName(), Font.BOLD,10));
            subPanel.add(killsLabel, gbc);
            // TIME is always shown and STREAM is added only for a non-empty title; a null title
            // would throw NullPointerException on isEmpty.
            String streamName = "TIME: "+ match.formatDuration();
            if(!match.getTitle().isEmpty()){
                streamName += " | STREAM: " + match.getTitle();
            }
            JLabel streamLabel = new JLabel(streamName);
            gbc.gridx = 0;
            gbc.gridy = 2;
            streamLabel.setFont(new Font(killsLabel.getFont().getFontName(), Font.BOLD,10));
            // A first-place finish shows all three lines in gold.
            if(match.getPlacement() == 1){
                dateLabel.setForeground(new Color(218,165,32));
                killsLabel.setForeground(new Color(218,165,32));
                streamLabel.setForeground(new Color(218,165,32));
            }

            subPanel.add(streamLabel, gbc);
            matchButton.add(subPanel);
            // Does what selectIndex does, and also calls showSource with the recording date so the
            // live badge gives way to the date. selectedIndex is set first because selectMatch can
            // fire the slider listener, which reads it.
            matchButton.addActionListener((e) -> {
                try {
                    selectedIndex = match.getIndex();
                    selectMatch(match.getIndex());
                    showSource(match.formatRecordedAt());
                    int entries = listPanel.getComponents().length;
                    for (int i = 0; i < entries - 1; i++) {
                        Component panel = listPanel.getComponent(i);
                        panel.setBackground(Color.BLACK);
                    }
                    // The same arithmetic as selectIndex: the entry for index k sits at component
                    // count minus 2 minus k.
                    int position = entries - 1 - 1 - selectedIndex;
                    Component panel = listPanel.getComponent(position);
                    panel.setBackground(new Color(75, 75, 75));



                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }

            });


            GridBagConstraints gbc2 = new GridBagConstraints();
            // A one-pixel grey bottom border is the only separator between rows.
            matchButton.setBorder(new MatteBorder(0, 0, 1, 0, Color.GRAY));
            gbc2.gridwidth = GridBagConstraints.REMAINDER;
            gbc2.weightx = 1.0;
            gbc2.fill = GridBagConstraints.BOTH;
            gbc2.anchor = GridBagConstraints.NORTH;
            // Inserting at position 0 puts the newest entry on top and keeps the filler, added
            // first, at the end.
            listPanel.add(matchButton, gbc2, 0);
            // Each addition moves the selection to the recording just added, so after loadMatches
            // it names the last one loaded.
            selectedIndex = match.getIndex();
            matchButton.addKeyListener(new ScrollKeyListener());
            entries.add(matchButton);
            //disable button if recording is happening
            if(recording.get()){
                matchButton.setEnabled(false);

            }
            validate();
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            // Fixed size regardless of how many entries exist; the inner scroll pane handles
            // overflow.
            return new Dimension(270, 740);
        }
    }

    /**
     * A label whose paint draws the map at one third size with the recording overlay on top. All
     * overlay state is static, so every instance shares it, and the static setters used by MainGUI
     * change what any MapPanel draws.
     */
    public static final class MapPanel extends JLabel {
        /**
         * The path in recording order. A point at the origin marks a gap: segments touching it are
         * skipped, the point before it gets a skull, and the point after it gets a respawn icon.
         */
        private static List<TimestampedPoint> points;
        private static List<MapRingDetector.CircleHit> zones;
        /**
         * Point indices where red crosses are drawn; because the drawing loop starts at 1, an
         * index of 0 never gets a cross.
         */
        private static List<Integer> kills;
        /**
         * mapImage is the one-third copy shown on screen; rawMap is the full image that
         * exportImage scales to 1024x1024, and it is null until setMapImage runs.
         */
        private static BufferedImage mapImage;
        private static BufferedImage rawMap;

        /**
         * Point index of the landing icon; segments that end after it are drawn green. null means
         * no icon, and a negative value is clamped to 0 the first time it is drawn.
         */
        private static Integer focusIndex;



        private static LineSegment line;


        /**
         * Marker images are loaded per instance, but the positions they are drawn at come from the
         * shared static lists.
         */
        private BufferedImage skull = ImageUtil.loadImage("/skull.png");

        private BufferedImage skullHighlight = ImageUtil.loadImage("/skull2.png");
        private BufferedImage respawnIcon = ImageUtil.loadImage("/respawn.png");
        private BufferedImage respawnHighlight = ImageUtil.loadImage("/respawn2.png");
        private BufferedImage landIcon = ImageUtil.loadImage("/land.png");
        private BufferedImage landHighlight = ImageUtil.loadImage("/land2.png");

        private BufferedImage blankImage;

        /**
         * Copies the elements into the existing list, so changes to display afterwards do not
         * reach the panel.
         */
        public static void setKills(List<Integer> display){
            kills.clear();
            kills.addAll(display);
        }
        /**
         * The static lists are created here, so the static setters throw NullPointerException
         * until a MapPanel exists; MainGUI's static block creates one when the class loads.
         */
        public MapPanel() throws IOException {

            ImageUtil.loadImage("/crown.png");
            points = new ArrayList<>(10000);
            kills = new ArrayList<>();
            zones = new ArrayList<>();
            try {
                // The starting map is shown at one third size, but rawMap is not set here, so an
                // export before any setMapImage call has a black background.
                mapImage = ImageIO.read(Objects.requireNonNull(getClass().getResourceAsStream(("/maps/Stormpoint19.png"))));
                mapImage=ImageUtil.scale(mapImage, mapImage.getWidth()/3, mapImage.getHeight()/3);

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        public static void setFocusIndex(Integer focusIndex) {
            MapPanel.focusIndex = focusIndex;
        }



        public static void setLine(LineSegment displayLine) {
            line = displayLine;
        }

        public static void clearLine() {
            line = null;
        }
        public static void setZones(List<MapRingDetector.CircleHit> displayZones){
            zones.clear();
            zones.addAll(displayZones);
        }
        private static void addPoint(TimestampedPoint point){
            points.add(point);
        }
        public static void clearPoints(){
            points.clear();
        }
        public static void clearZones(){
            zones.clear();
        }
        public static void setPoints(List<TimestampedPoint> display){
            points.clear();
            points.addAll(display);
        }
        /**
         * rawMap keeps the full image for export and the shown copy is one third: a 2048x2048
         * image displays at 682x682 because of integer division.
         */
        public static void setMapImage(BufferedImage newMapImage){
            mapImage = newMapImage;
            rawMap = newMapImage;
            mapImage=ImageUtil.scale(mapImage, mapImage.getWidth()/3, mapImage.getHeight()/3);

        }

        /**
         * The 800x800 fallback applies only when no map image is set, for example after the
         * starting image failed to load; otherwise the scroll pane is sized to the scaled map.
         */
        public Dimension getPreferredSize() {

            if(mapImage == null){
                return new Dimension(800, 800);

            }
            return new Dimension(mapImage.getWidth(),mapImage.getHeight());
        }

        /**
         * Moves a one unit toward b, or onto b's centre when that is closer. When both share a
         * centre, dx and dy stay 0 and a does not move.
         */
        private static void pushApart(MapRingDetector.CircleHit a, MapRingDetector.CircleHit b) {
            // Calculate vector between a and b
            double dx = b.getPosition().x - a.getPosition().x;
            double dy = b.getPosition().y - a.getPosition().y;

            // Normalize vector; a last step shorter than one unit must not overshoot b
            double dist = Math.sqrt(dx * dx + dy * dy);
            // e.g. a at (0,0) and b at (3,4): dist is 5, the step becomes (0.6,0.8) and a moves to
            // (0.6,0.8); at dist 0.5 the raw vector is used and a lands on b's centre.
            if (dist > 1) {
                dx /= dist;
                dy /= dist;
            }

            // Move a one step towards b
            a.getPosition().x += dx;
            a.getPosition().y += dy;
        }
        /**
         * True when b lies wholly inside a: the distance between centres plus b's radius is at
         * most a's radius. a with radius 100 at (0,0) and b with radius 30 at (60,0) give 90 <=
         * 100, so b is inside.
         */
        private static boolean contains(MapRingDetector.CircleHit a, MapRingDetector.CircleHit b) {
            // Calculate distance between a and b
            double distance = Math.sqrt((a.getPosition().x - b.getPosition().x)*(a.getPosition().x - b.getPosition().x) + (a.getPosition().y - b.getPosition().y)*(a.getPosition().y - b.getPosition().y));

            // Check if b is completely contained within a
            if (distance + b.getRadius() <= a.getRadius()) {
                return true;
            }

            return false;
        }
        /**
         * Draw order is map, zones, flight line, path segments, landing icon, kill crosses,
         * skulls, respawn icons, current-position ring and watermark, each drawn over the ones
         * before; every source coordinate is divided by 3 to match the one-third map.
         */
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // Cast Graphics to Graphics2D
            Graphics2D g2d = (Graphics2D) g.create();
            if(mapImage != null){
                g2d.drawImage(mapImage, 0, 0, this);
            }

            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.WHITE);

            // Sorting largest-first and then adjusting changes the shared CircleHit positions in
            // place, so the moved centres persist for later paints and for export.
            zones.sort((a, b) -> Double.compare(b.getRadius(), a.getRadius()));

            // Move each zone until it lies inside the previous, larger one
            for (int i = 1; i < zones.size(); i++) {
                // pushApart moves its first argument, so it is the larger zone's centre that steps
                // one unit toward the smaller one: radius 100 at (0,0) and radius 30 at (80,0)
                // start at 110 > 100, and after 10 steps the larger centre sits at (10,0), where
                // 70 + 30 = 100.
                while (!contains(zones.get(i - 1), zones.get(i))) {
                    pushApart(zones.get(i - 1), zones.get(i));
                }
            }

            // Zones are skipped when the box is unchecked, but the adjustment above has already
            // run on them.
            if(zonesBox.isSelected()){
                //zones
                for (int i = 0; i < zones.size(); i++) {
                    // Centres and radius are divided by 3 with truncation, so a radius of 50 draws
                    // as 16 pixels.
                    int x = Double.valueOf((zones.get(i).getPosition().x)/3).intValue();
                    int y = Double.valueOf((zones.get(i).getPosition().y)/3).intValue();
                    int radius = zones.get(i).getRadius()/3;
                    g2d.drawOval(x - radius, y - radius, radius*2, radius*2);

                }
            }

            //flight trails
            if(flightTrailsBox.isSelected()){
                // The flight line, a single stored segment, is drawn only when trails are shown
                // and a line is set.
                if(line != null){
                    g2d.drawLine(Double.valueOf((line.getStart().x)/3).intValue(),
                            Double.valueOf((line.getStart().y)/3).intValue(),
                            Double.valueOf(line.getEnd().x/3).intValue(),
                            Double.valueOf(line.getEnd().y/3).intValue());

                }

            }
            List<Integer> deaths = new ArrayList<>();
            List<Integer> spawns = new ArrayList<>();

            //lines and death/spawn marker IDs are found in here.
            for (int i = 1; i < points.size(); i++) {

                // Draw lines between points, skipping any at the origin
                if (!points.get(i - 1).isAtOrigin() && !points.get(i).isAtOrigin()) {
                    // Segments that end after the landing index are green and always drawn;
                    // segments up to it are orange and drawn only with trails shown. With
                    // focusIndex 40, the segment from point 40 to 41 has i = 41 and is green.
                    if(focusIndex != null && i > focusIndex){
                        g2d.setColor(Color.GREEN);
                        g2d.drawLine((int) points.get(i - 1).getLocation().x/3, (int) points.get(i - 1).getLocation().y/3,
                                (int) points.get(i).getLocation().x/3, (int) points.get(i).getLocation().y/3);

                    }
                    else{
                        if(flightTrailsBox.isSelected()){
                            g2d.setColor(Color.ORANGE);
                            g2d.drawLine((int) points.get(i - 1).getLocation().x/3, (int) points.get(i - 1).getLocation().y/3,
                                    (int) points.get(i).getLocation().x/3, (int) points.get(i).getLocation().y/3);

                        }
                    }

                }
                // Records the index of the point at the origin; the skull itself is drawn at the
                // point before it, the last real position.
                if(points.get(i).isAtOrigin()){
                    deaths.add(i);
                }
                // Records the first real point after an origin point, where the respawn icon is
                // drawn.
                if(points.get(i-1).isAtOrigin()){

                    spawns.add(i);
                }
            }
            //draw landing zone
            if(focusIndex!= null){
                if(points.size()>0){
                    if(focusIndex <= points.size() -1){
                        // Assigning to the static field makes the clamp permanent, so later paints
                        // and exports also use 0.
                        if(focusIndex < 0){
                            focusIndex = 0;
                        }
                        // Both dimensions use the icon's width, giving a square icon a quarter of
                        // the original width; the highlight copy is 2 pixels larger.
                        BufferedImage landImageScaled = ImageUtil.scale(landIcon, Double.valueOf(landIcon.getWidth()/4).intValue(), Double.valueOf(landIcon.getWidth()/4).intValue());
                        BufferedImage landHighlightImageScaled = ImageUtil.scale(landHighlight, Double.valueOf(landHighlight.getWidth()/4).intValue()+2, Double.valueOf(landHighlight.getWidth()/4).intValue()+2);

                        // The highlight is drawn 1 pixel up and left of the icon's top-left corner
                        // and is 2 pixels larger, so it shows as a 1-pixel border once the icon is
                        // drawn over it.
                        g2d.drawImage(landHighlightImageScaled, null, (((int) points.get(focusIndex).getLocation().x/3)) - landImageScaled.getWidth()/2 - 1, (((int) points.get(focusIndex).getLocation().y/3)) - landImageScaled.getHeight()/2 - 1);

                        g2d.drawImage(landImageScaled, null,  (((int) points.get(focusIndex).getLocation().x/3)) - landImageScaled.getWidth()/2, (((int) points.get(focusIndex).getLocation().y/3)) - landImageScaled.getHeight()/2);

                    }
                }

            }
            // Each kill index in 1..size-1 gets a black 3-pixel X under a red 2-pixel X, 8 pixels
            // across and centred on that point; kill indices past the current number of points are
            // skipped.
            for (int i = 1; i < points.size(); i++) {
                for (Integer k : kills) {
                    if(i == k){
                        g2d.setStroke(new BasicStroke(3));
                        g2d.setColor(Color.BLACK);
                        g2d.drawLine(((int) points.get(i).getLocation().x / 3) - 4, ((int) points.get(i).getLocation().y  / 3)- 4, ((int) points.get(i).getLocation().x/3) + 4, ((int) points.get(i).getLocation().y/3) + 4);
                        g2d.drawLine(((int) points.get(i).getLocation().x/3) + 4, ((int) points.get(i).getLocation().y/3) - 4, ((int) points.get(i).getLocation().x/3) - 4, ((int) points.get(i).getLocation().y/3) + 4);

                        g2d.setStroke(new BasicStroke(2));
                        g2d.setColor(Color.RED);
                        g2d.drawLine(((int) points.get(i).getLocation().x / 3) - 4, ((int) points.get(i).getLocation().y  / 3)- 4, ((int) points.get(i).getLocation().x/3) + 4, ((int) points.get(i).getLocation().y/3) + 4);
                        g2d.drawLine(((int) points.get(i).getLocation().x/3) + 4, ((int) points.get(i).getLocation().y/3) - 4, ((int) points.get(i).getLocation().x/3) - 4, ((int) points.get(i).getLocation().y/3) + 4);
                    }
                }
            }
            // Skulls are drawn at two thirds of the image size and centred on the point before
            // each origin point, with the highlight behind them as a border.
            for (Integer d : deaths) {
                //draw highlight
                BufferedImage skullImageScaled = ImageUtil.scale(skull, Double.valueOf(skull.getWidth()/1.5).intValue(), Double.valueOf(skull.getHeight() /1.5).intValue());
                BufferedImage highlightImageScaled = ImageUtil.scale(skullHighlight, Double.valueOf(skullHighlight.getWidth()/1.5).intValue()+2, Double.valueOf(skullHighlight.getHeight() /1.5).intValue()+2);

                g2d.drawImage(highlightImageScaled, null, (((int) points.get(d - 1).getLocation().x/3)) - skullImageScaled.getWidth()/2 - 1, (((int) points.get(d - 1).getLocation().y/3)) - skullImageScaled.getHeight()/2 - 1);

                g2d.drawImage(skullImageScaled, null,  (((int) points.get(d - 1).getLocation().x/3)) - skullImageScaled.getWidth()/2, (((int) points.get(d - 1).getLocation().y/3)) - skullImageScaled.getHeight()/2);

            }

            //draw spawn/respawn points
            for (Integer s : spawns) {

                // The highlight size is taken from respawnIcon's dimensions, not from
                // respawnHighlight's own, so it always comes out 2 pixels larger than the drawn
                // icon.
                BufferedImage respawnImageScaled = ImageUtil.scale(respawnIcon,Double.valueOf(respawnIcon.getWidth()/1.5).intValue(), Double.valueOf(respawnIcon.getHeight() /1.5).intValue());

                BufferedImage respawnHighlightImageScaled = ImageUtil.scale(respawnHighlight, Double.valueOf(respawnIcon.getWidth()/1.5).intValue()+2, Double.valueOf(respawnIcon.getHeight() /1.5).intValue()+2);

                // Horizontally centred, but lifted by only a third of its height, so the point
                // falls one third of the way down the icon.
                g2d.drawImage(respawnHighlightImageScaled, null, (((int) points.get(s).getLocation().x/3)) - respawnImageScaled.getWidth()/2 - 1, (((int) points.get(s).getLocation().y/3)) - respawnImageScaled.getHeight()/3 - 1);

                g2d.drawImage(respawnImageScaled, null,  (((int) points.get(s).getLocation().x/3)) - respawnImageScaled.getWidth()/2, (((int) points.get(s).getLocation().y/3)) - respawnImageScaled.getHeight()/3);


            }
            // The current position gets a black ring and a cyan ring inside it, drawn only when
            // the last point is a real position rather than the origin.
            if(!points.isEmpty()){
                if(!(points.get(points.size() - 1)).isAtOrigin()){
                    //outer
                    g2d.setColor(Color.BLACK);
                    g2d.drawOval(((int) points.get(points.size() - 1).getLocation().x/3)-3, ((int) points.get(points.size() - 1).getLocation().y/3)-3, 6, 6);
                    //inner
                    g2d.setColor(Color.CYAN);
                    g2d.drawOval((((int) points.get(points.size() - 1).getLocation().x/3))-2, ((int) points.get(points.size() - 1).getLocation().y/3)-2, 4, 4);
                }

            }



            g2d.setStroke(new BasicStroke(1));

            g2d.setColor(Color.LIGHT_GRAY);

            Font font = new Font(g2d.getFont().getFontName(),
                    Font.BOLD, 10);

            g2d.setFont(font);

            // Drawn 60 pixels in from the right edge and 10 up from the bottom of the component,
            // so it follows the component's size, not the map's.
            g2d.drawString("apex-trails.example", this.getWidth() - (60) , this.getHeight() - (10));

            g2d.dispose();
        }


        /**
         * Redraws the overlay on a fixed 1024x1024 canvas at half scale, which places source
         * coordinates on a 2048-pixel grid, the same range extendLine clamps to. It then writes a
         * PNG named from the current time into Export under the working directory and reports the
         * absolute path.
         */
        public final void exportImage() throws IOException {

            // TYPE_INT_RGB has no alpha, so any area not covered by the map stays black.
            BufferedImage img = new BufferedImage(1024,1024, BufferedImage.TYPE_INT_RGB);


            // Create drawing canvas
            Graphics2D g2d = img.createGraphics();

            // The full-size map is stretched to 1024x1024 whatever its aspect ratio; with no
            // rawMap the background stays black.
            if(rawMap != null){
                g2d.drawImage(ImageUtil.scale(rawMap, 1024, 1024), 0, 0, this);
            }

            g2d.setStroke(new BasicStroke(1));
            g2d.setColor(Color.WHITE);


            // Runs the same in-place zone adjustment as paint; positions already adjusted there
            // pass contains at once, so the loop only moves zones that no paint has adjusted yet.
            zones.sort((a, b) -> Double.compare(b.getRadius(), a.getRadius()));

            // Move each zone until it lies inside the previous, larger one
            for (int i = 1; i < zones.size(); i++) {
                while (!contains(zones.get(i - 1), zones.get(i))) {
                    pushApart(zones.get(i - 1), zones.get(i));
                }
            }
            if(zonesBox.isSelected()){
                //zones
                for (int i = 0; i < zones.size(); i++) {
                    // Half scale instead of paint's third, so a radius of 50 draws as 25 pixels
                    // here.
                    int x = Double.valueOf((zones.get(i).getPosition().x)/2).intValue();
                    int y = Double.valueOf((zones.get(i).getPosition().y)/2).intValue();
                    int radius = zones.get(i).getRadius()/2;
                    g2d.drawOval(x - radius, y - radius, radius*2, radius*2);

                }
            }


            //flight trails
            if(flightTrailsBox.isSelected()){

                g2d.setColor(Color.WHITE);
                if(line != null){
                    g2d.drawLine(Double.valueOf((line.getStart().x)/2).intValue(),
                            Double.valueOf((line.getStart().y)/2).intValue(),
                            Double.valueOf(line.getEnd().x/2).intValue(),
                            Double.valueOf(line.getEnd().y/2).intValue());

                }

            }

            List<Integer> deaths = new ArrayList<>();
            List<Integer> spawns = new ArrayList<>();

            //lines and death/spawn marker IDs are found in here.
            for (int i = 1; i < points.size(); i++) {

                // Draw lines between points, skipping any at the origin
                if (!(points.get(i - 1)).isAtOrigin() && !(points.get(i)).isAtOrigin()) {
                    // The same colour rule as paint: segments that end after the landing index are
                    // green and always drawn, earlier ones orange and only drawn with trails
                    // shown.
                    if(focusIndex != null && i > focusIndex){
                        g2d.setColor(Color.GREEN);

                        g2d.drawLine((int) points.get(i - 1).getLocation().x/2, (int) points.get(i - 1).getLocation().y/2,
                                (int) points.get(i).getLocation().x/2, (int) points.get(i).getLocation().y/2);

                    }
                    else{
                        if(flightTrailsBox.isSelected()){
                            g2d.setColor(Color.ORANGE);
                            g2d.drawLine((int) points.get(i - 1).getLocation().x/2, (int) points.get(i - 1).getLocation().y/2,
                                    (int) points.get(i).getLocation().x/2, (int) points.get(i).getLocation().y/2);

                        }
                    }

                }
                if((points.get(i)).isAtOrigin()){
                    deaths.add(i);
                }
                if((points.get(i-1)).isAtOrigin()){

                    spawns.add(i);
                }
            }

            //draw landing zone
            if(focusIndex != null){
                if(points.size()>0){
                    if(focusIndex <= points.size() -1){
                        if(focusIndex < 0){
                            focusIndex = 0;
                        }
                        BufferedImage landImageScaled = ImageUtil.scale(landIcon, Double.valueOf(landIcon.getWidth()/4).intValue(), Double.valueOf(landIcon.getWidth()/4).intValue());
                        BufferedImage highlightImageScaled = ImageUtil.scale(landHighlight, Double.valueOf(landHighlight.getWidth()/4).intValue()+2, Double.valueOf(landHighlight.getWidth()/4).intValue()+2);

                        g2d.drawImage(highlightImageScaled, null, (((int) points.get(focusIndex).getLocation().x/2)) - landImageScaled.getWidth()/2 - 1, (((int) points.get(focusIndex).getLocation().y/2)) - landImageScaled.getHeight()/2 - 1);

                        g2d.drawImage(landImageScaled, null,  (((int) points.get(focusIndex).getLocation().x/2)) - landImageScaled.getWidth()/2, (((int) points.get(focusIndex).getLocation().y/2)) - landImageScaled.getHeight()/2);

                    }
                }

            }
            for (int i = 1; i < points.size(); i++) {
                for (Integer k : kills) {
                    if(i == k){
                        g2d.setStroke(new BasicStroke(3));
                        g2d.setColor(Color.BLACK);
                        g2d.drawLine(((int) points.get(i).getLocation().x / 2) - 4, ((int) points.get(i).getLocation().y  / 2)- 4, ((int) points.get(i).getLocation().x/2) + 4, ((int) points.get(i).getLocation().y/2) + 4);
                        g2d.drawLine(((int) points.get(i).getLocation().x/2) + 4, ((int) points.get(i).getLocation().y/2) - 4, ((int) points.get(i).getLocation().x/2) - 4, ((int) points.get(i).getLocation().y/2) + 4);

                        g2d.setStroke(new BasicStroke(2));
                        g2d.setColor(Color.RED);
                        g2d.drawLine(((int) points.get(i).getLocation().x / 2) - 4, ((int) points.get(i).getLocation().y  / 2)- 4, ((int) points.get(i).getLocation().x/2) + 4, ((int) points.get(i).getLocation().y/2) + 4);
                        g2d.drawLine(((int) points.get(i).getLocation().x/2) + 4, ((int) points.get(i).getLocation().y/2) - 4, ((int) points.get(i).getLocation().x/2) - 4, ((int) points.get(i).getLocation().y/2) + 4);
                    }
                }
            }
            for (Integer d : deaths) {
                //draw highlight

                BufferedImage skullImageScaled = ImageUtil.scale(skull, Double.valueOf(skull.getWidth()/1.5).intValue(), Double.valueOf(skull.getHeight() /1.5).intValue());
                BufferedImage highlightImageScaled = ImageUtil.scale(skullHighlight, Double.valueOf(skullHighlight.getWidth()/1.5).intValue()+2, Double.valueOf(skullHighlight.getHeight() /1.5).intValue()+2);

                g2d.drawImage(highlightImageScaled, null, (((int) points.get(d - 1).getLocation().x/2)) - skullImageScaled.getWidth()/2 - 1, (((int) points.get(d - 1).getLocation().y/2)) - skullImageScaled.getHeight()/2 - 1);

                g2d.drawImage(skullImageScaled, null,  (((int) points.get(d - 1).getLocation().x/2)) - skullImageScaled.getWidth()/2, (((int) points.get(d - 1).getLocation().y/2)) - skullImageScaled.getHeight()/2);

            }

            //draw spawn/respawn points
            for (Integer s : spawns) {

                BufferedImage respawnImageScaled = ImageUtil.scale(respawnIcon, Double.valueOf(respawnIcon.getWidth()/1.5).intValue(), Double.valueOf(respawnIcon.getHeight() /1.5).intValue());
                BufferedImage respawnHighlightImageScaled = ImageUtil.scale(respawnHighlight, Double.valueOf(respawnIcon.getWidth()/1.5).intValue()+2, Double.valueOf(respawnIcon.getHeight() /1.5).intValue()+2);

                // Centred on both axes, so the point lies in the middle of the icon.
                g2d.drawImage(respawnHighlightImageScaled, null, (((int) points.get(s).getLocation().x/2)) - respawnImageScaled.getWidth()/2 - 1, (((int) points.get(s).getLocation().y/2)) - respawnImageScaled.getHeight()/2 - 1);

                g2d.drawImage(respawnImageScaled, null,  (((int) points.get(s).getLocation().x/2)) - respawnImageScaled.getWidth()/2, (((int) points.get(s).getLocation().y/2)) - respawnImageScaled.getHeight()/2);


            }
            if(!points.isEmpty()){
                if(!(points.get(points.size() - 1)).isAtOrigin()){
                    //outer
                    g2d.setColor(Color.BLACK);
                    g2d.drawOval(((int) points.get(points.size() - 1).getLocation().x/2)-3, ((int) points.get(points.size() - 1).getLocation().y/2)-3, 6, 6);
                    //inner
                    g2d.setColor(Color.CYAN);
                    g2d.drawOval((((int) points.get(points.size() - 1).getLocation().x/2))-2, ((((int) points.get(points.size() - 1).getLocation().y/2)))-2, 4, 4);
                }

            }



            g2d.setColor(Color.LIGHT_GRAY);

            Font font = new Font(g2d.getFont().getFontName(),
                    Font.PLAIN, 16);

            g2d.setFont(font);

            g2d.drawString("apex-trails.example", img.getWidth() - (80) , img.getHeight() - (10));
            //Draw kills and placement
            Font font2 = new Font(g2d.getFont().getFontName(),
                    Font.PLAIN, 16);

            g2d.setFont(font2);
            // The header uses the size of the whole kill list and the placement stored in
            // statsPanel, not just the kills inside the current slider prefix.
            g2d.drawString("Kills: "+ kills.size()+ " | "+ "Placement: "+ statsPanel.placement, 10 , 20);

            g2d.dispose();
            //save export
            //get date

            SimpleDateFormat dateFormatForFileName = new SimpleDateFormat("yyyy-MMM-dd-HH-mm", Locale.ENGLISH);
            // The name has minute resolution, so two exports within the same minute get the same
            // file name and the later write replaces the earlier file.
            String fileName = dateFormatForFileName.format(new Date());

            // Define the directory where files will be exported
            File exportDirectory = new File("./Export");

            // Define the file to write the image to
            File exportFile = new File(exportDirectory, fileName + ".png");

            // Write the image to file, creating the Export directory if it is missing
            exportDirectory.mkdirs();
            // ImageIO.write returns false when no PNG writer is found, and that result is ignored
            // here, so the status message is shown either way.
            ImageIO.write(img, "png", exportFile);
            // The path shown is absolute, so it reflects the current working directory.
            showTemporaryStatus("Saved export to: " +exportFile.getAbsolutePath());
        }

    }

    /**
     * On Windows, hands the URL to the system URL handler through rundll32; elsewhere, probes a
     * fixed list of browser commands with which and launches the first one found. Any failure,
     * including finding no browser, only prints a message to standard output.
     */
    static void openUrl(String url) {
        String osName = System.getProperty("os.name");
        try {
            if (osName.startsWith("Windows")) {
                // exec(String) splits the command on whitespace, so a URL that contains spaces
                // reaches the handler as several arguments.
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            }
            else {
                // Checked in array order, and the loop stops at the first browser that which
                // reports.
                String[] browsers = {"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
                String browser = null;
                for (int count = 0; count < browsers.length && browser == null; count++) {
                    // Exit code 0 from which means the command exists; waitFor blocks the calling
                    // thread, often the event thread, until each probe ends.
                    if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]}).waitFor() == 0) {
                        browser = browsers[count];
                    }
                }

                if (browser == null) {
                    throw new Exception("Could not find web browser");
                }
                else{
                    Runtime.getRuntime().exec(new String[] {browser, url});
                }
            }
        } catch(Exception e){
            // The exception is swallowed and only a fixed message is printed, so callers cannot
            // tell whether the browser opened.
            System.out.println("An error occured while trying to open the web browser!\n");
        }
    }

    /**
     * Shows a modal licence dialog whose Ok button is enabled only while the agree box is ticked;
     * Ok shows the main frame and records acceptance, and Cancel ends the process. The class also
     * holds static OpenCV helpers for finding a straight line in an image.
     */
    public final static class EulaDialog{
        /**
         * Walks up the parents from the pressed button until it reaches the JOptionPane that
         * contains it; setting that pane's value closes the dialog and makes showOptionDialog
         * return.
         */
        protected final JOptionPane findOptionPane(final JComponent parentComponent) {
            JOptionPane pane;
            if (!(parentComponent instanceof JOptionPane)) {
                pane = findOptionPane((JComponent) parentComponent.getParent());
            }
            else {
                pane = (JOptionPane) parentComponent;
            }
            return pane;
        }
        public EulaDialog(JFrame frame){
            // Builds and shows the dialog later on the event thread, so the constructor returns at
            // once and main finishes with the frame still hidden.
            EventQueue.invokeLater(
                    new Runnable() {
                        @Override
                        public final void run() {
                            JButton button;
                            (button = new JButton("Ok")).addActionListener(new ActionListener() {
                                @Override
                                public final void actionPerformed(final ActionEvent event) {
                                    // Setting the pane's value to the Ok button closes the dialog,
                                    // as choosing the default Ok option would.
                                    EulaDialog.this.findOptionPane((JComponent) event.getSource()).setValue(button);
                                    // The frame is shown before acceptance is saved, so if
                                    // acceptEula throws, the window is already visible and the
                                    // exception is rethrown unchecked on the event thread.
                                    frame.setVisible(true);
                                    try {
                                        SaveStorage.acceptEula();
                                    } catch (IOException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                }
                            });
                            // Starts disabled; the checkbox listener below is the only thing that
                            // enables it.
                            button.setEnabled(false);
                            JButton button2;
                            (button2 = new JButton("Cancel")).addActionListener(new ActionListener() {
                                @Override
                                public final void actionPerformed(final ActionEvent event) {
                                    EulaDialog.this.findOptionPane((JComponent) event.getSource()).setValue(button2);
                                    // Cancel ends the whole process, because the frame was never
                                    // shown and nothing else is left to use.
                                    System.exit(0);
                                }
                            });

                            JPanel panel = new JPanel(new BorderLayout());
                            JCheckBox checkbox = new JCheckBox("I have read and agree to the EULA");
                            JTextPane textPane = new JTextPane();
                            textPane.setEditable(false);
                            textPane.setContentType("text/html");
                            textPane.setText("<html><h1>End-User License Agreement</h1><br><b>Last updated: 29/06/2023</b><br>This End-User License Agreement (referred to as the \"EULA\") is a legally binding agreement between you, the Licensee, an individual customer or entity, and the Ralsarex, the company, and the author of Ralsarex, the Software, which may include associated media, printed materials, and online or electronic documentation. This Agreement is a legally binding contract that includes terms that limit your legal rights and Licensors' liability to you, and shall govern all access to and use of this Software. You hereby agree, without limitation or alteration, to all the terms and conditions contained herein.<br><br>By installing, copying, or otherwise using the Licensed Product (Software), the Licensee agrees to be bound by the terms and conditions outlined in this EULA. However, if the Licensee does not agree to the terms and conditions outlined in this EULA, the said Licensee may not download, install, or use Software.<br><h2>Definitions</h2>\u00a0\"EULA\" shall refer to this End-User-License-Agreement, including any amendment to this Agreement.<br>" +
                                    "\"Licensee\" shall refer to the individual or entity that downloads and uses the Software.<br>" +
                                    "\"Licensor\" shall refer to the company or author, Ralsarex, located in Australia].<br>\u00a0\"Software/Licensed product\" shall mean Ralsarex, the Licensed Product provided pursuant to this EULA.<h2>Grant of License</h2>" +
                                    "Subject to the terms of this EULA, the Ralsarex hereby grants to the Licensee, a royalty-free, revocable, limited, non-exclusive license during the term of this EULA to possess and to use a copy of the Software. The Software is being distributed by Ralsarex. Licensee is not allowed to make a charge for distributing this Software, either for profit or merely to recover media and distribution costs.<br>" +
                                    "<h2>Intellectual Property</h2>You hereby unconditionally agree that all right, title and interest in the copyrights and other intellectual property rights in the Licensed Product reside with the Licensors. The trademarks, logos, designs, and service marks appearing on the Licensed Product are registered and unregistered marks of Licensor.\u00a0 Accordingly, nothing in this EULA or the Licensed Product grants you any right to use any form of intellectual property contained in the Licensed Product.<br>"+
                                    "<br>Therefore, all rights, titles, interests, and copyrights in and/or to the Software, including but not limited to all images, graphics, animations, audio, video, music, text, data, code, algorithm, and information, are owned by the Licensor. Accordingly, the Software is protected by all applicable copyright laws and international treaties, and the Licensee is expected to use the Software concerning all intellectual property contained therein, except as otherwise provided for in this EULA.<br>" +
                                    "<h2>Description of Rights and Limitations</h2>Installation and Use: Licensee may install and use the Software on a shared computer or concurrently on different computers, and make multiple back-up copies of the Software, solely for Licensee's use within Licensee's business or personal use.<br><br>Reproduction and Distribution:\u00a0 Licensee may not duplicate or re-distribute copies of the Software, without the Licensors express written permission.\u00a0<br><br>Licensee Limitation: The Licensee may not:<br><br>Use the Licensed Product for any purpose other than personal and non-commercial purposes;<br>" + "Use the Licensed Product for any illegal or unlawful purpose;<br>" + "Gather factual content or any other portion of the Licensed product by any automated means, including but not limited to database scraping or screen scraping; or<br>" + "Reverse engineer, decompile, or disassemble Software, except and only to the extent that such activity is expressly permitted by applicable law notwithstanding the limitation.<br>" +
                                    "<h2>Update and Maintenance</h2>Ralsarex shall provide updates and maintenance on a as-needed basis.<h1>Support</h1>Ralsarex has no obligation to Software support, or to continue providing or updating any of the Software.<br>" +
                                    "<h1>General Provisions</h1><b>Termination</b><br><br>In the event of termination, all licenses provided under this EULA shall immediately terminate, and you agree to discontinue accessing or attempting to access this Licensed product.<br><br>" +
                                    "Accordingly, this EULA may be:<br><br>Automatically terminated if the Licensee fails to comply with any of the terms and conditions under this EULA;<br>" + "Terminated by Ralsarex; or<br>" + "Terminated by the Licensee.<br><br>" +
                                    "Either Ralsarex or the Licensee may terminate this EULA immediately upon written notice to the other party, including but not limited to electronic mail.<br><br>" +
                                    "Non-Transferability<br><br>" +
                                    "The Licensee has the option to permanently transfer all rights under this Agreement, provided the recipient agrees to the terms of this EULA. Accordingly, this EULA is not assignable or transferable by the Licensee without the prior written consent of Ralsarex; and any attempt to do so shall be void.<br><br>" +
                                    "<b>Notice</b><br><br>" +
                                    "Any notice, report, approval or consent required under this EULA shall be in writing and deemed to have been duly given if delivered by recorded delivery to the respective addresses of the parties.<br><br>" +
                                    "<b>Integration</b><br><br>Both parties hereby agree that this EULA is the entire and exclusive statement and legal acknowledgement of the mutual understanding of the parties and supersedes and cancels any previous written and oral agreement and/or communication relating to the subject matter of this EULA.<br><br><b>Severability</b><br><br>No delay or failure to exercise, on the part of either party, any privilege, power or rights under this EULA shall operate as a waiver of any of the terms and provisions of this EULA. Accordingly, no single or partial exercise of any right under this Agreement shall preclude further exercise of any other right under this EULA. Suppose any of the outlined provisions of this EULA is deemed to be unenforceable or invalid in whole or in part by a court of competent jurisdiction. In that case, such provision shall be limited to the minimum extent necessary for this EULA to remain in full force and effect and enforceable. The remaining provisions of this Agreement shall not be rendered unenforceable or invalid. They shall continue to be enforceable and valid in isolation of the unenforceable and invalid provisions of this EULA.<br><br><b>Warranty and Disclaimer</b><br><br>Ralsarex, and author of this Software, expressly disclaim any warranty for the Ralsarex. The Licensed Product and all applicable documentation is provided as-is, without warranty of any kind, whether express or implied, including, without limitation, the implied warranties of merchantability, fitness for a particular purpose, or non-infringement. Accordingly, the Licensee accepts any risk arising out of the use or performance of the Software.<br><br><b>Limited Liability</b><br><br>The Licensee agrees that the Ralsarex shall not be liable to Licensee, or any other related person or entity claiming any loss of profits, income, savings, or any other consequential, incidental, special, punitive, direct or indirect damage, whether arising in contract, tort, warranty, or otherwise. Even if Ralsarex has been advised of the possibility of such damages. These limitations shall necessarily apply regardless of the primary purpose of any limited remedy. Under no circumstances shall Ralsarex aggregate liability to the Licensee, or any other person or entity claiming through the Licensee, exceed the actual monetary amount paid by the Licensee to Ralsarex for the Software.<br><br><b>Indemnification</b><br><br>You hereby agree to indemnify and hold Ralsarex harmless from and against all liabilities, damages, losses or expenses, including but not limited to reasonable attorney or other professional fees in any claim, demand, action or proceeding initiated by any third-party against Ralsarex, arising from any of your acts, including without limitation, violating this EULA or any other agreement or any applicable law.<br><br><b>Entire Agreement</b><br><br>This Agreement rightly constitutes the entire understanding between the Ralsarex and the Licensee and all parties involved. It supersedes all prior agreements of the parties, whether written or oral, express or implied, statement, condition, or a representation or warranty.<br><br><b>Governing Law and Jurisdiction</b><br><br>This EULA shall be deemed to be construed under the jurisdiction of the courts located in Australia, without regard to conflicts of laws as regards the provisions thereof. Any legal action relating to this EULA shall be brought exclusively in the courts of Australia, and all parties consent to the jurisdiction thereof. Furthermore, the prevailing party in any action to enforce this EULA shall be entitled to recover costs and expenses including, without limitation, legal fees. Accordingly, this EULA is made within the exclusive jurisdiction of the Australia, and its jurisdiction shall supersede any other jurisdiction of either party's election.</html>");
                            // The 800x500 preferred size bounds the dialog, and the long text
                            // scrolls inside it.
                            JScrollPane scrollPane;
                            (scrollPane = new JScrollPane(textPane)).setPreferredSize(new Dimension(800, 500));
                            panel.add(scrollPane, "North");
                            panel.add(checkbox, "South");
                            // Ok follows the checkbox in both directions, so unticking the box
                            // disables Ok again.
                            checkbox.addActionListener(new ActionListener() {
                                @Override
                                public final void actionPerformed(final ActionEvent event) {
                                    button.setEnabled(checkbox.isSelected());
                                }
                            });
                            // showOptionDialog below blocks this runnable but keeps processing
                            // events, so this queued call runs once the dialog is up and moves the
                            // view to the top of the text.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0));
                                }
                            });

                            // A plain message shows no icon; the two custom buttons replace the
                            // default options, with Ok as the initial choice.
                            JOptionPane.showOptionDialog(null, panel, "End User License Agreement", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, new Object[]{button, button2}, button);
                        }
                    }

            );
        }

        public EulaDialog() {
        }

        /**
         * Extends the line through the two points to x = 0 and x = 2047 on a 2048-pixel image,
         * with both y values clamped to 0..2047. For (100,100) and (200,300): m = 2, y_left = 100
         * - 200 = -100, clamped to 0; y_right = 100 + 2*1947 = 3994, clamped to 2047.
         */
        public static LineSegment extendLine(org.opencv.core.Point point1, org.opencv.core.Point point2) {
            // Extend the line to the left and right edges of a 2048x2048 image

            double m = (point2.y - point1.y) / (point2.x - point1.x);
            // The left y is the intercept at x = 0 and the right y is evaluated at x = 2047; equal
            // x values make m infinite, since the slope is not guarded.
            int y_left = (int) (point1.y - m * point1.x);
            int y_right = (int) (point1.y + m * (2047 - point1.x));

            // Make sure the points are clamped between 0 and 2047
            y_left = Math.max(0, Math.min(y_left, 2047));
            y_right = Math.max(0, Math.min(y_right, 2047));

            return new LineSegment(new org.opencv.core.Point(0, y_left), new org.opencv.core.Point(2047, y_right));
        }

        /**
         * Converts to gray, blurs, finds Canny edges, thickens them, and runs a probabilistic
         * Hough transform. It keeps segments that are not axis-aligned and whose endpoints lie
         * exactly on opposite image edges, and returns the only such segment, the best-covered of
         * several, or null when there are none.
         */
        public static LineSegment detectLine(org.opencv.core.Mat image) {
            Mat grayImage = new Mat();
            // The input is read as 3-channel BGR; the colour conversion needs that layout.
            Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);

            // Blur, detect edges and dilate them
            Mat blurredImage = new Mat();
            Imgproc.GaussianBlur(grayImage, blurredImage, new Size(5, 5), 0);
            Mat edgeImage = new Mat();
            // Canny uses a low threshold of 35 and a high threshold of 105, and the 2x2 dilation
            // that follows thickens the one-pixel edges so the Hough step and the coverage
            // sampling hit them more often.
            Imgproc.Canny(blurredImage, edgeImage, 35, 105);
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
            Imgproc.dilate(edgeImage, edgeImage, kernel);

            Mat lines = new Mat();
            // Resolution is 1 pixel and 1 degree, and a segment needs 50 votes and a length of at
            // least 50 pixels; gaps of up to 50 pixels are bridged into one segment.
            Imgproc.HoughLinesP(edgeImage, lines, 1, Math.PI / 180, 50, 50, 50 );

            // Create a new Mat to draw the lines on
            Mat lineImage = new Mat(image.size(), CvType.CV_8UC3);
            Imgproc.cvtColor(edgeImage, lineImage, Imgproc.COLOR_GRAY2BGR);

            // Store the detected points here
            List<LineSegment> detectedLines = new ArrayList<>();

            for (int i = 0; i < lines.rows(); i++) {
                // Each row holds one segment as x1, y1, x2, y2 in pixel coordinates.
                double[] val = lines.get(i, 0);
                Point pt1 = new Point(val[0], val[1]);
                Point pt2 = new Point(val[2], val[3]);

                // Add a check to ignore horizontal or vertical lines
                LineSegment extendedLine;
                // Purely vertical or horizontal segments are dropped before the edge test.
                if (isAxisAligned(pt1, pt2)) {
                    continue;
                }

                // Keep only lines that run from one image edge to the opposite one
                boolean nearEdge =
                        (pt1.x == 0 && pt2.x ==  image.cols() -1) ||
                                (pt2.x == 0 && pt1.x ==  image.cols() -1) ||
                                (pt1.y == 0 && pt2.y == image.rows() -1) ||
                                (pt2.y == 0 && pt1.y == image.rows() -1);

                // The endpoints must sit exactly on 0 and cols-1, or 0 and rows-1: on a
                // 2048-pixel-wide image, a segment from x = 0 to x = 2047 passes, while one ending
                // at x = 2046 is dropped.
                if (nearEdge) {
                    // Draw the lines on the new Mat
                    Imgproc.line(lineImage, pt1, pt2, new Scalar(0, 255, 0), 3);

                    System.out.println("Dropship line found: " + pt1.x + "," + pt1.y + "|" + pt2.x + "," + pt2.y);
                    extendedLine = new LineSegment(pt1, pt2);
                    detectedLines.add(extendedLine);

                } else {
                    continue;
                }

            }




            // Check if there is more than one line
            if (detectedLines.size() == 1) {
                // A single candidate is returned without the coverage check.
                return detectedLines.get(0);
            } else if (detectedLines.size() > 1) {

                // If more than one line is left, find the best line based on the coverage
                double maxCoverage = 0.0;
                // Starting at 0 with index 0 means ties keep the earlier segment, and if every
                // coverage is 0 the first segment is returned.
                int bestIndex = 0;
                for (int index = 0; index < detectedLines.size(); index++) {
                    double coverage = lineCoverage(edgeImage, detectedLines.get(index));
                    if (coverage > maxCoverage) {
                        maxCoverage = coverage;
                        bestIndex = index;
                    }
                }
                return detectedLines.get(bestIndex);
            } else {
                return null;
            }

        }

        /**
         * True when the two points share an x or a y, meaning the segment is exactly vertical or
         * exactly horizontal.
         */
        private static boolean isAxisAligned(Point pt1, Point pt2) {
            if (pt2.x == pt1.x) {
                return true;
            }
            if (pt2.y == pt1.y) {
                return true;
            }
            return false;
        }

        /**
         * Scores a segment by sampling 100 evenly spaced points along it and counting how many
         * land on a pixel of value 255, which is an edge pixel in the Canny output.
         */
        private static double lineCoverage(Mat image, LineSegment lineSegment) {
            Point start = lineSegment.getStart();
            Point end = lineSegment.getEnd();

            List<Point> points = samplePoints(start, end);

            int found = 0;

            for (Point p : points) {
                int x = (int) p.x;
                int y = (int) p.y;
                // Samples outside the image are skipped but still counted in the divisor, so they
                // lower the score.
                if (x >= 0 && x < image.cols() && y >= 0 && y < image.rows()) {
                    if (image.get(y, x)[0] == 255) {
                        found++;
                    }
                }
            }

            // The result is a percentage: 37 hits out of 100 samples give 37.0.
            return (double) found / points.size() * 100;
        }
        /**
         * Returns 100 points, with the first exactly at start and the last exactly at end.
         */
        private static List<org.opencv.core.Point> samplePoints(org.opencv.core.Point start, org.opencv.core.Point end) {
            List<org.opencv.core.Point> points = new ArrayList<>();
            // Dividing by 99 rather than 100 is what makes i = 99 land on end: for a segment from
            // x = 0 to x = 99, each step is exactly 1.
            double dx = (end.x - start.x) / 99;
            double dy = (end.y - start.y) / 99;

            for (int i = 0; i < 100; i++) {
                double x = start.x + i * dx;
                double y = start.y + i * dy;
                points.add(new org.opencv.core.Point(x, y));
            }

            return points;
        }

    }

}
