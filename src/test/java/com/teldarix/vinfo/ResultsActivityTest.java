package com.teldarix.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    private static ListView page(ResultsActivity results, int position) {
        return results.mSectionsPagerAdapter.getRegisteredFragment(position).getView().findViewById(R.id.lvResultsList);
    }

    @Test
    public void showsNhtsaAndEdmundsTabs() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        TabLayout tabs = results.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Edmunds", tabs.getTabAt(1).getText().toString());

        List<String> nhtsa = TestSupport.rows(page(results, 0));
        assertEquals(List.of("VIN: " + TestSupport.HONDA, "Model Year: 2010", "Make: HONDA", "Model: Accord"), nhtsa.subList(0, 4));
        assertTrue(nhtsa.contains("Body Class: Sedan/Saloon"));
        List<String> edmunds = TestSupport.rows(page(results, 1));
        assertTrue(edmunds.contains("Year: 2010"));
        assertTrue(edmunds.contains("Make: Honda"));
    }

    @Test
    public void edmundsRowExpandsAndCollapses() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        results.mViewPager.setCurrentItem(1);
        ListView edmunds = page(results, 1);
        assertFalse(TestSupport.rows(edmunds).contains("NiceName: honda"));
        int make = TestSupport.rows(edmunds).indexOf("Make: Honda");

        edmunds.getAdapter().getView(make, null, edmunds).findViewById(R.id.btnExpand).performClick();
        edmunds = page(results, 1);
        assertEquals("NiceName: honda", TestSupport.rows(edmunds).get(make + 1));

        edmunds.getAdapter().getView(make, null, edmunds).findViewById(R.id.btnExpand).performClick();
        assertFalse(TestSupport.rows(page(results, 1)).contains("NiceName: honda"));
    }

    @Test
    public void showAllShowsEmptyRowsOnBothTabsAndIsRemembered() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        assertFalse(TestSupport.rows(page(results, 0)).contains("Trim: "));
        assertFalse(TestSupport.rows(page(results, 1)).contains("ManufacturerCode: "));

        shadowOf(results).clickMenuItem(R.id.menu_show_all);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestSupport.rows(page(results, 0)).contains("Trim: "));
        assertTrue(TestSupport.rows(page(results, 1)).contains("ManufacturerCode: "));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(results).getString("Show all", ""));

        shadowOf(results).clickMenuItem(R.id.menu_show_all);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestSupport.rows(page(results, 0)).contains("Trim: "));
        assertFalse(TestSupport.rows(page(results, 1)).contains("ManufacturerCode: "));
    }

    @Test
    public void starAddsAndRemovesTheFavourite() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        shadowOf(results).clickMenuItem(R.id.menu_favorite);
        assertTrue(VinDataHandler.isFavorite(TestSupport.HONDA));
        assertEquals(TestSupport.HONDA + "\u001E2010\u001EHONDA\u001EAccord\u001E\u001C",
                PreferenceManager.getDefaultSharedPreferences(results).getString("vinFavorites", ""));

        shadowOf(results).clickMenuItem(R.id.menu_favorite);
        assertFalse(VinDataHandler.isFavorite(TestSupport.HONDA));
    }

    @Test
    public void shareExportCarfaxAndLogosHandTheirIntentsOn() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        results.findViewById(R.id.fab).performClick();
        Intent share = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(TestSupport.HONDA + "\n2010 HONDA Accord\n"));

        shadowOf(results).clickMenuItem(R.id.menu_export);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent export = shadowOf(results).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("vinfo_" + TestSupport.HONDA + ".txt", export.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(export.getStringExtra(Intent.EXTRA_TEXT).startsWith("[NHTSA]\r\nVIN: " + TestSupport.HONDA + "\r\nModel Year: 2010\r\n"));

        shadowOf(results).clickMenuItem(R.id.menu_carfax);
        assertEquals("http://www.carfax.com/cfm/check_order.cfm?vin=" + TestSupport.HONDA,
                shadowOf(results).getNextStartedActivity().getDataString());

        View logo = results.mSectionsPagerAdapter.getRegisteredFragment(1).getView().findViewById(R.id.imgbtn_logo);
        logo.performClick();
        assertEquals("http://www.edmunds.com/?id=apis", shadowOf(results).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressCopiesTheRow() throws Exception {
        ResultsActivity results = TestSupport.openResults(TestSupport.HONDA);
        ListView nhtsa = page(results, 0);
        int make = TestSupport.rows(nhtsa).indexOf("Make: HONDA");
        View row = nhtsa.getAdapter().getView(make, null, nhtsa);
        nhtsa.getOnItemLongClickListener().onItemLongClick(nhtsa, row, make, make);

        ClipboardManager clipboard = (ClipboardManager) results.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Make: HONDA", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
