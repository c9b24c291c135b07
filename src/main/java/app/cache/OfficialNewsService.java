/*
 * Fetches a JSON news feed once over HTTP through Gdx.net, turns it into at most five NewsItem
 * entries and caches them in static fields. fetchNews starts a request only when nothing is cached
 * and no request is in flight. The response body is parsed inside the callback, and then the
 * cache, the loading flag and the listener call are all applied in one Gdx.app.postRunnable.
 * Failure and cancellation only clear the loading flag, so a later fetchNews call tries again.
 * getNewsItems returns null until a response has been handled.
 */
package app.cache;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OfficialNewsService {
    /**
     * The system property news.url overrides the built-in address.
     */
    private static final String NEWS_URL = System.getProperty("news.url", "https://game.example/src/data/news.json");
    private static final int MAX_NEWS_ITEMS = 5;
    
    /**
     * Null means no response has been handled yet; a parse error still stores an empty list here,
     * which stops any refetch.
     */
    private static List<NewsItem> newsItems = null;
    /**
     * Set on the calling thread and cleared only inside posted runnables, so at most one request
     * is open at a time.
     */
    private static boolean loading = false;
    
    public interface NewsListener {
        void onLoaded(List<NewsItem> items);
    }
    
    public static class NewsItem {
        public final String title;
        public final String date;
        public final String summary;
        
        public NewsItem(String title, String date, String summary) {
            this.title = title;
            this.date = date;
            this.summary = summary;
        }
    }
    
    public static void fetchNews(NewsListener listener) {
        // An ignored call never invokes its listener, even when a list is already cached; such
        // callers must read getNewsItems instead.
        if (newsItems != null || loading) {
            return;
        }
        
        loading = true;
        
        Net.HttpRequest request = new Net.HttpRequest("GET");
        request.setUrl(NEWS_URL);
        
        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                List<NewsItem> parsed = parseNews(httpResponse.getResultAsString());
                Gdx.app.postRunnable(() -> {
                    newsItems = parsed;
                    loading = false;
                    if (listener != null) {
                        listener.onLoaded(parsed);
                    }
                });
            }
            
            @Override
            public void failed(Throwable t) {
                Gdx.app.error("OfficialNewsService", "Falha ao buscar news.json", t);
                Gdx.app.postRunnable(() -> {
                    loading = false;
                });
            }
            
            @Override
            public void cancelled() {
                Gdx.app.postRunnable(() -> {
                    loading = false;
                });
            }
        });
    }
    
    public static List<NewsItem> getNewsItems() {
        return newsItems;
    }
    
    private static List<NewsItem> parseNews(String body) {
        List<JsonValue> childs = new ArrayList<>();
        
        try {
            JsonValue root = new JsonReader().parse(body);
            
            // The items are either the root's children or those of its first matching child
            JsonValue it = root.isObject() ? root : findFirstValid(root);
            
            // If no object child is found, it is null and the list stays empty. Only the direct
            // children of the chosen node are taken as items.
            for (JsonValue item = it != null ? it.child : null; item != null; item = item.next) {
                // A missing active flag counts as true, so only items that explicitly set it to
                // false are dropped.
                if (item.getBoolean("active", true)) {
                    childs.add(item);
                }
            }
            
        } catch (Exception e) {
            Gdx.app.error("OfficialNewsService", "Erro ao interpretar news.json", e);
            return new ArrayList<>();
        }
        
        // Sorting happens before the five-item cap, so the cap keeps the latest dates rather than
        // the first entries in the file.
        childs.sort(OfficialNewsService::compareByDateDesc);
        
        List<NewsItem> entries = new ArrayList<>();
        for (JsonValue item : childs) {
            // For example, with eight active items, the loop stops after the fifth newest.
            if (entries.size() >= MAX_NEWS_ITEMS) {
                break;
            }
            String title = item.getString("title", "");
            String date = item.getString("date", "");
            String summary = item.getString("summary", "");
            
            // The date is formatted after sorting, so the sort sees the raw yyyy-MM-dd text.
            String formattedDate = formatDate(date);
            entries.add(new NewsItem(title, formattedDate, summary));
        }
        
        return entries;
    }
    
    /**
     * Compares date strings as plain text, which matches chronological order only for zero-padded
     * year-month-day values. The arguments are swapped to give newest-first order, and a missing
     * date becomes "", which sorts last.
     */
    private static int compareByDateDesc(JsonValue a, JsonValue b) {
        String dateA = a.getString("date", "");
        String dateB = b.getString("date", "");
        
        return dateB.compareTo(dateA);
    }
    
    /**
     * Turns year-month-day text into day/month/year. Text that does not parse is returned
     * unchanged, and null or empty text gives "". New formatters are built on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    private static String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }
        
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            
            java.util.Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return dateStr;
        }
    }
    
    /**
     * Returns the first child that is a JSON object, or null when there is none, including when
     * the node has no children.
     */
    private static JsonValue findFirstValid(JsonValue node) {
        for (JsonValue child = node.child; child != null; child = child.next) {
            if (child.isObject()) {
                return child;
            }
        }
        return null;
    }
}
