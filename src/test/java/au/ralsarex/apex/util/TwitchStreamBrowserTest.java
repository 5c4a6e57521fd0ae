package au.ralsarex.apex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.ralsarex.apex.util.TwitchStreamBrowser.StreamTarget;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class TwitchStreamBrowserTest {

    @Test
    void parseStreamTargetReadsVideosWithTimesChannelsAndBareNames() {
        StreamTarget vod = TwitchStreamBrowser.parseStreamTarget("https://www.twitch.tv/videos/123456?t=1h5m");
        assertEquals("123456", vod.getVideoId());
        assertEquals("1h5m", vod.getTime());
        assertNull(vod.getChannel());
        assertEquals("1234561h5m", vod.getLocator());

        StreamTarget noTime = TwitchStreamBrowser.parseStreamTarget("twitch.tv/videos/42");
        assertEquals("42", noTime.getVideoId());
        assertNull(noTime.getTime());
        assertEquals("42", noTime.getLocator());

        StreamTarget channel = TwitchStreamBrowser.parseStreamTarget("twitch.tv/somechannel");
        assertEquals("somechannel", channel.getChannel());
        assertNull(channel.getVideoId());
        assertEquals("somechannel", channel.getLocator());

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
            assertTrue(html.contains("https://player.twitch.tv/?channel="));
            assertTrue(html.contains("https://player.twitch.tv/?video=v"));
            assertTrue(html.contains("&parent=localhost"));
            assertEquals(html, client.send(HttpRequest.newBuilder(URI.create(base + "/other")).build(),
                    HttpResponse.BodyHandlers.ofString()).body());
        } finally {
            server.stop(0);
        }
    }
}
