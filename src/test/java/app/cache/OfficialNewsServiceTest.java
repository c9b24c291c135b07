/*
 * Points the news.url system property at a NewsServer on ClientHarness.NEWS_PORT, which serves a
 * temporary file that each test rewrites before it fetches. The service's private static newsItems
 * cache is reached by reflection. Its value is saved at start, cleared before each test so that
 * each fetch reads the file again, and restored at the end for other tests in the same JVM. fetch
 * turns the fetchNews callback into a CompletableFuture and waits up to ten seconds for the
 * result.
 */
package app.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.ClientHarness;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.NewsServer;

/**
 * OfficialNewsService against a feed served on this machine (the port the client tests point news.url at).
 */
class OfficialNewsServiceTest {
    private static HeadlessApplication app;
    private static NewsServer server;
    private static File feed;
    private static Object cachedBefore;

    @BeforeAll
    static void start() throws Exception {
        // The property is set first, before the application and the service are used.
        System.setProperty("news.url", "http://127.0.0.1:" + ClientHarness.NEWS_PORT + "/news.json");
        app = new HeadlessApplication(new ApplicationAdapter() {
        });
        feed = File.createTempFile("news", ".json");
        server = new NewsServer(ClientHarness.NEWS_PORT, feed);
        // The cache is read before any test runs, so that stop() can put it back.
        cachedBefore = cache().get(null);
    }

    @AfterAll
    static void stop() throws Exception {
        cache().set(null, cachedBefore);
        server.stop();
        feed.delete();
        app.exit();
    }

    // The service keeps its first result for the whole run and offers no way to drop it.
    @BeforeEach
    void clearCache() throws Exception {
        cache().set(null, null);
    }

    @Test
    void keepsFiveActiveItemsNewestFirstWithTheDateAsDayMonthYear() throws Exception {
        // Worked example: e has "active": false and is dropped, while g has no "active" key yet is
        // kept. That leaves six items, ordered newest first: B 2024-03-10, D 02-28, G 01-20, A
        // 01-05, C 2023-12-31, then F from 2022. F, the oldest, falls outside the five that are
        // kept.
        List<OfficialNewsService.NewsItem> items = fetch("{"
                + "\"a\": {\"title\": \"A\", \"date\": \"2024-01-05\", \"summary\": \"sa\", \"active\": true},"
                + "\"b\": {\"title\": \"B\", \"date\": \"2024-03-10\", \"summary\": \"sb\", \"active\": true},"
                + "\"c\": {\"title\": \"C\", \"date\": \"2023-12-31\", \"summary\": \"sc\", \"active\": true},"
                + "\"d\": {\"title\": \"D\", \"date\": \"2024-02-28\", \"summary\": \"sd\", \"active\": true},"
                + "\"e\": {\"title\": \"E\", \"date\": \"2024-03-11\", \"summary\": \"se\", \"active\": false},"
                + "\"f\": {\"title\": \"F\", \"date\": \"2022-06-01\", \"summary\": \"sf\", \"active\": true},"
                + "\"g\": {\"title\": \"G\", \"date\": \"2024-01-20\", \"summary\": \"sg\"}}");

        assertEquals(List.of("B", "D", "G", "A", "C"), items.stream().map(i -> i.title).toList());
        // Each yyyy-MM-dd date is rewritten as day/month/year, so 2024-03-10 becomes 10/03/2024.
        assertEquals(List.of("10/03/2024", "28/02/2024", "20/01/2024", "05/01/2024", "31/12/2023"),
                items.stream().map(i -> i.date).toList());
        assertEquals("sb", items.get(0).summary);
    }

    @Test
    void badJsonGivesNoItems() throws Exception {
        // The JSON is cut off mid-object; both the list given to the callback and getNewsItems
        // afterwards are expected to be empty.
        assertTrue(fetch("{\"a\": {\"title\": \"A\", \"date\": ").isEmpty());
        assertTrue(OfficialNewsService.getNewsItems().isEmpty());
    }

    private static List<OfficialNewsService.NewsItem> fetch(String json) throws Exception {
        Files.writeString(feed.toPath(), json);
        CompletableFuture<List<OfficialNewsService.NewsItem>> loaded = new CompletableFuture<>();
        // The callback may run on another thread; completing the future hands its list over to the
        // waiting get.
        OfficialNewsService.fetchNews(loaded::complete);
        return loaded.get(10, TimeUnit.SECONDS);
    }

    private static Field cache() throws Exception {
        // The field name must match the service's private field, or getDeclaredField throws.
        Field field = OfficialNewsService.class.getDeclaredField("newsItems");
        field.setAccessible(true);
        return field;
    }
}
