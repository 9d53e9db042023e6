package com.teldarix.vinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class GetHttpDataTest {

    @Test
    public void statusesMapToTheCodesThatCallersBranchOn() throws Exception {
        String server = TestSupport.server();
        GetHttpData http = new GetHttpData();

        assertEquals(Util.ERROR_NONE, http.get(server + "/weburls"));
        assertTrue(http.getResponse().contains("#VINFOURLNHTSA"));
        assertEquals(Util.ERROR_BAD_REQUEST, http.get(server + "/api/vehicle/v2/vins/BAD?fmt=json"));
        assertTrue(http.getResponse().contains("BAD_REQUEST"));
        assertEquals(Util.ERROR_NOT_FOUND, http.get(server + "/api/vehicle/v2/styles/1/safety"));
        assertTrue(http.getResponse().contains("NOT_FOUND"));
        assertEquals(Util.ERROR_NOT_FOUND, http.get("no such scheme"));
        assertEquals("", http.getResponse());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(Util.ERROR_INTERNET_ACCESS, http.get("http://127.0.0.1:" + closedPort + "/weburls"));
    }

    @Test
    public void netCheckNeedsThePermissionAndANetwork() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Util.ERROR_PERMISSION, GetHttpData.netCheck(act));

        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals(Util.ERROR_NONE, GetHttpData.netCheck(act));
        shadowOf((ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(Util.ERROR_INTERNET_ACCESS, GetHttpData.netCheck(act));
    }
}
