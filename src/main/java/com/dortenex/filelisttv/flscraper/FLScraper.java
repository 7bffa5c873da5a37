/*
 * Scrapes a tracker website over HTTP for an Android app. It checks or creates a login session,
 * pages through the browse listing into FLEntry objects, reads trailer and movie-database links
 * for one entry, and passes a downloaded torrent file to an outside viewer app. An asynchronous
 * and a synchronous client share one persistent cookie store, so the session cookies that doLogin
 * gets are the ones sent by every later request. Results come back only through the nested
 * callback interfaces, where null or false means failure. loadResults and loadEntryData call their
 * handler before returning, so callers must keep them off the main thread.
 */
package com.dortenex.filelisttv.flscraper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.dortenex.filelisttv.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FLScraper {

    /**
     * Used for testLogin, doLogin and openTorrent, whose handlers run later on a callback thread.
     */
    private AsyncHttpClient httpClient = null;
    /**
     * Used for loadResults and loadEntryData. It blocks the calling thread and calls the handler
     * before get returns.
     */
    private SyncHttpClient syncHttpClient = null;
    /**
     * Shared by both clients, so a session cookie set during login is sent by the synchronous
     * requests too.
     */
    private PersistentCookieStore cookieStore = null;
    /**
     * Base address with no trailing slash. Every request appends a path that starts with "/", and
     * the paths from FLEntry have one added.
     */
    private String SCRAPER_URL = System.getProperty("scraper.url", "https://filelist.io");
    private Context context;
    private String title;

    public FLScraper(Context context){
        this.context = context;
        httpClient = new AsyncHttpClient();
        syncHttpClient = new SyncHttpClient();
        cookieStore = new PersistentCookieStore(this.context);
        httpClient.setCookieStore(cookieStore);
        syncHttpClient.setCookieStore(cookieStore);
        // Lets the underlying HttpClient follow redirect chains that come back to a URL already
        // visited. The synchronous client gets the same setting on the next line.
        httpClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
        syncHttpClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);

    }

    /**
     * Test if current cookies are still valid
     */
    public void testLogin(final FLScraper.BooleanResponse callback){
        // The home page is fetched with the stored cookies. If the session has expired, the site
        // serves the login form instead of its content.
        httpClient.get(this.SCRAPER_URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = new String(bytes);
                // The raw form markup is the only sign checked. Any other 2xx page counts as
                // logged in.
                if (response.contains("<form method='post' action='takelogin.php'>")) {
                    callback.onResponse(false);
                }else{
                    callback.onResponse(true);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network errors and non-2xx statuses are reported the same way as an expired
                // session.
                callback.onResponse(false);
            }
        });
    }

    public void doLogin(){

    }

    /**
     * Attempt to login using account credentials
     */
    public void doLogin(final String username, final String password, final BooleanStringResponse callback){
        // Login takes two steps. First the home page is loaded to read the form's hidden validator
        // token. Then that token is posted back with the credentials.
        httpClient.get(this.SCRAPER_URL, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                // Group 2 holds the token value only. Without a match, the post is never sent.
                Pattern p = Pattern.compile("(name='validator' value='(.*?)')");
                Matcher m = p.matcher(response);
                if (!m.find()) {
                    callback.onResponse(false, "A aparut o eroare la autentificare.");
                }else {
                    RequestParams params = new RequestParams();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("unlock", "1");
                    params.put("validator", m.group(2));

                    // The post reuses the async client, so any cookies set by the first request go
                    // along with it, and new session cookies land in the shared store.
                    httpClient.post(SCRAPER_URL + "/takelogin.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {
                            String response = new String(bytes);
                            // A body under 100 characters is treated as a bare error text and
                            // passed on as-is. A longer page containing the failure marker gets
                            // its message pulled out instead.
                            if (response.length() < 100 || response.contains("Login esuat")) {
                                if (response.length() < 100) {
                                    callback.onResponse(false, response);
                                } else {
                                    // Takes the text between the styled div and the first line
                                    // break. If the page layout changes, the fixed fallback
                                    // message is used.
                                    Pattern p = Pattern.compile("<div style='margin-top:4px;font-size: 11px;color: #fff;'>(.*)<br \\/>");
                                    Matcher m = p.matcher(response);
                                    if (m.find()) {
                                        callback.onResponse(false, m.group(1));
                                    } else {
                                        callback.onResponse(false, "Login esuat.");
                                    }
                                }
                            }else{
                                // A null message signals success to the caller.
                                callback.onResponse(true, null);
                            }

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            // A redirect after the post is taken as a successful login. The
                            // opposite holds for the first request below.
                            if(i / 100 == 3){
                                callback.onResponse(true, null);
                            }else {
                                callback.onResponse(false, "A aparut o eroare la login.");
                            }
                        }
                    });
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A 3xx here means the login form was never reached and nothing was posted.
                if(statusCode / 100 == 3){
                    callback.onResponse(false, "A aparut o eroare la autentificare.");
                }else {
                    callback.onResponse(false, "A aparut o eroare la login.");
                }
            }
        });
    }

    /**
     * Builds the query from a raw filter string. For example, filters "cat=1&search=x" with page 2
     * give "/browse.php?cat=1&search=x&page=2", and null filters give "/browse.php?page=2". The
     * filter string is appended as given, so it must already be URL-encoded.
     */
    public void loadResults(String filters, int page, final int category, final ListResponse callback) {
        String url = "/browse.php";
        if (filters != null) {
            url += "?" + filters + "&page=" + page;
        } else {
            url += "?page=" + page;
        }
        Utils.log("Fetching entries from: " + this.SCRAPER_URL + url);

        syncHttpClient.get(this.SCRAPER_URL + url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                Utils.log("Done");
                String response = new String(bytes);
                HashMap<String,String> thumbnails = new HashMap<>();
                List<FLEntry> entries = new ArrayList<>();

                // Thumbnails sit in tooltip markup that the regex reads directly. Group 1 is the
                // image address and group 3 is the entry title used as the map key.
                Pattern thumbPattern = Pattern.compile("title=\"<img src='(.*?)'>\"><a href='(.*?)' title='(.*?)'");
                Matcher thumbMatcher = thumbPattern.matcher(response);
                while (thumbMatcher.find()) {
                    // The title is unescaped because Jsoup's attr("title") below returns decoded
                    // text. For example, "Tom &amp; Jerry" must become "Tom & Jerry" to match. A
                    // duplicate title keeps the last thumbnail.
                    thumbnails.put(StringEscapeUtils.unescapeHtml4(thumbMatcher.group(3)), thumbMatcher.group(1));
                }

                try {
                    Document doc = Jsoup.parse(response);
                    Elements rows = doc.select(".torrentrow");

                    Utils.log("Found " + rows.size()+ " entries");

                    for (int i=0; i<rows.size(); i++){
                        try {
                            FLEntry entry = new FLEntry();
                            Element row = rows.get(i);

                            // The selectors depend on fixed table columns: 2 for title, genre and
                            // FreeLeech badge, 4 for the download link, 7 for size. A missing
                            // element makes get(0) throw, and that row alone is skipped.
                            Element linkElement = row.select(".torrenttable:nth-child(2) a").get(0);
                            Element sizeElement = row.select(".torrenttable:nth-child(7) font").get(0);
                            Element genreElement = row.select(".torrenttable:nth-child(2) font").get(0);
                            int freeLeechElementCount = row.select(".torrenttable:nth-child(2) img[alt=FreeLeech]").size();
                            Element downloadLinkElement = row.select(".torrenttable:nth-child(4) a").get(0);
                            // Rows without a bold title are skipped via the thrown exception
                            linkElement.select("b").get(0);

                            entry.setTitle(linkElement.attr("title"));
                            entry.setSize(sizeElement.text());
                            entry.setGenres(genreElement.text());
                            entry.setDetailsURL(linkElement.attr("href"));
                            entry.setDownloadLink(downloadLinkElement.attr("href"));
                            // The category comes from the caller, not from the page, so every
                            // entry in one call gets the same value.
                            entry.setCategory(category);
                            entry.setFreeLeech(freeLeechElementCount > 0);

                            // Rows with no matching tooltip simply keep no thumbnail.
                            if (thumbnails.containsKey(entry.getTitle())) {
                                entry.setThumbnail(thumbnails.get(entry.getTitle()));
                            }

                            entries.add(entry);
                        } catch(Exception e) {
                           Utils.log(e.getMessage());
                        }
                    }
                    // A page with no rows gives an empty list. Null is kept for request or parse
                    // failure.
                    callback.onResponse(entries);
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                    callback.onResponse(null);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.onResponse(null);
            }
        });
    }

    public void openTorrent(final FLEntry entry, final Activity activity) {
        // The torrent is downloaded with the session cookies and written to a temporary file, so
        // an outside app can open it through a content URI.
        this.httpClient.get(this.SCRAPER_URL + "/" + entry.getDownloadLink(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // An empty body ends without any callback or alert.
                if (bytes.length > 0) {
                    try {
                        String filename = entry.getTitle();
                        // The title is used as the temp-file prefix. File.createTempFile rejects
                        // prefixes shorter than three characters, and the exception is caught
                        // below and shown as an alert.
                        File tmpFile = File.createTempFile(filename, null, context.getExternalCacheDir());
                        try (FileOutputStream tmpFileOutput = new FileOutputStream(tmpFile)) {
                            tmpFileOutput.write(bytes);
                        }
                        // The authority built here must match the FileProvider that the app
                        // declares, or getUriForFile throws.
                        Uri pathToTmpFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", tmpFile);
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(pathToTmpFile, "application/x-bittorrent");
                        // Without this flag, the receiving app cannot read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Request code 10 is how the calling activity can tell this result apart
                        // in onActivityResult.
                        activity.startActivityForResult(intent, 10);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showAlert(activity, "Error", e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Utils.showAlert(activity, "Error", throwable.getMessage());
            }
        });
    }

    public void loadEntryData(FLEntry entry, final EntryDataResponse callback) {
        // Loads the entry's details page and collects optional links into a map.
        syncHttpClient.get(this.SCRAPER_URL + "/" + entry.getDetailsURL(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response = new String(bytes);

                try {
                    Document doc = Jsoup.parse(response);

                    HashMap<String, String> result = new HashMap<>();

                    try {
                        // Only the first embedded video frame is used. If there is none, get(0)
                        // throws and the "trailer" key is left out.
                        Elements youtubeIframe = doc.select("iframe[src*=https://www.youtube.com/embed/]");
                        result.put("trailer", youtubeIframe.get(0).attr("src"));
                    } catch (Exception ignored) {
                    }

                    try {
                        // Takes the first element of any kind whose href points at the movie
                        // database. If there is none, "tmdb" is left out.
                        Elements tmdb = doc.select("[href*=https://www.themoviedb.org/]");
                        result.put("tmdb", tmdb.get(0).attr("href"));
                    } catch (Exception ignored) {
                    }

                    // The map may be empty when the page has neither link. Callers should check
                    // for each key.
                    callback.onResponse(result);
                } catch (Exception e) {
                    Utils.log(e.getMessage());
                    callback.onResponse(null);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                callback.onResponse(null);
            }
        });
    }

    /**
     * Gets true only when a 2xx home page came back without the login form.
     */
    public interface BooleanResponse {
        void onResponse(boolean response);
    }

    /**
     * On success the message is null. On failure it holds either the site's own error text or a
     * fixed fallback.
     */
    public interface BooleanStringResponse {
        void onResponse(boolean response, String message);
    }

    /**
     * Gets null on HTTP failure or parse error. Otherwise it gets the entries that parsed,
     * possibly none.
     */
    public interface ListResponse {
        void onResponse(List<FLEntry> response);
    }

    /**
     * Keys are "trailer" and "tmdb", each present only if found. Null means the request or parse
     * failed.
     */
    public interface EntryDataResponse {
        void onResponse(HashMap<String, String> response);
    }
}
