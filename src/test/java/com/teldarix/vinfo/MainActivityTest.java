package com.teldarix.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String HONDA_RECORD = TestSupport.HONDA + "\u001E2010\u001EHONDA\u001EAccord\u001E";
    static final String FORD_RECORD = TestSupport.FORD + "\u001E2012\u001EFORD\u001EF-150\u001E";

    // The main screen, started with these records saved from an earlier run.
    private static MainActivity start(String recents, String favorites) throws Exception {
        TestSupport.install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("vinRecents", recents).putString("vinFavorites", favorites).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void check(MainActivity main, String vin) {
        ((EditText) main.findViewById(R.id.etVin)).setText(vin);
        main.findViewById(R.id.btnCheck).performClick();
    }

    private static void undo(Activity activity) {
        // Lets an earlier snackbar finish leaving, so the action found is the newest one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }

    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowText(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void checkedVinOpensResultsAndIsRecorded() throws Exception {
        MainActivity main = start("", "");
        check(main, TestSupport.HONDA);
        Intent results = TestSupport.waitForStart(main);
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(TestSupport.HONDA + " 2010 HONDA Accord", rowText(main.lvRecents, 0));
        assertEquals(HONDA_RECORD + "\u001C", PreferenceManager.getDefaultSharedPreferences(main).getString("vinRecents", ""));
    }

    @Test
    public void garbageVinShowsTheNoticeAndIsNotRecorded() throws Exception {
        MainActivity main = start("", "");
        check(main, "NOTAVIN123");
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.msg_bad_vin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, main.lvRecents.getCount());
    }

    @Test
    public void networkFailureShowsItsMessageAndRetryRunsTheCheckAgain() throws Exception {
        MainActivity main = start("", "");
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        check(main, TestSupport.HONDA);
        TestSupport.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(main.getString(R.string.error_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(ResultsActivity.class.getName(), TestSupport.waitForStart(main).getComponent().getClassName());
    }

    @Test
    public void recentsRunAgainAndRemoveClearAndUndoAreKept() throws Exception {
        MainActivity main = start(HONDA_RECORD + "\u001C" + FORD_RECORD + "\u001C", "");
        assertEquals(2, main.lvRecents.getCount());
        shadowOf(main.lvRecents).performItemClick(1);
        TestSupport.waitForStart(main);
        assertEquals(TestSupport.FORD + " 2012 FORD F-150", rowText(main.lvRecents, 0));

        main.lvRecents.getOnItemLongClickListener().onItemLongClick(main.lvRecents, null, 0, 0);
        assertEquals(TestSupport.HONDA + " 2010 HONDA Accord", rowText(main.lvRecents, 0));
        undo(main);
        assertEquals(2, main.lvRecents.getCount());

        shadowOf(main).clickMenuItem(R.id.menu_clear_recents);
        assertEquals(0, main.lvRecents.getCount());
        undo(main);
        assertEquals(2, main.lvRecents.getCount());

        main.lvRecents.getOnItemLongClickListener().onItemLongClick(main.lvRecents, null, 1, 1);
        // A restart of the app: the lists come back from the preferences alone.
        VinDataHandler.vinRecents.clear();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, again.lvRecents.getCount());
        assertEquals(TestSupport.FORD + " 2012 FORD F-150", rowText(again.lvRecents, 0));
    }

    @Test
    public void recentsAreNewestFirstWithoutRepeatsAndAtMostTwenty() {
        VinDataHandler.vinRecents.clear();
        for (int i = 0; i < 25; i++)
            VinDataHandler.addRecent("VIN" + i + "\u001E", true);
        VinDataHandler.addRecent("VIN22\u001E2022\u001E", true);
        assertEquals(20, VinDataHandler.vinRecents.size());
        assertEquals("VIN22\u001E2022\u001E", VinDataHandler.vinRecents.get(0));
        assertEquals("VIN24", VinDataHandler.getRecentsVin(1));
        assertEquals("VIN5", VinDataHandler.getRecentsVin(19));
    }

    @Test
    public void favouriteStarredOnResultsIsListedAndCanBeRemovedClearedAndRestored() throws Exception {
        MainActivity main = start("", FORD_RECORD + "\u001C");
        check(main, TestSupport.HONDA);
        Intent intent = TestSupport.waitForStart(main);
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        shadowOf(results).clickMenuItem(R.id.menu_favorite);
        assertEquals(TestSupport.HONDA + " 2010 HONDA Accord", rowText(main.lvFavorites, 0));

        main.lvFavorites.getOnItemLongClickListener().onItemLongClick(main.lvFavorites, null, 1, 1);
        assertEquals(1, main.lvFavorites.getCount());
        undo(main);
        shadowOf(main).clickMenuItem(R.id.menu_clear_favorites);
        assertEquals(0, main.lvFavorites.getCount());
        undo(main);
        assertEquals(TestSupport.FORD + " 2012 FORD F-150", rowText(main.lvFavorites, 1));

        shadowOf(main.lvFavorites).performItemClick(1);
        TestSupport.waitForStart(main);
        assertEquals(TestSupport.FORD, VinDataHandler.vinWeRan);
    }

    @Test
    public void exportedBackupImportsItsEntriesAgain() throws Exception {
        MainActivity main = start(HONDA_RECORD + "\u001C" + FORD_RECORD + "\u001C", FORD_RECORD + "\u001C");
        shadowOf(main).clickMenuItem(R.id.menu_export);
        AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) export.findViewById(R.id.cbRecent)).setChecked(true);
        ((CheckBox) export.findViewById(R.id.cbFavorite)).setChecked(true);
        ((EditText) export.findViewById(R.id.etFile)).setText("cars.bak");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(main.getCacheDir(), "backup/cars.bak").length() > 0);
        Uri backup = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.teldarix.vinfo.fileprovider/backup/cars.bak", backup.toString());

        VinDataHandler.clearRecents();
        VinDataHandler.clearFavorites();
        VinDataHandler.saveRecents(main);
        VinDataHandler.saveFavorites(main);
        shadowOf(main).clickMenuItem(R.id.menu_import);
        Intent pick = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(backup));
        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) found.findViewById(R.id.tvImport)).getText().toString().startsWith("Found 2 recent and 1 favorite."));
        ((CheckBox) found.findViewById(R.id.cbRecent)).setChecked(true);
        ((CheckBox) found.findViewById(R.id.cbFavorite)).setChecked(true);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TestSupport.HONDA + " 2010 HONDA Accord", rowText(main.lvRecents, 0));
        assertEquals(2, main.lvRecents.getCount());
        assertEquals(TestSupport.FORD + " 2012 FORD F-150", rowText(main.lvFavorites, 0));
        assertEquals(FORD_RECORD + "\u001C", PreferenceManager.getDefaultSharedPreferences(main).getString("vinFavorites", ""));
    }

    @Test
    public void exportWithNothingTickedSaysSo() throws Exception {
        MainActivity main = start(HONDA_RECORD + "\u001C", "");
        shadowOf(main).clickMenuItem(R.id.menu_export);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Nothing to export", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emptyOrUnreadableBackupSaysSo() throws Exception {
        MainActivity main = start("", "");
        File empty = new File(main.getCacheDir(), "empty.bak");
        File garbage = new File(main.getCacheDir(), "garbage.bak");
        Files.write(empty.toPath(), new byte[0]);
        Files.write(garbage.toPath(), "not a backup file".getBytes());

        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertEquals("Nothing to import.\nImport file is empty.", ShadowToast.getTextOfLatestToast());
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(garbage)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error during import."));
    }
}
