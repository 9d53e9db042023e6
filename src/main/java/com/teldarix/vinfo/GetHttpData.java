package com.teldarix.vinfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Plain HTTP GETs for VinDataHandler, with the outcome as one of Util's error codes.

class GetHttpData
{
    private static final int TIMEOUT_MS = 15000;
    private String response = "";

    // Checks the permission and the network before any request is made.
    static int netCheck(Activity act)
    {
        if (act.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            return Util.ERROR_PERMISSION;

        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected())
            return Util.ERROR_INTERNET_ACCESS;

        return Util.ERROR_NONE;
    }

    // Gets the URL and keeps the body, the error body included.
    int get(String url)
    {
        response = "";
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            int status = conn.getResponseCode();
            InputStream in = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (in != null)
                response = new String(read(in), StandardCharsets.UTF_8);

            if (status >= 200 && status < 300)
                return Util.ERROR_NONE;
            if (status == 400)
                return Util.ERROR_BAD_REQUEST;
            return Util.ERROR_NOT_FOUND;
        }
        catch (MalformedURLException e)
        {
            return Util.ERROR_NOT_FOUND;
        }
        catch (SocketTimeoutException e)
        {
            return Util.ERROR_TIMEOUT;
        }
        catch (IOException e)
        {
            // The host can't be reached.
            return Util.ERROR_INTERNET_ACCESS;
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }

    String getResponse()
    {
        return response;
    }

    // Reads the stream to its end and closes it.
    static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try
        {
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        return out.toByteArray();
    }
}
