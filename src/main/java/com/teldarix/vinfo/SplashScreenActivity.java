/*
 * Shows a splash layout while a background task calls VinDataHandler.getVinUrl, then moves on to
 * MainActivity. When the task ends, onPostExecute works out how much longer the splash must stay
 * so it lasts about 1.5 seconds in total, and doMainDelay posts the switch on the handler with
 * that delay. A negative result instead opens a dialog that cannot be dismissed: Retry starts a
 * fresh task and the other button proceeds anyway. onDestroy cancels both the task and any pending
 * switch.
 */
package com.teldarix.vinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SplashScreenActivity extends Activity {

    MyAsyncTask asyncTask;
    /**
     * Milliseconds still to wait before opening MainActivity; the task sets it before calling
     * doMainDelay, which reads it.
     */
    long delay = 0;
    /**
     * Created with the activity on the main thread, so posted runnables run there and onDestroy
     * can remove them all at once.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        asyncTask = new MyAsyncTask(this);
        asyncTask.execute("");
    }

    @Override
    public void onDestroy() {
        // Cancels the background work and the pending switch to the main window, so neither runs
        // after the screen is gone.
        asyncTask.cancel(true);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Delay showing main window
    private void doMainDelay() {
        Log.d("SplashScreenActivity", "entering doMainDelay");
        // Delay determined by asyncTask time
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Log.d("SplashScreenActivity", "in postdelayed");
                Intent myIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(myIntent);
                // finish takes the splash off the back stack, so Back from MainActivity does not
                // return here.
                finish();
            }
        }, delay);
    }

    //================================================================================
    // Set background task to get URL
    //================================================================================
    private static class MyAsyncTask extends AsyncTask<String, Integer, Integer> {
        Date startDate;

        /**
         * A weak reference keeps the task from holding the activity alive after it is destroyed.
         */
        private WeakReference<Activity> aRef;

        MyAsyncTask(Activity activity){
            aRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread just before the background work, so the measured time covers
            // the whole fetch.
            startDate = new Date();
        }

        @Override
        protected Integer doInBackground(String... value) {
            SplashScreenActivity act = (SplashScreenActivity) aRef.get();
            Log.d("SplashScreenActivity", "AsyncTask doinBackground");

            // Runs off the main thread; onPostExecute treats zero or more as success and a
            // negative value as one of Util's error codes.
            return VinDataHandler.getVinUrl(act);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(final Integer retUrl) {
            final SplashScreenActivity act = (SplashScreenActivity) aRef.get();
            Log.d("SplashScreenActivity", "AsyncTask entering onPostExecute");

            // Get end time and figure out delay
            Date endDate = new Date();
            // Tops the splash up to 1500 ms: a 400 ms fetch leaves 1100 ms to wait, while a 2000
            // ms fetch gives -500, clamped to 0.
            act.delay = 1500-(endDate.getTime() - startDate.getTime());
            if (act.delay < 0) {
                act.delay = 0;
            }

            // Proceed to main window if good to go or display error
            if (retUrl >= 0) {
                Log.d("SplashScreenActivity", "AsyncTask loading ad and about to do main delay");

                act.doMainDelay();
            }
            else {
                // Codes not matched below, such as ERROR_BAD_REQUEST, leave the message empty.
                String errMsg = "";
                if (retUrl == Util.ERROR_PERMISSION) {
                    errMsg = act.getResources().getString(R.string.permission_internet);
                }
                else if (retUrl == Util.ERROR_INTERNET_ACCESS) {
                    errMsg = act.getResources().getString(R.string.error_internet);

                }
                else if (retUrl == Util.ERROR_NOT_FOUND) {
                    errMsg = act.getResources().getString(R.string.error_url);
                }
                else if (retUrl == Util.ERROR_TIMEOUT) {
                    errMsg = act.getResources().getString(R.string.error_timeout);
                }

                // Make alert modal popup
                new AlertDialog.Builder(act)
                        .setTitle("VINfo")
                        .setMessage(errMsg)
                        .setNeutralButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task is needed because an AsyncTask runs only once;
                                // storing it lets onDestroy cancel the retry too.
                                act.asyncTask = new MyAsyncTask(act);
                                act.asyncTask.execute("");
                            }
                        })
                        .setNegativeButton("I Don't Care", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                act.doMainDelay();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    public Activity getActivity() {
        return SplashScreenActivity.this;
    }

}
