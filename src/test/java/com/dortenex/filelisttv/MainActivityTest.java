/*
 * Runs the whole activity against a local tracker server under Robolectric. It fails one login,
 * then logs in, checks the listed rows, opens an entry's details and presses download. The check
 * passes when a torrent viewing intent is started. Each step waits through await, because the
 * scraper's callbacks arrive asynchronously.
 */
package com.dortenex.filelisttv;

import static com.dortenex.filelisttv.flscraper.FLScraperTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tracker.TrackerSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void logsInListsEntriesAndOpensATorrent() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer site = TrackerSite.start(0, "ana", "secret", "stubs/tracker/torrents.tsv");
        // Set before the activity is built, because onCreate creates the scraper and starts the
        // session check at once.
        System.setProperty("scraper.url", "http://127.0.0.1:" + site.getAddress().getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View form = activity.findViewById(R.id.login_form);
            // The session check fails without a cookie, so the form becomes visible; await gives
            // null if that takes longer than about five seconds.
            await(() -> form.getVisibility() == View.VISIBLE ? form : null);
            ((EditText) activity.findViewById(R.id.username)).setText("ana");
            EditText password = activity.findViewById(R.id.password);
            password.setText("wrong");
            activity.findViewById(R.id.login).performClick();
            // A wrong password must show the site's own error line as the alert message.
            AlertDialog alert = await(ShadowAlertDialog::getLatestAlertDialog);
            assertEquals("Utilizator sau parola gresita.", shadowOf(alert).getMessage());

            password.setText("secret");
            activity.findViewById(R.id.login).performClick();
            ListView list = activity.findViewById(R.id.entries);
            // Three rows are expected: categories load in registry order, category 4 gives two
            // rows on its first page and category 21 gives one, so the row for category 21 lands
            // at index 2.
            await(() -> list.getCount() == 3 ? list : null);
            assertEquals(View.GONE, form.getVisibility());
            assertEquals("Dune Part Two 2024 1080p (12.5 GB)", list.getItemAtPosition(0));
            assertEquals("Severance S01 720p (14.8 GB)", list.getItemAtPosition(2));

            list.performItemClick(null, 0, 0);
            // getLatestAlertDialog keeps returning the login-failure alert until the details
            // dialog appears, so the wait compares against it.
            AlertDialog details = await(() -> ShadowAlertDialog.getLatestAlertDialog() != alert
                    ? ShadowAlertDialog.getLatestAlertDialog() : null);
            assertEquals("Dune Part Two 2024 1080p", shadowOf(details).getTitle());
            assertTrue(shadowOf(details).getMessage().toString()
                    .endsWith("Trailer: https://www.youtube.com/embed/U2Qp5pL3ovA\nTMDB: https://www.themoviedb.org/movie/693134"));
            details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The download button starts an activity for result only after the file arrives, so
            // the wait polls for it.
            Intent intent = await(shadowOf(activity)::getNextStartedActivityForResult).intent;
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/x-bittorrent", intent.getType());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            site.stop(0);
        }
    }
}
