package com.teldarix.vinfo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/VinServer.java once for the whole run, and sets the app up for each test as an
 * install would: INTERNET granted, the config page's setting pointed at the stand-in, and none of
 * an earlier test's lists or URLs left in VinDataHandler's static fields.
 */
final class TestSupport {
    static final String HONDA = "1HGCP2F30AA012345";   // two styles, recalls
    static final String FORD = "1FTFW1EF8CFA12345";    // one style, no recalls

    static synchronized String server() throws Exception {
        // A system property, so that each Robolectric sandbox finds the one server.
        String base = System.getProperty("vinfo.stub");
        if (base == null) {
            String java = ProcessHandle.current().info().command().orElse("java");
            Process process = new ProcessBuilder(java, "stubs/VinServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (base == null) {
                String line = out.readLine();
                if (line == null)
                    throw new IllegalStateException("stubs/VinServer.java did not start");
                if (line.startsWith("VinServer listening on "))
                    base = line.substring("VinServer listening on ".length());
            }
            System.setProperty("vinfo.stub", base);
        }
        return base;
    }

    static void install(String configUrl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("configUrl", configUrl).commit();
        Field gotUrls = VinDataHandler.class.getDeclaredField("gotUrls");
        gotUrls.setAccessible(true);
        gotUrls.setBoolean(null, false);
        VinDataHandler.vinRecents = new ArrayList<>();
        VinDataHandler.vinFavorites = new ArrayList<>();
    }

    static void install() throws Exception {
        install(server() + "/weburls");
    }

    // Checks the VIN as the main screen does, then opens Results on it.
    static ResultsActivity openResults(String vin) throws Exception {
        install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (VinDataHandler.vinCheck(main, vin) != 0)
            throw new AssertionError("the check of " + vin + " failed");
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    // Runs the main looper until the background work has shown its result.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static Intent waitForStart(Activity from) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    // A list's rows as "name: value", as its adapter holds them.
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] fields = ((String) list.getAdapter().getItem(i)).split("\u001C");
            rows.add(fields[0].trim() + ": " + (fields.length > 1 ? fields[1] : ""));
        }
        return rows;
    }

    private TestSupport() {
    }
}
