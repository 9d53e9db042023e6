/*
 * Checks the Maintenance, Recall and Safety screens, each shown as a list in lvResultsList whose
 * rows TestSupport.rows turns into "name: value" strings. Every test starts from
 * TestSupport.openResults, which resets the app's stored lists and URLs and checks a VIN against
 * the local VinServer. openFromResults then clicks a menu item, waits for the intent that click
 * started and builds the target screen from that intent. The expected rows come from the server's
 * data file: the Honda VIN has two maintenance actions, two recalls and several styles, and the
 * Ford VIN has no recalls.
 */
package com.teldarix.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

// The Maintenance, Recall and Safety screens, each opened from the Results menu.
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsTest {

    /**
     * Returns the started screen's list; the class-name check fails the test if the menu item
     * opened some other activity.
     */
    private static <T extends Activity> ListView openFromResults(ResultsActivity results, int item, Class<T> screen)
            throws Exception {
        shadowOf(results).clickMenuItem(item);
        Intent intent = TestSupport.waitForStart(results);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.lvResultsList);
    }

    @Test
    public void maintenanceListExpandsShowsAllAndCopies() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        ListView list = openFromResults(results, R.id.menu_maintenance, MaintenanceActivity.class);
        assertEquals(List.of("Replace: Engine Oil", "Inspect: Brake Pads"), TestSupport.rows(list));

        // Clicking row 0's expand button inserts that action's four fields as rows beneath it and
        // leaves row 1 collapsed, so the count goes from 2 to 6.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnExpand).performClick();
        assertEquals(List.of("Replace: Engine Oil", "Action: Replace", "Item: Engine Oil", "IntervalMileage: 7500",
                "ItemDescription: Drain the engine oil and refill it.", "Inspect: Brake Pads"), TestSupport.rows(list));

        MaintenanceActivity screen = (MaintenanceActivity) list.getContext();
        // Show all expands every row, so the second action's description appears too; the second
        // click folds them back to the two headings, which shows that the item toggles.
        shadowOf(screen).clickMenuItem(R.id.menu_show_all);
        assertTrue(TestSupport.rows(list).contains("ItemDescription: Check the pads for wear."));
        shadowOf(screen).clickMenuItem(R.id.menu_show_all);
        assertEquals(2, list.getAdapter().getCount());

        // Calls the long-click listener directly with position and id 1; the clipboard must then
        // hold that row's text in the same "name: value" form.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Inspect: Brake Pads", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void recallListIsTheModelYearsAndEmptyWithoutRecalls() throws Exception {
        ResultsActivity honda = TestSupport.openResults(TestSupport.HONDA);
        ListView recalls = openFromResults(honda, R.id.menu_recall, RecallActivity.class);
        // Each row is a recall number with its component description, in the order the server
        // returned them.
        assertEquals(List.of("11V395000: POWER TRAIN:AUTOMATIC TRANSMISSION",
                "15V320000: AIR BAGS:FRONTAL:DRIVER SIDE:INFLATOR MODULE"), TestSupport.rows(recalls));

        ResultsActivity ford = TestSupport.openResults(TestSupport.FORD);
        // The Ford VIN's model year has no recall records, so the server sends an empty
        // recallHolder and the list has no rows.
        assertEquals(0, openFromResults(ford, R.id.menu_recall, RecallActivity.class).getAdapter().getCount());
    }

    @Test
    public void safetyAsksWhichStyleThenShowsItsRatings() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        // For the Honda, the Safety item first shows a dialog listing the styles; clicking item 1
        // picks the second style and must store its id in VinDataHandler.styleID before Safety
        // starts.
        shadowOf(results).clickMenuItem(R.id.menu_safety);
        AlertDialog styles = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("EX 4dr Sedan (2.4L 4cyl 5A)", styles.getListView().getAdapter().getItem(1).toString());
        shadowOf(styles).clickOnItem(1);
        assertEquals("101202", VinDataHandler.styleID);

        Intent intent = TestSupport.waitForStart(results);
        SafetyActivity safety = Robolectric.buildActivity(SafetyActivity.class, intent).setup().get();
        // Show all expands the nested ratings: each group heading has a blank value (a single
        // space after the colon), and its ratings follow it in the server's order, with no
        // passenger rating for this style.
        shadowOf(safety).clickMenuItem(R.id.menu_show_all);
        List<String> rows = TestSupport.rows(safety.findViewById(R.id.lvResultsList));
        assertEquals(List.of("Nhtsa:  ", "Overall: 4", "FrontCrash:  ", "Driver: 4", "SideCrash:  ", "Overall: 5"), rows);
        assertFalse(rows.contains("Passenger: 5"));
    }
}
