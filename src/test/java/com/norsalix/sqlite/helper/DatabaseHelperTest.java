/*
 * Tests DatabaseHelper's queries on the bundled database under Robolectric, each test on a helper
 * at version 1 that is created and opened first and closed after. The expected counts (12
 * categories, 5 formats, 20 items, 10 featured) are the bundled data, so they change with that
 * asset, and the last test checks that a raised version outlives a new process.
 */
package com.norsalix.sqlite.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.norsalix.sqlite.models.Category;
import com.norsalix.sqlite.models.Format;
import com.norsalix.sqlite.models.Item;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    // The screens' start sequence, on a fresh install.
    @Before
    public void open() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(ctx, 1);
        db.createDataBase();
        db.openDataBase();
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void freshInstallCopiesTheBundledDatabase() {
        ArrayList<Category> categories = db.getCategories();
        assertEquals(12, categories.size());
        assertEquals("Auto", categories.get(0).getTitle());
        assertEquals(5, db.getAllAdFormats().size());
    }

    @Test
    public void itemsOfACategoryAndOfAFormat() {
        for (Item item : db.getItemsFromCategoryID(12))
            assertEquals(12, item.getCategoryId());
        // The loops alone would pass on an empty list; the size checks rule that out.
        assertEquals(2, db.getItemsFromCategoryID(12).size());
        for (Item item : db.getItemsFromAdFormatID(3))
            assertEquals(3, item.getFormatId());
        assertEquals(5, db.getItemsFromAdFormatID(3).size());
    }

    @Test
    public void featuredAreTheTenNewestFirst() {
        ArrayList<Item> featured = db.getAllFeatured();
        assertEquals(10, featured.size());
        assertEquals("Smart Home", featured.get(0).getTitle());
        // after() is strict, so two featured items with the same date would fail here.
        for (int i = 1; i < featured.size(); i++)
            assertTrue(featured.get(i - 1).getDateUpdated().after(featured.get(i).getDateUpdated()));
    }

    @Test
    public void allItemsNameTheBrandlessOnes() {
        ArrayList<Item> all = db.getAllItems();
        assertEquals(20, all.size());
        int marlowe = 0;
        // getBrandName must be non-null for every item, or equals throws before the count is
        // checked.
        for (Item item : all)
            if (item.getBrandName().equals("Marlowe Creative")) marlowe++;
        assertEquals(3, marlowe);
    }

    @Test
    public void favouritesAddRefuseRepeatAndDelete() {
        Item item = db.getItemsFromCategoryID(1).get(0);
        // The second add of the same item must be refused: one favourite remains, matched by sid.
        db.addToFavourites(new ArrayList<>(Collections.singletonList(item)));
        db.addToFavourites(new ArrayList<>(Collections.singletonList(item)));
        ArrayList<Item> favourites = db.getFavourites();
        assertEquals(1, favourites.size());
        assertEquals(item.getSid(), favourites.get(0).getSid());
        db.deleteFromFavourites(item);
        assertEquals(0, db.getFavourites().size());
    }

    @Test
    public void aNewProcessOpensTheDatabaseAtTheSavedVersion() {
        // Raises the saved version, opens once at 2 to move the file there, then resets the static
        // to 1 before the restart.
        db.incrementDBVersion();
        new DatabaseHelper(RuntimeEnvironment.getApplication(), 2).getReadableDatabase().close();
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "DATABASE_VERSION", 1); // as a new process has it
        DatabaseHelper restarted = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // getVersion reads the version stored in the file, so 2 shows the restart did not reopen
        // it at version 1.
        assertEquals(2, restarted.getReadableDatabase().getVersion());
        restarted.close();
    }
}
