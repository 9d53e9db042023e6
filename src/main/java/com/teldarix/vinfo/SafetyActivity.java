/*
 * Shows a vehicle's safety data as an indented, collapsible list built from the shared
 * VinDataHandler.vinArrayEdmundsSafety table, with a banner ad whose lifecycle follows the
 * screen's. Each table row holds a name whose leading spaces give its depth, a value, and an
 * expand flag of "c" or "e" (null or empty for rows that cannot expand). populateResults walks the
 * table, skips rows hidden under a collapsed parent, and packs the visible ones into
 * separator-joined strings. A local adapter turns those strings into rows with indent, colour and
 * an expand button. Expand-button clicks and the options-menu toggle change the flags in the
 * shared table and then call populateResults again, so the table holds all expand state.
 */
package com.teldarix.vinfo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

public class SafetyActivity extends AppCompatActivity {

    /**
     * When true, rows with an empty value are listed too, and the menu toggle has set every
     * expandable row to "e"; only the options menu flips it.
     */
    boolean bShowAll = false;
    /**
     * populateResults builds rows only for page 1; any other page number gives an empty list.
     */
    int defaultPage = 1;  // 1st page displays

    // *** BANNER ADS VARIABLES ***
    BannerAdView myAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain toolbar and lvResultsList, since both are used without a null
        // check.
        setContentView(R.layout.activity_safety);

        // Put safety info in toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_safety));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Go back when the Up button in the toolbar is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // *** CREATE AN ADS OBJECT ***
        myAd = new BannerAdView(this);

        // Populate the results gui
        populateResults(findViewById(android.R.id.content), defaultPage,0);
    }

    /** Override default onDestroy so it destroys banner ads
     */
    @Override
    public void onDestroy() {
        // The ad is destroyed and paused before the activity's own teardown, and resumed only
        // after super.onResume.
        myAd.destroyAd();
        super.onDestroy();
    }

    /** Override default onResume so it resumes banner ads
     */
    @Override
    public void onResume() {
        super.onResume();
        myAd.resumeAd();
    }

    /** Override default onPause so it pauses banner ads
     */
    @Override
    public void onPause() {
        myAd.pauseAd();
        super.onPause();
    }

    //================================================================================
    // Handle options menu
    //================================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_safety, menu);

        // Set show/collapse icon
        MenuItem item = menu.findItem(R.id.menu_show_all);
        // Preference value "1" selects the up arrow; any other value, including the default "0"
        // when nothing is saved, selects the down arrow.
        String showAllValue = Util.getPreference(getActivity(), getResources().getString(R.string.title_show_all), "0");
        if(showAllValue.equals("1")) {
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
        }
        else
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Process options menu item clicks here.
        if (id == R.id.menu_show_all) {

            // Toggle show all and collapse all
            if (bShowAll) {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));
                bShowAll = false;
                // Only rows with a non-empty flag are expandable, so null and empty flags are left
                // alone; this branch collapses every expandable row and the one below expands them
                // all.
                for (int iIndx = 0; iIndx < VinDataHandler.vinArrayEdmundsSafety.length; iIndx++){
                    if (VinDataHandler.vinArrayEdmundsSafety[iIndx][2] != null && VinDataHandler.vinArrayEdmundsSafety[iIndx][2].length() > 0){
                        VinDataHandler.vinArrayEdmundsSafety[iIndx][2] = "c";
                    }
                }
            }
            else {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
                bShowAll = true;
                for (int iIndx = 0; iIndx < VinDataHandler.vinArrayEdmundsSafety.length; iIndx++){
                    if (VinDataHandler.vinArrayEdmundsSafety[iIndx][2] != null && VinDataHandler.vinArrayEdmundsSafety[iIndx][2].length() > 0){
                        VinDataHandler.vinArrayEdmundsSafety[iIndx][2] = "e";
                    }
                }
            }
            // Rebuilds from the top, scroll position 0, since the flag of every expandable row has
            // just changed.
            populateResults(getActivity().findViewById(android.R.id.content), defaultPage,0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //================================================================================
    // Process results list
    //================================================================================
    private void populateResults(View currentView, int pageNumber, int setPosition) {
        //================================================================================
        // Process result items from Edmunds
        //================================================================================
        class ListItemsAdapter extends ArrayAdapter<String> {

            /**
             * The same list given to super, kept so getView can read the packed strings directly.
             */
            List<String> gItems;

            ListItemsAdapter(List<String> items) {
                super(getActivity(), android.R.layout.simple_list_item_1, items);
                gItems = items;
            }

            // Called for each cell to retrieve view
            @NonNull
            @Override
            public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
                // convertView may be a recycled row, so a new one is inflated only when none is
                // given.
                if (convertView == null)
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.results_list_items, parent, false);

                if (gItems.size() > position && gItems.get(position) != null) {
                    String[] currentKeyValue = gItems.get(position).split("\\x1C");

                    String varName = "",varValue = "";
                    if (currentKeyValue.length > 0)  { varName = currentKeyValue[0]; }
                    if (currentKeyValue.length > 1)  { varValue = currentKeyValue[1]; }

                    // The button is shown only when the row has an index and a non-empty flag; its
                    // tag carries the table index that the click handler reads back.
                    ImageButton expandBtn = convertView.findViewById(R.id.btnExpand);

                    // Set expand button clicks
                    if (currentKeyValue.length > 3 && currentKeyValue[2] != null && currentKeyValue[3] != null && currentKeyValue[2].length() > 0){
                        if (currentKeyValue[2].equals("c")) {
                            expandBtn.setBackgroundResource(R.drawable.btn_arrow_down);
                            expandBtn.setVisibility(View.VISIBLE);
                        }
                        else if (currentKeyValue[2].equals("e")) {
                        expandBtn.setBackgroundResource(R.drawable.btn_arrow_up);
                        expandBtn.setVisibility(View.VISIBLE);
                        }
                        expandBtn.setTag(currentKeyValue[3]);
                    }
                    else {
                        expandBtn.setVisibility(View.INVISIBLE);
                    }

                    expandBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                            // The tag is the table row index; a missing tag or a null flag throws
                            // and falls into the catch below, leaving the list unchanged.
                            int iIndx = Integer.parseInt((String) v.getTag());
                            if (VinDataHandler.vinArrayEdmundsSafety[iIndx][2].equals("c")) {
                                VinDataHandler.vinArrayEdmundsSafety[iIndx][2] = "e";
                            }
                            else if (VinDataHandler.vinArrayEdmundsSafety[iIndx][2].equals("e")) {
                                VinDataHandler.vinArrayEdmundsSafety[iIndx][2] = "c";
                                // Collapse all expanded descendants making sure to not go past the array
                                int iPrefixLen = getPrefixLen(VinDataHandler.vinArrayEdmundsSafety[iIndx][0]);
                                while (++iIndx < VinDataHandler.vinArrayEdmundsSafety.length && getPrefixLen(VinDataHandler.vinArrayEdmundsSafety[iIndx][0]) > iPrefixLen) {
                                    if ("e".equals(VinDataHandler.vinArrayEdmundsSafety[iIndx][2])) {
                                        VinDataHandler.vinArrayEdmundsSafety[iIndx][2] = "c";
                                    }
                                }

                            }
                            View view = getActivity().findViewById(android.R.id.content);
                            ListView lv = null;
                            if (view != null) {
                                lv = view.findViewById(R.id.lvResultsList);
                            }
                            if (lv != null){
                                // Passing the first visible position keeps the list near where the
                                // user was once the adapter is replaced.
                                populateResults(view, defaultPage,lv.getFirstVisiblePosition());
                            }
                            }
                            catch (Exception e) {
                                // Ignore rows without a valid tag or data
                            }
                        }
                    });

                    // Set layout indent
                    int iPrefixLen = getPrefixLen(varName);
                    // The depth is measured before trimming, since trim removes the very spaces it
                    // counts.
                    varName = varName.trim();

                    ((TextView) convertView.findViewById(R.id.tvVariable)).setText(varName);
                    ((TextView) convertView.findViewById(R.id.tvValue)).setText(varValue);
                    // Each depth level adds 50 pixels of left padding, e.g. depth 2 gives 100.
                    convertView.findViewById(R.id.llParent).setPadding((iPrefixLen * 50), 0, 40, 0);
                    // The colour starts at -1 for indent 0, and each leading space subtracts
                    // 0x111112. An indent of 2 gives 0xFFDDDDDB.
                    convertView.setBackgroundColor((iPrefixLen * (-0x111112)) - 1);
                }
                return convertView;
            }
        }

        // Display result items

        ListView lvResultsList;

        // Get a handle to the ListView
        lvResultsList = currentView.findViewById(R.id.lvResultsList);

        // Assign display array list
        List<String> gDisplayValues = new ArrayList < String > ();
        gDisplayValues.clear();

        // For each page, just go through array and populate ArrayList<HashMap>
        switch (pageNumber) {
            case 1:
                // Depth of the collapsed row whose deeper followers are currently being skipped.
                int iHideIndentLevel = 0;
                boolean bShowCurrentLevel = true;
                for (int iIndx = 0; iIndx < VinDataHandler.vinArrayEdmundsSafety.length; iIndx++) {
                    // Rows with a null or empty name are skipped, and so are rows with an empty
                    // value unless bShowAll is set; skipped rows never change the hide state.
                    if (VinDataHandler.vinArrayEdmundsSafety[iIndx] != null && VinDataHandler.vinArrayEdmundsSafety[iIndx][0] != null && VinDataHandler.vinArrayEdmundsSafety[iIndx][0].length() > 0 && (bShowAll || VinDataHandler.vinArrayEdmundsSafety[iIndx][1].length() > 0)) {

                        // Decide if child rows should show
                        if (!bShowCurrentLevel && getPrefixLen(VinDataHandler.vinArrayEdmundsSafety[iIndx][0]) <= iHideIndentLevel) {
                            bShowCurrentLevel = true;
                        }

                        // Add row to array
                        if (bShowCurrentLevel) {
                            // A null flag is written as an empty field so the index stays in the
                            // fourth place for the adapter's split.
                            if (VinDataHandler.vinArrayEdmundsSafety[iIndx][2] != null)
                                gDisplayValues.add(VinDataHandler.vinArrayEdmundsSafety[iIndx][0] + "\u001C" + VinDataHandler.vinArrayEdmundsSafety[iIndx][1] + "\u001C" + VinDataHandler.vinArrayEdmundsSafety[iIndx][2] + "\u001C" + iIndx);
                            else
                                gDisplayValues.add(VinDataHandler.vinArrayEdmundsSafety[iIndx][0] + "\u001C" + VinDataHandler.vinArrayEdmundsSafety[iIndx][1] + "\u001C\u001C" + iIndx);
                        }

                        // Check current entry
                        if (bShowCurrentLevel  && VinDataHandler.vinArrayEdmundsSafety[iIndx][2] != null && VinDataHandler.vinArrayEdmundsSafety[iIndx][2].equals("c")) {
                            iHideIndentLevel = getPrefixLen(VinDataHandler.vinArrayEdmundsSafety[iIndx][0]);
                            bShowCurrentLevel = false;
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Set list adapter
        lvResultsList.setAdapter(new ListItemsAdapter(gDisplayValues));

        // Set saved scroll position
        lvResultsList.setSelection(setPosition);

        // Set onClick to save and copy to clipboard
        lvResultsList.setLongClickable(true);
        lvResultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parentView, View itemView,
                                           int pos, long id) {

                // Reads the text already shown in the row, so the copied name has no indent and
                // both parts are trimmed.
                String strVariable = ((TextView) itemView.findViewById(R.id.tvVariable)).getText().toString().trim();
                String strValue = ((TextView) itemView.findViewById(R.id.tvValue)).getText().toString().trim();
                String strMessage = strVariable + ": " + strValue;
                Toast.makeText(getActivity(), strMessage + "\n" + getActivity().getResources().getString(R.string.msg_copied_clipboard), Toast.LENGTH_LONG).show();

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // "VINfo:" is only the clip label; the copied text is "name: value".
                ClipData clip = ClipData.newPlainText("VINfo:", strMessage);
                if (clipboard != null && clip != null) {
                    clipboard.setPrimaryClip(clip);
                }
                // Returning true consumes the long press so no normal click follows it.
                return true;

            }
        });
    }

    // Go from beginning of string and count number of spaces
    private int getPrefixLen(String line) {
        // Only spaces count: a tab or other character ends the prefix, and null gives 0, the same
        // as a name with no indent.
        int iLength = 0;

        // Check for null
        if (line == null)
            return 0;

        // Go from beginning of string until hit a char that's not a space
        for (int iIndx = 0; iIndx < line.length(); iIndx++) {
            if (line.charAt(iIndx) == ' ')
                iLength += 1;
            else
                break;
        }

        // Return number of continuous spaces at beginning
        return iLength;
    }

    /**
     * Lets the adapter and listeners nested in this class reach the activity as a Context.
     */
    public Activity getActivity(){
        return SafetyActivity.this;
    }

}
