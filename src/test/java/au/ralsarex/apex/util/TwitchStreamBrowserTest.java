/*
 * Tests TwitchStreamBrowser without a real browser or network. It covers parsing of stream
 * targets, the handler that serves the embed page, failure when Chrome can't start, and frame
 * capture on a page that has no player. Mockito static and construction mocks stand in for
 * WebDriverManager and ChromeDriver. Reflection plants a mocked WebDriver in an instance whose
 * constructor never ran.
 */
package au.ralsarex.apex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import au.ralsarex.apex.GUI.MainGUI;
import au.ralsarex.apex.util.TwitchStreamBrowser.StreamTarget;

import com.sun.net.httpserver.HttpServer;

import hidden.CaptureStatus;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;

class TwitchStreamBrowserTest {

    @Test
    void parseStreamTargetReadsVideosWithTimesChannelsAndBareNames() {
        // For a VOD link the id is the path segment after /videos/ and the time is the t query
        // value. The locator joins them: "123456" + "1h5m".
        StreamTarget vod = TwitchStreamBrowser.parseStreamTarget("https://www.twitch.tv/videos/123456?t=1h5m");
        assertEquals("123456", vod.getVideoId());
        assertEquals("1h5m", vod.getTime());
        assertNull(vod.getChannel());
        assertEquals("1234561h5m", vod.getLocator());

        // A link with no scheme still parses, and with no time the locator is just the video id.
        StreamTarget noTime = TwitchStreamBrowser.parseStreamTarget("twitch.tv/videos/42");
        assertEquals("42", noTime.getVideoId());
        assertNull(noTime.getTime());
        assertEquals("42", noTime.getLocator());

        // Any other single path segment is read as a channel, and the locator is the channel name.
        StreamTarget channel = TwitchStreamBrowser.parseStreamTarget("twitch.tv/somechannel");
        assertEquals("somechannel", channel.getChannel());
        assertNull(channel.getVideoId());
        assertEquals("somechannel", channel.getLocator());

        // A bare name with no host is also taken as a channel.
        assertEquals("somechannel", TwitchStreamBrowser.parseStreamTarget("somechannel").getLocator());
    }

    @Test
    void everyPathGetsTheEmbedPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new TwitchStreamBrowser.EmbedPageHandler());
        server.start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "/stream.html?video=42&t=1h5m")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            String html = page.body();
            assertTrue(html.contains("<title>Ralsarex Embed Twitch Stream or VOD</title>"));
            assertTrue(html.contains("<iframe id=\"player\""));
            // One page carries both the channel and the video player addresses, so it serves
            // either kind of target.
            assertTrue(html.contains("https://player.twitch.tv/?channel="));
            assertTrue(html.contains("https://player.twitch.tv/?video=v"));
            assertTrue(html.contains("&parent=localhost"));
            // The handler ignores the path and query: /other gets a body identical to
            // /stream.html?video=42&t=1h5m.
            assertEquals(html, client.send(HttpRequest.newBuilder(URI.create(base + "/other")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void withoutChromeTheCaptureFailsWithTheChromeStatus() {
        // Deep stubs let chained WebDriverManager setup calls return mocks, so no driver is
        // fetched. Every new ChromeDriver throws as it would with Chrome absent. Both mocks end
        // when the try block closes.
        try (MockedStatic<WebDriverManager> manager = mockStatic(WebDriverManager.class, RETURNS_DEEP_STUBS);
                MockedConstruction<ChromeDriver> chrome = mockConstruction(ChromeDriver.class, (driver, context) -> {
                    throw new SessionNotCreatedException("no Chrome here");
                })) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> new TwitchStreamBrowser("somechannel"));
            // The constructor turns the session failure into an IllegalStateException carrying the
            // CHROME status message. It also shows that message on the main window's status label.
            assertEquals(CaptureStatus.CHROME.getMessage(), e.getMessage());
            assertEquals(CaptureStatus.CHROME.getMessage(), MainGUI.statusLabel.getText());
        }
    }

    @Test
    void aPageWithoutThePlayerGivesNoFrame() throws Exception {
        WebDriver driver = mock(WebDriver.class);
        // findElement throws for any locator, as on a loaded page without the player iframe.
        when(driver.findElement(any())).thenThrow(new NoSuchElementException("no player iframe"));
        // a browser whose page has loaded without the player
        TwitchStreamBrowser browser = mock(TwitchStreamBrowser.class, CALLS_REAL_METHODS);
        Field field = TwitchStreamBrowser.class.getDeclaredField("driver");
        field.setAccessible(true);
        field.set(browser, driver);
        // The missing element gives a null frame rather than an exception.
        assertNull(browser.captureVideoFrame());
    }
}
