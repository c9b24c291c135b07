package app.cache;

import json.JsonParser;
import json.JsonNode;

import engine.Engine;
import engine.Http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a small news feed once per process and caches the parsed result in static state shared
 * by all callers.
 */
public class OfficialNewsService {
    private static final String NEWS_URL = "https://game.example/src/data/news.json";
    private static final int MAX_NEWS_ITEMS = 5;
    
    private static List<NewsItem> newsItems = null;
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
    
    /**
     * Does nothing while a fetch is in flight or after one succeeded, so a second caller's
     * listener is never called; read getNewsItems instead. A failure clears loading, allowing a
     * retry.
     */
    public static void fetchNews(NewsListener listener) {
        if (newsItems != null || loading) {
            return;
        }
        
        loading = true;
        
        Http.Request request = new Http.Request("GET");
        request.setUrl(NEWS_URL);
        
        Engine.net.send(request, new Http.HttpListener() {
            @Override
            public void onResponse(Http.Response httpResponse) {
                // Parsing runs on the network callback; only the state updates are posted, so
                // newsItems and loading change together on the posting thread.
                List<NewsItem> parsed = parseNews(httpResponse.getBody());
                Engine.logger.post(() -> {
                    newsItems = parsed;
                    loading = false;
                    if (listener != null) {
                        listener.onLoaded(parsed);
                    }
                });
            }
            
            @Override
            public void onFailure(Throwable t) {
                Engine.logger.error("OfficialNewsService", "Falha ao buscar news.json", t);
                Engine.logger.post(() -> {
                    loading = false;
                });
            }
        });
    }
    
    /**
     * Null until the first successful fetch; an empty list means the feed parsed to no items or
     * failed to parse.
     */
    public static List<NewsItem> getNewsItems() {
        return newsItems;
    }
    
    /**
     * Returns at most MAX_NEWS_ITEMS items, newest first. Any parse exception yields an empty list
     * rather than null.
     */
    private static List<NewsItem> parseNews(String body) {
        List<JsonNode> childs = new ArrayList<>();
        
        try {
            JsonNode root = new JsonParser().parse(body);
            
            // The items are either the root's children or those of its first matching child
            JsonNode it = root.isObject() ? root : findFirstValid(root);
            
            for (JsonNode item = it != null ? it.child : null; item != null; item = item.next) {
                // Items without an "active" field count as active.
                if (item.getBoolean("active", true)) {
                    childs.add(item);
                }
            }
            
        } catch (Exception e) {
            Engine.logger.error("OfficialNewsService", "Erro ao interpretar news.json", e);
            return new ArrayList<>();
        }
        
        // Sorting by the raw "yyyy-MM-dd" string orders by date because the fields are zero-padded
        // and most significant first; e.g. "2024-03-10" sorts before "2024-02-28". Items with no
        // date sort last.
        childs.sort(OfficialNewsService::compareByDateDesc);
        
        List<NewsItem> entries = new ArrayList<>();
        for (JsonNode item : childs) {
            if (entries.size() >= MAX_NEWS_ITEMS) {
                break;
            }
            String title = item.getString("title", "");
            String date = item.getString("date", "");
            String summary = item.getString("summary", "");
            
            String formattedDate = formatDate(date);
            entries.add(new NewsItem(title, formattedDate, summary));
        }
        
        return entries;
    }
    
    private static int compareByDateDesc(JsonNode a, JsonNode b) {
        String dateA = a.getString("date", "");
        String dateB = b.getString("date", "");
        
        return dateB.compareTo(dateA);
    }
    
    /**
     * Converts "yyyy-MM-dd" to "dd/MM/yyyy", e.g. "2024-03-10" becomes "10/03/2024". Unparseable
     * input is returned unchanged.
     */
    private static String formatDate(String dateStr) {
        if (dateStr == null || dateStr.isEmpty()) {
            return "";
        }
        
        try {
            // New formatters per call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            
            java.util.Date date = inputFormat.parse(dateStr);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return dateStr;
        }
    }
    
    private static JsonNode findFirstValid(JsonNode node) {
        for (JsonNode child = node.child; child != null; child = child.next) {
            if (child.isObject()) {
                return child;
            }
        }
        return null;
    }
}
