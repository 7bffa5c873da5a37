/*
 * Checks the saved session on start, shows the login form when there is none, and after a login
 * lists the first page of each category. Choosing a row fetches that entry's details and shows
 * them in a dialog whose button opens the torrent. Network calls run on new background threads,
 * and their results go back through runOnUiThread before the list changes, so entries and adapter
 * are only touched on the UI thread. The two are filled in step, so a row's position is also its
 * index in entries.
 */
package com.dortenex.filelisttv;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dortenex.filelisttv.flscraper.FLCategories;
import com.dortenex.filelisttv.flscraper.FLCategory;
import com.dortenex.filelisttv.flscraper.FLEntry;
import com.dortenex.filelisttv.flscraper.FLScraper;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: checks the saved session, shows the login form without one, then lists the first
 * page of every category. Choosing an entry loads its details and offers its torrent.
 */
public class MainActivity extends Activity {
    /**
     * Built in onCreate and shared by the session check, login, category loading, details and
     * torrent opening.
     */
    private FLScraper scraper;
    /**
     * Kept parallel to the adapter's rows: addEntries appends to both in the same order, so row N
     * shows entries.get(N).
     */
    private final List<FLEntry> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Shown when the session check fails and hidden again after a successful login.
     */
    private View loginForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        loginForm = findViewById(R.id.login_form);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.entries);
        list.setAdapter(adapter);
        // The click position indexes entries directly, which holds only while addEntries keeps
        // both lists in step.
        list.setOnItemClickListener((parent, view, position, id) -> showEntry(entries.get(position)));
        findViewById(R.id.login).setOnClickListener(view -> login());

        scraper = new FLScraper(this);
        // A false result, including a failed request, leaves the user at the login form instead of
        // loading categories.
        scraper.testLogin(loggedIn -> {
            if (loggedIn) {
                loadCategories();
            } else {
                loginForm.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads both fields as typed, without checks, and leaves empty-field handling to the site's
     * reply.
     */
    private void login() {
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        scraper.doLogin(username, password, (success, message) -> {
            if (success) {
                loginForm.setVisibility(View.GONE);
                loadCategories();
            } else {
                // The alert body is the message the scraper passes back, which in the tests is the
                // site's own error text.
                Utils.showAlert(this, getString(R.string.login_failed), message);
            }
        });
    }

    /**
     * The sync client blocks, so it runs on a background thread; its response handlers want a
     * looper on the calling thread.
     */
    private void inBackground(Runnable job) {
        // Each call starts a fresh thread that ends when the job returns, so every category load
        // or details request gets its own thread.
        new Thread(() -> {
            // A new thread has no looper yet, and Looper.prepare throws on a thread that already
            // has one, so it runs once per thread.
            Looper.prepare();
            job.run();
        }).start();
    }

    private void loadCategories() {
        inBackground(() -> {
            // One request per category, in the registry's order, all on the same background
            // thread.
            for (FLCategory category : FLCategories.getCategories().getCategoryArray()) {
                // The filter is built from the id, so category 4 sends "cat=4" for its current
                // page.
                scraper.loadResults("cat=" + category.getCategoryId(), category.getCurrentPage(),
                        category.getCategoryId(), result -> {
                            // A null result marks a failed request and is dropped; an empty list
                            // just adds no rows.
                            if (result != null) {
                                runOnUiThread(() -> addEntries(result));
                            }
                        });
            }
        });
    }

    private void addEntries(List<FLEntry> result) {
        for (FLEntry entry : result) {
            entries.add(entry);
            // Formats the row text from the entry string, so a title "Dune Part Two 2024 1080p"
            // with size "12.5 GB" shows as "Dune Part Two 2024 1080p (12.5 GB)" in the tests.
            adapter.add(getString(R.string.entry, entry.getTitle(), entry.getSize()));
        }
    }

    private void showEntry(FLEntry entry) {
        inBackground(() -> scraper.loadEntryData(entry, data -> {
            // When the request fails, data is null, so earlier trailer and info values stay and
            // the dialog still opens.
            if (data != null) {
                // A key missing from the map gives null, which is passed to the setter as is.
                entry.setTrailerURL(data.get("trailer"));
                entry.setInfoPage(data.get("tmdb"));
            }
            // The dialog is built on the UI thread; "-" fills the trailer or info line when there
            // is none, and the download button hands this activity to openTorrent.
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setTitle(entry.getTitle())
                    .setMessage(getString(R.string.details, entry.getGenres(), entry.getSize(),
                            entry.hasTrailerURL() ? entry.getTrailerURL() : "-",
                            entry.getInfoPage() != null ? entry.getInfoPage() : "-"))
                    .setPositiveButton(R.string.download, (dialog, which) -> scraper.openTorrent(entry, this))
                    .show());
        }));
    }
}
