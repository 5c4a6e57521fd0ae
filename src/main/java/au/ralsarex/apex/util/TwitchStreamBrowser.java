/*
 * Opens a Chrome window through Selenium, points it at a page served by a local HTTP server that
 * embeds a Twitch channel or video, and crops frames of that player out of browser screenshots.
 * The driver is made in a field initializer before the constructor body runs. The constructor then
 * starts the server, turns the user's URL into query parameters through parseStreamTarget, and
 * loads the page. captureVideoFrame can then be called repeatedly while the session lives, and
 * shutdown closes both the driver and the server.
 */
package au.ralsarex.apex.util;

import au.ralsarex.apex.GUI.MainGUI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import hidden.CaptureContext;
import hidden.CaptureStatus;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

public final class TwitchStreamBrowser {
   /**
    * Created before the constructor body runs; null when Chrome could not be started, which the
    * constructor turns into an IllegalStateException.
    */
   private WebDriver driver = createDriver(false);
 
    private String streamUrl;
    
    private boolean ready;
 /**
  * Serves the embed page to the driver; started in the constructor and stopped in shutdown.
  */
 private HttpServer server;
    /**
     * Probes ports from 8000 upward by briefly binding a ServerSocket and releasing it, so a port
     * is free at probe time but may be taken again before HttpServer binds it. After 20 failures
     * (8000 to 8019) it returns 8000.
     */
    private static int findFreePort() {
        final int defaultPort = 8000;
        int port = defaultPort;
        final int maxAttempts = 20;

        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try (ServerSocket serverSocket = new ServerSocket(port)) {
                serverSocket.close();
                return port;
            } catch (IOException e) {
                System.err.println("Port " + defaultPort + " is already in use. Trying a different port.");
                port++;
            }
        }

        return defaultPort;
    }

    /**
     * Holds either a channel name or a video id with an optional start time; the other side stays
     * null, and the TwitchStreamBrowser constructor tests getChannel first to pick the kind.
     */
    public static final class StreamTarget {
        private final String channel;
        private final String videoId;
        private final String time;

        public StreamTarget(final String channel) {
            this.channel = channel;
            this.videoId = null;
            this.time = null;
        }

        public StreamTarget(final String videoId, final String time) {
            this.channel = null;
            this.videoId = videoId;
            this.time = time;
        }

        public String getVideoId() {
            return videoId;
        }

        public String getTime() {
            return time;
        }

        public String getChannel() {
            return channel;
        }

        /**
         * Gives one key for the target: the channel, else the video id joined directly to the
         * time, e.g. "123" and "1h2m" give "1231h2m", else the bare video id.
         */
        public String getLocator() {
            if (channel != null) {
                return channel;
            } else if (time != null) {
                return videoId + time;
            }

            return videoId;
        }
    }

    /**
     * Video URLs are tried first, because the channel pattern would also match them and take
     * "videos" as the channel. For "twitch.tv/videos/123?t=1h5s" the groups give id "123" and time
     * "1h5s" (the missing minutes group is skipped); without ?t the time is null rather than
     * empty. Input matching neither pattern is used whole as a channel name.
     */
    public static StreamTarget parseStreamTarget(final String url) {
        Pattern videoPattern = Pattern.compile("twitch\\.tv/videos/(\\d+)(?:\\?t=(\\d+h)?(\\d+m)?(\\d+s)?)?");
        Matcher matcher = videoPattern.matcher(url);

        if (matcher.find()) {
            String videoId = matcher.group(1);
            String time = "";
            if (matcher.group(2) != null) {
                time += matcher.group(2);
            }
            if (matcher.group(3) != null) {
                time += matcher.group(3);
            }
            if (matcher.group(4) != null) {
                time += matcher.group(4);
            }
            return new StreamTarget(videoId, time.isEmpty() ? null : time);
        }

        // The channel name ends at the next '/' or at a query string.
        Pattern channelPattern = Pattern.compile("twitch\\.tv/([^/?]+)");
        matcher = channelPattern.matcher(url);

        if (matcher.find()) {
            String channel = matcher.group(1);
            return new StreamTarget(channel);
        }
        
        return new StreamTarget(url);
    }

    public TwitchStreamBrowser(final String streamUrl) {
        // createDriver has already posted the status when Chrome cannot be started.
        if (driver == null) {
            throw new IllegalStateException(CaptureStatus.CHROME.getMessage());
        }
        // Maximizing and then setting 1228x862 leaves the window at that fixed size; the 10 s
        // implicit wait applies to every later findElement, including the one in
        // captureVideoFrame.
        driver.manage().window().maximize();
        driver.manage().window().setSize(new Dimension(1228, 862));
        driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
        try {
             final int port = findFreePort();
        	 server = HttpServer.create(new InetSocketAddress(port), 0);
             server.createContext("/", new EmbedPageHandler());
             // A null executor makes the server handle exchanges on the dispatcher thread that
             // start creates.
             server.setExecutor(null);
             server.start();

        StreamTarget target = parseStreamTarget(streamUrl);
            
             if (target.getChannel() != null){
           
                 driver.get("http://localhost:" + port + "/stream.html" + "?channel=" + target.getChannel());
             } else if (StringUtils.isNotBlank(target.getTime())) {
            	 driver.get("http://localhost:" + port + "/stream.html" + "?video=" + target.getVideoId() + "&t=" + target.getTime());
             } else {
            	 driver.get("http://localhost:" + port + "/stream.html" + "?video=" + target.getVideoId());
             }
            
             
        	// Runs only after the page load succeeded, since any earlier exception jumps straight
        	// to the catch.
        	WindowPinner.setWindowTopmost();
    	
        }catch (Exception e) {
        	// Failures while starting the server or loading the page are only printed; the object
        	// is still constructed.
        	System.out.println("shit didn't work");
        }
    }
    
    /**
     * Answers every request with status 200 and the bytes of the EmbedStream.html classpath
     * resource.
     */
    static final class EmbedPageHandler implements HttpHandler {
        @Override
        public void handle(final HttpExchange exchange) throws IOException {
            final byte[] response;

            // The whole resource is buffered first because sendResponseHeaders needs the exact
            // body length before the body is written.
            try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("EmbedStream.html");
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = in.read(data)) > 0) {
                    buffer.write(data, 0, nRead);
                }

                response = buffer.toByteArray();
            }

            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(response);
            }
        }
    }

    /**
     * Downloads or locates a matching chromedriver through WebDriverManager, then starts Chrome
     * maximized. On failure it returns null instead of throwing, leaving the caller to decide how
     * to fail.
     */
    private static WebDriver createDriver(final boolean isHeadless) {
        WebDriverManager.chromedriver()
                .setup();
        final ChromeOptions options = new ChromeOptions();
        options.addArguments("--start-maximized");
        try {
        	return new ChromeDriver(options);
        	
        } catch(Exception e) {
        	// Shows the error in the GUI when Chrome cannot be started
        	MainGUI.setStatus(CaptureStatus.CHROME.getMessage());
        	return null;
        }
       
    }

    /**
     * Ends the browser session and its driver process. stop(0) stops the server without waiting
     * for open exchanges to finish.
     */
    public void shutdown() {
        driver.quit();
        server.stop(0);
    }

    /**
     * Finds the Twitch iframe (the selector in cssVideo appears only in the log text), screenshots
     * the window, crops the iframe's box and trims the sides to 16:9. Returns null when the
     * element is still missing after the implicit wait, or when reading or cropping the screenshot
     * fails.
     */
    public BufferedImage captureVideoFrame() {
        String cssVideo = ".video-player video";
        String browserTag = "iframe[src*='twitch.tv']";

        WebElement videoElement = null;
        try {
            videoElement = driver.findElement(By.cssSelector(browserTag));
        } catch (TimeoutException | NoSuchElementException e) {
            e.printStackTrace();
            CaptureContext.logWarning("Failed to get video element \""+cssVideo+"\" from browser: ", e);
            videoElement = null;
        }

        if (videoElement != null) {
            Point videoLocation = videoElement.getLocation();

            File screenshot = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
            try {
                BufferedImage screenshotImage = ImageIO.read(screenshot);
                screenshot.delete();

                int x = 0;
                int w = 0;
                int h = 0;
                int y = 0;
                // A negative position means the element starts off-screen: the crop then starts at
                // 0 and the overshoot is taken off the size. Example: location (-20, 50) with a
                // 1280x720 element gives getSubimage(0, 50, 1260, 720).
                if (videoLocation.getX() < 0) {
                    w = Math.abs(videoLocation.getX());
                } else {
                    x = videoLocation.getX();
                }

                if (videoLocation.getY() < 0) {
                    h = Math.abs(videoLocation.getY());
                } else {
                    y = videoLocation.getY();
                }

                final BufferedImage cropped = screenshotImage.getSubimage(x, y, videoElement.getSize().getWidth() - w, videoElement.getSize().getHeight() - h);

                // Trim the sides so the frame keeps a 16:9 ratio
                final int correctWidth = Double.valueOf(cropped.getHeight() * 1.7778).intValue();
                // Example: a 1300x720 crop gives correctWidth 1280 and changex 10, so columns 10
                // to 1289 are kept; a crop no wider than correctWidth is returned unchanged.
                if (cropped.getWidth() > correctWidth) {
                    final int changex = (cropped.getWidth() - correctWidth) / 2;
                    return cropped.getSubimage(changex, 0, correctWidth, cropped.getHeight());
                }

                return cropped;
            }catch (Exception ex) {
            	CaptureContext.logWarning("Failed to read screenshot from web broswer", ex);
            	return null;
            }

        } else {
    	  CaptureContext.logInfo("Returned Null from Webdriver - screenShotVideo");
    	  return null;
        }
        
        }

}
