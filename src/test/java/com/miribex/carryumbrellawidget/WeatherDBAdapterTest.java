/*
 * Tests the forecast database adapter against a fresh database for each test. Every row shares one
 * base date and time and y 127, while x tells cells 60 and 61 apart. The tests cover replacing
 * rows, the per-slot queries and the from-a-slot-on queries, the per-day min and max, copying the
 * min and max temperatures into their slots, and deleting past rows. Queries that match nothing
 * return null instead of an empty cursor.
 */
package com.miribex.carryumbrellawidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherDBAdapterTest {
    WeatherDBAdapter db;

    static WeatherItem item(String category, String date, String time, int x, float value) {
        WeatherItem item = new WeatherItem();
        item.setWeatherItem("20261211", "2300", category, date, time, x, 127, value);
        return item;
    }

    @Before
    public void open() {
        db = new WeatherDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
    }

    @Test
    public void insertReplaceKeepsOneRowPerSlotCategoryAndCell() {
        // The call returns 2: the loop stops at the null entry, so the 1200 row after it is never
        // stored.
        assertEquals(2, db.insertReplaceWeather(new WeatherItem[]{
                item("T3H", "20261212", "0900", 60, 3), item("T3H", "20261212", "0900", 61, 4), null,
                item("T3H", "20261212", "1200", 60, 9)}));
        // The same slot, category and cell replace the earlier row, so its value goes from 3 to 5
        // and the row count stays the same.
        assertEquals(1, db.insertReplaceWeather(new WeatherItem[]{item("T3H", "20261212", "0900", 60, 5)}));

        Cursor c = db.getFCSTItems();
        assertEquals(2, c.getCount());
        // In getFCSTItems(), column 0 is x, column 2 is the date and column 5 is the value; rows
        // come ordered with cell 60 first.
        assertEquals(60, c.getInt(0));
        assertEquals(5.0f, c.getFloat(5), 0);
        c.moveToNext();
        assertEquals(61, c.getInt(0));
        assertEquals(4.0f, c.getFloat(5), 0);
        assertNull(db.getFCSTItems("20261212", "1200", 60, 127));
    }

    @Test
    public void slotQueriesReturnRowsFromTheSlotOnForTheCell() {
        db.insertReplaceWeather(new WeatherItem[]{
                item("POP", "20261212", "0600", 60, 10), item("POP", "20261212", "0900", 60, 30),
                item("R06", "20261212", "0900", 60, 5), item("T3H", "20261212", "0900", 60, 3),
                item("POP", "20261213", "0000", 60, 60), item("POP", "20261212", "0900", 61, 90)});

        Cursor slot = db.getFCSTItems("20261212", "0900", 60, 127);
        // An exact match on the slot and cell gives POP, R06 and T3H at 0900, so 3 rows.
        assertEquals(3, slot.getCount());
        Cursor pop = db.getFCSTPop("20261212", "0900", 60, 127);
        // From the slot on, R06 is left out, as are the 0600 row and cell 61: POP and T3H at 0900
        // plus the next day's POP.
        assertEquals(3, pop.getCount());
        assertEquals("POP", pop.getString(2));
        assertEquals(30.0f, pop.getFloat(3), 0);
        pop.moveToLast();
        assertEquals("20261213", pop.getString(0));
        Cursor all = db.getWeatherItems("20261212", "0900", 60, 127);
        // getWeatherItems keeps every category from the slot on, including R06, so 4 rows; column
        // 3 is the time.
        assertEquals(4, all.getCount());
        assertEquals("0900", all.getString(3));
        assertNull(db.getWeatherItems("20261213", "0300", 60, 127));
    }

    @Test
    public void minMaxQueriesGroupByDateFromTheGivenDate() {
        db.insertReplaceWeather(new WeatherItem[]{
                item("T3H", "20261211", "1500", 60, 30), item("T3H", "20261212", "0600", 60, -2),
                item("T3H", "20261212", "1500", 60, 8), item("PTY", "20261212", "0600", 60, 3),
                item("PTY", "20261212", "1500", 60, 1), item("T3H", "20261213", "1500", 60, 5),
                item("T3H", "20261212", "1500", 61, 40)});

        Cursor c = db.getMinMax("20261212", 60, 127);
        // Grouped by date from the given day on for cell 60: the earlier day and cell 61 are left
        // out, which leaves 2 days.
        assertEquals(2, c.getCount());
        assertEquals("20261212", c.getString(0));
        assertEquals(-2.0f, c.getFloat(1), 0);
        // T3H gives -2 and 8 for the first day, so the min is -2 and the max is 8.
        assertEquals(8.0f, c.getFloat(2), 0);

        c = db.getMinMaxWithPTY("20261212", 60, 127);
        assertEquals(2, c.getCount());
        assertEquals(-2.0f, c.getFloat(1), 0);
        assertEquals(8.0f, c.getFloat(2), 0);
        // Column 3 is the day's highest PTY (3 over 1); a day with no PTY row gives null.
        assertEquals(3.0f, c.getFloat(3), 0);
        c.moveToNext();
        assertEquals("20261213", c.getString(0));
        assertTrue(c.isNull(3));
        assertNull(db.getMinMaxWithPTY("20261214", 60, 127));
    }

    @Test
    public void updateMinMaxTempCopiesTheMorningMinimumAndAfternoonMaximum() {
        db.insertReplaceWeather(new WeatherItem[]{
                item("TMN", "20261212", "0600", 60, -4), item("TMN", "20261212", "0900", 60, -99),
                item("TMX", "20261212", "1500", 60, 7), item("TMX", "20261212", "1800", 60, -99),
                item("TMX", "20261212", "1800", 61, -99)});

        assertTrue(db.updateMinMaxTemp("20261212", 60, 127));
        // The TMN value at 0600 is copied into the 0900 TMN row, replacing -99.
        assertEquals(-4.0f, db.getFCSTItems("20261212", "0900", 60, 127).getFloat(5), 0);
        assertEquals(7.0f, db.getFCSTItems("20261212", "1800", 60, 127).getFloat(5), 0);
        // Only cell 60 is updated; cell 61 keeps its -99.
        assertEquals(-99.0f, db.getFCSTItems("20261212", "1800", 61, 127).getFloat(5), 0);
    }

    @Test
    public void removeItemDeletesEarlierDatesOnly() {
        db.insertReplaceWeather(new WeatherItem[]{
                item("POP", "20261211", "2100", 60, 10), item("POP", "20261212", "0000", 60, 20)});

        // Rows dated before the given date are deleted, whatever the time; the 0000 row is kept
        // even though it is earlier than 0300.
        assertTrue(db.removeItem("20261212", "0300"));
        // The second call finds nothing to delete and returns false.
        assertFalse(db.removeItem("20261212", "0300"));
        assertEquals(1, db.getFCSTItems().getCount());
        assertEquals("20261212", db.getFCSTItems().getString(2));
    }
}
