/*
 * Checks the scraper's model classes without any network: the category registry's order and lookup
 * by id, how FLEntry derives its background image and trailer flag, and that an entry's fields
 * survive a Java serialization round trip.
 */
package com.dortenex.filelisttv.flscraper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FLModelTest {

    @Test
    public void categoriesKeepTheirOrderAndAreFoundById() {
        List<Integer> ids = new ArrayList<>();
        for (FLCategory category : FLCategories.getCategories().getCategoryArray()) {
            ids.add(category.getCategoryId());
        }
        // getCategoryArray keeps this order, which is also the order MainActivity loads categories
        // in.
        assertEquals(List.of(19, 4, 6, 20, 26, 23, 21, 27), ids);
        assertEquals("Seriale HD", FLCategories.getCategories().getCategoryById(21).getCategoryName());
        // An id not in the registry gives null rather than throwing.
        assertNull(FLCategories.getCategories().getCategoryById(5));
    }

    @Test
    public void backgroundImageAndTrailer() {
        FLEntry entry = new FLEntry();
        assertNull(entry.getBackgroundImageURI());
        assertFalse(entry.hasTrailerURL());
        entry.setThumbnail("https://img.example/a b.jpg");
        // A thumbnail containing a space is not a valid URI, so the background URI stays null
        // instead of throwing.
        assertNull(entry.getBackgroundImageURI());
        entry.setThumbnail("https://img.example/dune.jpg");
        assertEquals("img.example", entry.getBackgroundImageURI().getHost());
        entry.setTrailerURL("");
        // An empty string still counts as having a trailer URL.
        assertTrue(entry.hasTrailerURL());
    }

    @Test
    public void entrySurvivesSerialization() throws Exception {
        FLEntry entry = new FLEntry();
        entry.setTitle("Dune");
        entry.setDownloadLink("download.php?id=1");
        entry.setCategory(4);
        entry.setFreeLeech(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writes the entry to bytes and reads it back, so each checked field must come through
        // serialization unchanged.
        new ObjectOutputStream(bytes).writeObject(entry);
        FLEntry copy = (FLEntry) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Dune", copy.getTitle());
        assertEquals("download.php?id=1", copy.getDownloadLink());
        assertEquals(4, copy.getCategory());
        assertTrue(copy.isFreeLeech());
    }
}
