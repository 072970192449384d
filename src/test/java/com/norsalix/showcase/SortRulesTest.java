/*
 * Checks the brand ordering rules: StringComparator puts letter brands first, ignoring case, then
 * the others, and SortAdapter maps a section letter to the first matching position, with '#'
 * standing for non-letters.
 */
package com.norsalix.showcase;

import static org.junit.Assert.assertEquals;

import com.norsalix.sqlite.models.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SortRulesTest {

    @Test
    public void brandsSortIgnoringCaseWithNonLettersLast() {
        List<Item> items = items("7Peaks", "zoom", "#1", "Alpha", "beta");
        Collections.sort(items, new StringComparator());
        List<String> brands = new ArrayList<>();
        for (Item item : items) brands.add(item.getBrandName());
        // Expected: beta lands between Alpha and zoom whatever its case, and both non-letter
        // brands follow, #1 before 7Peaks.
        assertEquals("[Alpha, beta, zoom, #1, 7Peaks]", brands.toString());
    }

    @Test
    public void sectionIsTheFirstEntryOfTheLetterOrMinusOne() {
        SortAdapter adapter = new SortAdapter(RuntimeEnvironment.getApplication(),
                items("Alpha", "beta", "Bravo", "7Peaks"));
        // In Alpha, beta, Bravo, 7Peaks the first B is beta at 1, so case is ignored; 7Peaks gives
        // '#' at 3, and with no C the answer is -1.
        assertEquals(1, adapter.getPositionForSection('B'));
        assertEquals(3, adapter.getPositionForSection('#'));
        assertEquals(-1, adapter.getPositionForSection('C'));
    }

    private static List<Item> items(String... brands) {
        List<Item> items = new ArrayList<>();
        for (String brand : brands) {
            Item item = new Item();
            item.setBrandName(brand);
            items.add(item);
        }
        return items;
    }
}
