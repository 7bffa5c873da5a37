/*
 * Runs FLScraper against one local tracker server, started for the whole class. The tests cover
 * the session check, login outcomes, paged browsing, search, detail parsing, opening a downloaded
 * torrent and an unreachable server. Each helper turns a callback API into a return value through
 * an AtomicReference. Login results are awaited on the main looper. Results for loadResults and
 * loadEntryData are read right after the call, so those callbacks must have run by the time it
 * returns.
 */
package com.dortenex.filelisttv.flscraper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tracker.TrackerSite;

@RunWith(RobolectricTestRunner.class)
public class FLScraperTest {
    private static HttpServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        site = TrackerSite.start(0, "ana", "secret", "stubs/tracker/torrents.tsv");
        // Set before any scraper is built, so every scraper in these tests talks to this server.
        System.setProperty("scraper.url", "http://127.0.0.1:" + site.getAddress().getPort());
    }

    @AfterClass
    public static void stopSite() {
        site.stop(0);
    }

    /** Idles the paused main looper until the async client's callback has given a value. */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        T result;
        for (int i = 0; (result = value.get()) == null && i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result;
    }

    private static String login(FLScraper scraper, String password) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        // Joins the outcome into "success:message"; a successful login gives "true:null" because
        // no message is passed.
        scraper.doLogin("ana", password, (success, message) -> result.set(success + ":" + message));
        return await(result::get);
    }

    private static boolean testLogin(FLScraper scraper) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        scraper.testLogin(result::set);
        // If the wait times out, the null Boolean fails with a NullPointerException when unboxed
        // to boolean.
        return await(result::get);
    }

    private static FLScraper loggedIn() throws InterruptedException {
        FLScraper scraper = new FLScraper(RuntimeEnvironment.getApplication());
        assertEquals("true:null", login(scraper, "secret"));
        return scraper;
    }

    private static List<FLEntry> load(FLScraper scraper, String filters, int page, int category) {
        AtomicReference<List<FLEntry>> result = new AtomicReference<>();
        scraper.loadResults(filters, page, category, result::set);
        // Read with no wait: null here means the request failed or the callback has not run yet.
        return result.get();
    }

    private static HashMap<String, String> details(FLScraper scraper, String detailsURL) {
        FLEntry entry = new FLEntry();
        entry.setDetailsURL(detailsURL);
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        scraper.loadEntryData(entry, result::set);
        return result.get();
    }

    @Test
    public void sessionCheckBeforeAndAfterLogin() throws Exception {
        FLScraper scraper = new FLScraper(RuntimeEnvironment.getApplication());
        // A new scraper has no session cookie yet, so the check reports false until the login
        // succeeds.
        assertFalse(testLogin(scraper));
        assertEquals("true:null", login(scraper, "secret"));
        assertTrue(testLogin(scraper));
    }

    @Test
    public void failedLoginsGiveTheSiteMessage() throws Exception {
        FLScraper scraper = new FLScraper(RuntimeEnvironment.getApplication());
        assertEquals("false:Utilizator sau parola gresita.", login(scraper, "wrong"));
        // An empty password gets the site's fill-in message; the server checks for empty fields
        // before it compares credentials.
        assertEquals("false:Completeaza utilizatorul si parola.", login(scraper, ""));
    }

    @Test
    public void browsesCategoryPages() throws Exception {
        FLScraper scraper = loggedIn();
        FLCategory category = FLCategories.getCategories().getCategoryById(4);
        // The server serves two rows per page and category 4 has three torrents, so the first page
        // holds two and the next holds one.
        List<FLEntry> first = load(scraper, "cat=4", category.getCurrentPage(), 4);
        assertEquals(2, first.size());
        FLEntry dune = first.get(0);
        assertEquals("Dune Part Two 2024 1080p", dune.getTitle());
        assertEquals("12.5 GB", dune.getSize());
        assertEquals("Action, Sci-Fi", dune.getGenres());
        assertEquals("details.php?id=1", dune.getDetailsURL());
        assertEquals("download.php?id=1", dune.getDownloadLink());
        assertEquals(4, dune.getCategory());
        // FreeLeech comes from the marker image in the row; the second entry has none.
        assertTrue(dune.isFreeLeech());
        assertEquals("https://img.example/dune.jpg", dune.getThumbnail());
        assertFalse(first.get(1).isFreeLeech());
        assertEquals("https://img.example/tom.jpg", first.get(1).getThumbnail());

        List<FLEntry> second = load(scraper, "cat=4", category.incrementLastPage(), 4);
        assertEquals(1, second.size());
        assertEquals("Dune 2021 1080p", second.get(0).getTitle());
        // Category 27 has no torrents, so the result is an empty list, not the null that marks a
        // failed request.
        assertTrue(load(scraper, "cat=27", 0, 27).isEmpty());
    }

    @Test
    public void searchesWithinACategory() throws Exception {
        FLScraper scraper = loggedIn();
        FLCategory category = FLCategories.getCategories().getCategoryById(4);
        // Two titles in category 4 contain "dune", and both fit on the reset page; the next search
        // page is therefore empty.
        List<FLEntry> found = load(scraper, "cat=4&search=dune", category.resetSearchLastPage(), 4);
        assertEquals(2, found.size());
        assertEquals("Dune 2021 1080p", found.get(1).getTitle());
        assertTrue(load(scraper, "cat=4&search=dune", category.incrementSearchLastPage(), 4).isEmpty());
    }

    @Test
    public void loadsTrailerAndTmdbWhenPresent() throws Exception {
        FLScraper scraper = loggedIn();
        HashMap<String, String> dune = details(scraper, "details.php?id=1");
        assertEquals("https://www.youtube.com/embed/U2Qp5pL3ovA", dune.get("trailer"));
        assertEquals("https://www.themoviedb.org/movie/693134", dune.get("tmdb"));
        // Entry 2 has neither a trailer nor an info link, so the map is empty rather than null.
        assertTrue(details(scraper, "details.php?id=2").isEmpty());
    }

    @Test
    public void opensTheDownloadedTorrent() throws Exception {
        FLScraper scraper = loggedIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FLEntry entry = load(scraper, "cat=21", 0, 21).get(0);
        scraper.openTorrent(entry, activity);
        // openTorrent downloads the file before it starts the viewer, so the test polls for the
        // started activity.
        ShadowActivity.IntentForResult started = await(shadowOf(activity)::getNextStartedActivityForResult);
        Intent intent = started.intent;
        assertEquals(10, started.requestCode);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/x-bittorrent", intent.getType());
        // The file is shared through the app's FileProvider authority with a read grant, so the
        // viewing app can open it.
        assertEquals("com.dortenex.filelisttv.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            // The saved file must match the server's download body for that torrent byte for byte.
            assertArrayEquals("d7:comment15:Drama, Thriller4:infod4:name18:Severance S01 720pee".getBytes(), in.readAllBytes());
        }
    }

    @Test
    public void siteDownGivesNull() throws Exception {
        String url = System.getProperty("scraper.url");
        // Points at a port where no test server runs, so each request fails.
        System.setProperty("scraper.url", "http://127.0.0.1:1");
        try {
            FLScraper scraper = new FLScraper(RuntimeEnvironment.getApplication());
            assertFalse(testLogin(scraper));
            assertNull(load(scraper, "cat=4", 0, 4));
            assertNull(details(scraper, "details.php?id=1"));
        } finally {
            // Restored in finally so later tests reach the shared server again.
            System.setProperty("scraper.url", url);
        }
    }
}
