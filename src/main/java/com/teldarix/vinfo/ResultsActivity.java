/*
 * Shows decoded VIN results in two swipeable tabs: flat label/value rows from
 * VinDataHandler.vinArrayNHTSA and indented tree rows from VinDataHandler.vinArrayEdmunds, all
 * read from static arrays. SectionsPagerAdapter creates a PlaceholderFragment for each tab, and
 * that fragment's list is filled by the activity's populateResults. The adapter records live
 * fragments so an expand or collapse click can redraw the visible page in place. Expand state
 * lives in column 2 of each vinArrayEdmunds row ("c" collapsed, "e" expanded); the row buttons,
 * the show-all menu item and fragment creation all change it. Menu items toggle favorites, export
 * a text summary, open a vehicle history page, or start MyAsyncTask to fetch maintenance, recall
 * or safety data. On success the task opens a separate activity, and on failure it offers a retry.
 */
package com.teldarix.vinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResultsActivity extends AppCompatActivity {
    /**
     * Most recently started fetch. onDestroy cancels it, and a retry from the error dialog
     * replaces it with a new task.
     */
    MyAsyncTask asyncTask;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Ends every line of the exported summary built in doExportResult with a carriage return and
     * line feed.
     */
    final static String newline = "\r\n";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        // Initialize Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);
        //enable back button
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //handle back button click
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The toolbar's up arrow acts like the system back key and leaves the results
                // screen.
                onBackPressed();
            }
        });

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        String defaultProvider = Util.getPreference(getActivity(), "defaultProvider", "1");
        if (defaultProvider.equals("1"))
            mViewPager.setCurrentItem(0);
        else
            mViewPager.setCurrentItem(0);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Builds one tab per adapter page, captioned by getPageTitle, and keeps the tab selection
        // and the page selection in step.
        tabLayout.setupWithViewPager(mViewPager);
        setTitle("");

        // Setup share button listener
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VINfo Results:");
                // Share text puts the VIN on the first line, then year, make and model from column
                // 1 of their NHTSA rows, then a promotional line and the store link.
                String sMessage = VinDataHandler.vinWeRan + "\n" + 
                        VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1] + " " +
                        VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1] + " " +
                        VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1] + "\n\n" +
                        getActivity().getResources().getString(R.string.msg_get_vinfo) + "\n" +
                        "https://play.google.com/store/apps/details?id=com.teldarix.vinfo"; 
                sendIntent.putExtra(Intent.EXTRA_TEXT, sMessage);
                // createChooser makes the user pick the receiving app each time instead of using a
                // remembered default.
                startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getString(R.string.msg_send_results)));
            }
        });
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background thread. A cancelled AsyncTask never reaches
        // onPostExecute, which normally hides the shared progress dialog, so the dialog is hidden
        // here.
        if (asyncTask!=null)
            asyncTask.cancel(true);
        Util.hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_results, menu);

        // Update star status
        MenuItem item = menu.findItem(R.id.menu_favorite);
        MenuItem showAllItem = menu.findItem(R.id.menu_show_all);
        // The star shows whether the current VIN is already a favorite. The arrow reflects the
        // stored show-all preference, where "1" means on and anything else, including the default
        // "0", means off.
        if (VinDataHandler.isFavorite(VinDataHandler.vinWeRan))
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_star_big_on, null));
        else
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_star_big_off, null));
        if (Util.getPreference(getActivity(), getResources().getString(R.string.title_show_all), "0").equals("1"))
            showAllItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
        else
            showAllItem.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        String VinUrl;
        switch (item.getItemId()) {
            case R.id.menu_carfax:
                // Opens the history site's order page in the browser with the VIN as the vin query
                // parameter.
                VinUrl = "http://www.carfax.com/cfm/check_order.cfm?vin=" + VinDataHandler.vinWeRan;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VinUrl));
                startActivity(intent);
                return true;
            case R.id.menu_favorite:
                // Toggles the favorite. The icon is switched first, so the star matches the new
                // state before the stored list changes.
                if (VinDataHandler.isFavorite(VinDataHandler.vinWeRan)) {
                    // This is currently a favorite, remove it
                    item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_star_big_off, null));
                    VinDataHandler.removeFavorite(VinDataHandler.vinWeRan);
                } else {
                    // Not a favorite, add it
                    item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_star_big_on, null));
                    String sData = VinDataHandler.vinWeRan;
                    sData += "\u001E";  // setup to Join with separator
                    if (VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1] != null)
                        sData += VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1] + "\u001E";
                    else
                        sData += "\u001E";  
                    if (VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1] != null)
                        sData += VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1] + "\u001E";
                    else
                        sData += "\u001E";
                    if (VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1] != null)
                        sData += VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1] + "\u001E";
                    else
                        sData += "\u001E";  
                    VinDataHandler.addFavorite(sData, true);
                    // Save the data
                    VinDataHandler.saveFavorites(getActivity());
                }
                break;
            case R.id.menu_export:
                doExport(getActivity());
                break;
            case R.id.menu_show_all:
                // Flips the show-all preference and rewrites the expand state of every expandable
                // row to match the new setting.
                if (Util.getPreference(getActivity(), getResources().getString(R.string.title_show_all), "0").equals("1")) {
                    item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));
                    Util.savePreference(getActivity(), getResources().getString(R.string.title_show_all), "0");
                    // Turning show-all off collapses every expandable row. Rows whose column 2 is
                    // null or empty cannot be expanded and are left alone.
                    for (int i=0; i<VinDataHandler.vinArrayEdmunds.length; i++)
                        if (VinDataHandler.vinArrayEdmunds[i][2] != null && VinDataHandler.vinArrayEdmunds[i][2].length() > 0)
                            VinDataHandler.vinArrayEdmunds[i][2] = "c";
                } else {
                    item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
                    Util.savePreference(getActivity(), getResources().getString(R.string.title_show_all), "1");
                    for (int i=0; i<VinDataHandler.vinArrayEdmunds.length; i++)
                        if (VinDataHandler.vinArrayEdmunds[i][2] != null && VinDataHandler.vinArrayEdmunds[i][2].length() > 0)
                            VinDataHandler.vinArrayEdmunds[i][2] = "e";
                }
                // Redraws both pages: getItemPosition gives POSITION_NONE, so each is made anew.
                mSectionsPagerAdapter.notifyDataSetChanged();
                break;
            case R.id.menu_maintenance:
                // 1 makes getModelYearID fetch maintenance data and 2 makes it fetch recalls.
                // Safety data needs a style ID instead, so it goes through getStylesID.
                getModelYearID(1);
                break;
            case R.id.menu_recall:
                getModelYearID(2);
                break;
            case R.id.menu_safety:
                getStylesID();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Counts leading spaces, which give a row's depth in the vinArrayEdmunds tree. For example, "
     * Size" gives 2, null gives 0, and an all-space string gives its full length.
     */
    private int getPrefixLen(String s) {
        if (s==null)
            return 0;
        int prefixLen = 0;
        while (prefixLen<s.length() && s.charAt(prefixLen) == ' ')
            prefixLen++;
        return prefixLen;
    }

    /**
     * Fills a page's list. key 1 builds the NHTSA page and key 2 builds the tree page, matching
     * section numbers 1 and 2. position is the row to scroll to, used to keep the view steady on
     * redraws.
     */
    private void populateResults(View rootView, int key, int position) {
        ListView lView = rootView.findViewById(R.id.lvResultsList);
        List<String> list = new ArrayList<>();
        list.clear();   
        // Are we looking at all info?
        boolean showAllInfo = Util.getPreference(getActivity(), getResources().getString(R.string.title_show_all), "0").equals("1");
        list.add("VIN"+"\u001C"+VinDataHandler.vinWeRan); //add the vin we entered
        if (key==1) {
            // When the error row has a value, the page shows only the VIN and that error, and
            // every other NHTSA row is skipped.
            if (VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_ERROR][1] != null  && VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_ERROR][1].length()>0)
                list.add(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_ERROR][0]+"\u001C"+VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_ERROR][1]); //Error Code 
            else {
                // Year, make and model are listed first in a fixed order. With show-all off, a row
                // whose value is empty is hidden.
                if (showAllInfo || VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1].length()>0)
                    list.add(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][0]+"\u001C"+VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1]);
                if (showAllInfo || VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1].length()>0)
                    list.add(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][0]+"\u001C"+VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1]);
                if (showAllInfo || VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1].length()>0)
                    list.add(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][0]+"\u001C"+VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1]);
                // Remaining NHTSA rows follow in array order. Rows that are null or have an empty
                // label are skipped, and so are the three already listed.
                for (int i=0; i<VinDataHandler.vinArrayNHTSA.length; i++)   {
                    if (VinDataHandler.vinArrayNHTSA[i] != null && VinDataHandler.vinArrayNHTSA[i][0] != null && VinDataHandler.vinArrayNHTSA[i][0].length()>0 && i!=VinDataHandler.ID_YEAR && i!=VinDataHandler.ID_MAKE && i!=VinDataHandler.ID_MODEL)
                        if (showAllInfo || VinDataHandler.vinArrayNHTSA[i][1].length()>0)
                            list.add(VinDataHandler.vinArrayNHTSA[i][0]+"\u001C"+VinDataHandler.vinArrayNHTSA[i][1]);
                } 
            } 
        }
        else if (key==2) {
            // okToAdd hides the descendants of a collapsed row. Example: Engine (depth 0, "c") is
            // added and sets the bound to 0. "  Size" (depth 2) is then hidden because 2 > 0.
            // Trans (depth 0) satisfies 0 <= 0, so it turns adding back on and is listed.
            boolean okToAdd = true;
            int lastCollapsedPrefixLen = 0;
            for (int i=0; i<VinDataHandler.vinArrayEdmunds.length; i++)   {
                if (VinDataHandler.vinArrayEdmunds[i] != null && VinDataHandler.vinArrayEdmunds[i][0] != null && VinDataHandler.vinArrayEdmunds[i][0].length()>0) {
                    // Rows filtered out by show-all never change okToAdd or the bound, so a hidden
                    // empty row cannot end a collapsed run.
                    if (showAllInfo || VinDataHandler.vinArrayEdmunds[i][1].length()>0) {
                        // Leaving the children of the last collapsed item
                        if (!okToAdd && getPrefixLen(VinDataHandler.vinArrayEdmunds[i][0]) <= lastCollapsedPrefixLen)
                            okToAdd = true;
                        if (okToAdd) {
                            // Tree rows carry four fields: label, value, expand state and source
                            // index i. The index lets the row's button find the array row again. A
                            // null state becomes an empty field, which marks the row as not
                            // expandable.
                            if (VinDataHandler.vinArrayEdmunds[i][2] != null)
                                list.add(VinDataHandler.vinArrayEdmunds[i][0]+"\u001C"+VinDataHandler.vinArrayEdmunds[i][1]+"\u001C"+VinDataHandler.vinArrayEdmunds[i][2]+"\u001C"+i); //Record from Table 2
                            else        
                                list.add(VinDataHandler.vinArrayEdmunds[i][0]+"\u001C"+VinDataHandler.vinArrayEdmunds[i][1]+"\u001C"+"\u001C"+i); //Record from Table 2
                        }
                            
                        // Check for allow/disallow children
                        if (okToAdd && VinDataHandler.vinArrayEdmunds[i][2] != null && VinDataHandler.vinArrayEdmunds[i][2].equals("c")) {
                            // Only a collapsed row that is itself visible starts a hidden run. Its
                            // depth is the bound its descendants must exceed to stay hidden.
                            lastCollapsedPrefixLen = getPrefixLen(VinDataHandler.vinArrayEdmunds[i][0]);
                            okToAdd = false;
                        }
                    }
                }
            } 
        }
        // A new adapter is built on every call. setSelection restores the given scroll row, which
        // is 0 on the first build.
        lView.setAdapter(new ListItemsAdapter(list));
        lView.setSelection(position);
        // Long click on item will copy it to the clipboard
        lView.setLongClickable(true);
        // Long-pressing a row copies "label: value" to the clipboard and shows a toast with the
        // copied text.
        lView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the displayed texts rather than the list entry, so the copy has no
                // indentation spaces and no state or index fields.
                String variable = ((TextView)view.findViewById(R.id.tvVariable)).getText().toString().trim();
                String value = ((TextView)view.findViewById(R.id.tvValue)).getText().toString().trim();
                String msg = variable + ": " + value;
                Toast.makeText(getActivity(), msg + "\n" +
                        getActivity().getResources().getString(R.string.msg_copied_clipboard), Toast.LENGTH_LONG).show();
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("VINfo:", msg);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            }
        });
    }
    
    private class ListItemsAdapter extends ArrayAdapter<String> {
        List<String> items;

        ListItemsAdapter(List<String> items) {
            // simple_list_item_1 only satisfies the superclass constructor. getView always uses
            // results_list_items instead.
            super(getActivity(), android.R.layout.simple_list_item_1, items);
            this.items = items;
        }
        
        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled views keep their old text, padding, color, tag and listener, so each of
            // these is set again below for every position.
            if (convertView == null) 
                convertView = getActivity().getLayoutInflater().inflate(R.layout.results_list_items, parent, false);
                
            if (items.size()>position && items.get(position)!=null) { 
                String variable = "", value = "";
                // String.split drops trailing empty fields, so an NHTSA row with an empty value
                // splits to a single field, and value stays "".
                String[] listItem = items.get(position).split("\u001C");
                int prefixLen;
                if (listItem.length > 0) variable = listItem[0];
                if (listItem.length > 1) value = listItem[1];
                
                ImageButton resultImageButton = convertView.findViewById(R.id.btnExpand);
                // See if item is expandable
                if (listItem.length > 3 && listItem[2] != null && listItem[3] != null && listItem[2].length()>0){
                    if (listItem[2].equals("c")) {
                        resultImageButton.setBackgroundResource(R.drawable.btn_arrow_down);
                        resultImageButton.setVisibility(View.VISIBLE);
                    }
                    else if (listItem[2].equals("e")) {
                        resultImageButton.setBackgroundResource(R.drawable.btn_arrow_up);
                        resultImageButton.setVisibility(View.VISIBLE);
                    }
                    // The tag holds the index into vinArrayEdmunds as text. The click handler
                    // parses it back to an int.
                    resultImageButton.setTag(listItem[3]);  // Tag is the variable number(i) of variable
                } else {
                    resultImageButton.setVisibility(View.INVISIBLE);
                }

                // Attach listener to button click
                resultImageButton.setOnClickListener(new View.OnClickListener() {
                    // Toggles the tapped row's state, then rebuilds the visible page so the change
                    // appears at the same scroll position.
                    public void onClick(View v) {
                        try {
                            int i = Integer.parseInt((String) v.getTag());
                            // Expanding changes only this row. Children that are themselves
                            // collapsed stay collapsed when they reappear.
                            if (VinDataHandler.vinArrayEdmunds[i][2].equals("c")) 
                                VinDataHandler.vinArrayEdmunds[i][2] = "e";
                            else if (VinDataHandler.vinArrayEdmunds[i][2].equals("e")) {
                                // Collapsing also collapses every expanded descendant. The loop
                                // walks the following rows while they are deeper than this row, so
                                // hidden subtrees reopen folded.
                                VinDataHandler.vinArrayEdmunds[i][2] = "c";
                                int currentItemPrefixLen = getPrefixLen(VinDataHandler.vinArrayEdmunds[i][0]);
                                int thisPos = i;
                                // Example: collapsing row 4 at depth 0 checks rows 5, 6 and onward
                                // while their depth is above 0. The first row at depth 0 or less
                                // ends the walk.
                                while (thisPos+1 < VinDataHandler.vinArrayEdmunds.length) {
                                    int nextItemPrefixLen = getPrefixLen(VinDataHandler.vinArrayEdmunds[thisPos+1][0]);
                                    if (nextItemPrefixLen > currentItemPrefixLen) {
                                        thisPos++;
                                        if ("e".equals(VinDataHandler.vinArrayEdmunds[thisPos][2]))
                                            VinDataHandler.vinArrayEdmunds[thisPos][2] = "c";
                                    } else {
                                        break;
                                    }
                                }
                            }
                            
                            // Redisplay the results page
                            int thisPagePos = mViewPager.getCurrentItem();
                            // Looks up the registered fragment for the visible page. Page index
                            // plus one is the key populateResults expects.
                            View rootView = mSectionsPagerAdapter.getRegisteredFragment(thisPagePos).getView();
                            ListView lView = null;
                            if (rootView != null) 
                                lView = rootView.findViewById(R.id.lvResultsList);
                            if (lView != null) 
                                populateResults(rootView, thisPagePos+1, lView.getFirstVisiblePosition());
                        } catch(Exception e){
                            // When the tag does not parse or the row has no state, the click ends
                            // here without redrawing.
                            return;
                        }
                    }
                });
                    
                // Depth is measured before trim removes the spaces that encode it.
                prefixLen = getPrefixLen(variable);
                variable = variable.trim();
                ((TextView)convertView.findViewById(R.id.tvVariable)).setText(variable);
                ((TextView)convertView.findViewById(R.id.tvValue)).setText(value);
                // Left padding grows by 50 per level of depth. For example, depth 2 gives 100,
                // while the right padding stays at 40.
                convertView.findViewById(R.id.llParent).setPadding(50*prefixLen, 0, 40, 0);
                // Deeper rows are shaded darker. Depth 2 gives 0xFFFFFFFF - 0x222224 = 0xFFDDDDDB.
                // Up to depth 14 the subtraction stays below the alpha byte, so the color stays
                // fully opaque.
                convertView.setBackgroundColor(0xFFFFFFFF - 0x111112*prefixLen);
            }
            return convertView;
        }
    }
  
    private void getModelYearID(int option) {
        if (VinDataHandler.vinArrayEdmundsModelYearID.size()==0) {
            new AlertDialog.Builder(getActivity())
                 .setIcon(R.drawable.ic_launcher)
                 .setTitle("No Info Available")
                 .setMessage("We weren't able to find the Model Year ID info from Edmunds. Try running the VIN search again or select a different VIN.")
                 .setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }})
                 .show();
            return;
        }
        // We need to split the string as it is a combination of the ID and Name
        VinDataHandler.modelYearID = VinDataHandler.vinArrayEdmundsModelYearID.get(0).split("\u001C")[0];
        
        // Get maintenance or recall data
        if (option==1) {
            // The progress dialog shown here is hidden in onPostExecute, or in onDestroy if the
            // screen closes first.
            Util.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.msg_checking_maint));
            asyncTask = new MyAsyncTask(this);
            //noinspection unchecked
            asyncTask.execute(1);
        } else {
            Util.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.msg_checking_recall));
            asyncTask = new MyAsyncTask(this);
            //noinspection unchecked
            asyncTask.execute(2);
        }
    }

    /**
     * Resolves the style ID for the safety fetch. An empty list shows an info dialog, a single
     * entry is used directly, and several entries let the user pick one.
     */
    private void getStylesID() {
        if (VinDataHandler.vinArrayEdmundsStylesID.size()==0) {
            new AlertDialog.Builder(getActivity())
                 .setIcon(R.drawable.ic_launcher)
                 .setTitle("No Info Available")
                 .setMessage("We weren't able to find the Styles ID info from Edmunds. Try running the VIN search again or select a different VIN.")
                 .setPositiveButton(getActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }})
                 .show();
            return;
        }
        
        // Several style IDs exist, so the user must choose one before task 3 can run.
        if (VinDataHandler.vinArrayEdmundsStylesID.size()>1) {
            // We got more than one styles ID so we will need to ask user to select one
            String[] stylesIDName = new String[VinDataHandler.vinArrayEdmundsStylesID.size()];
            for (int i=0; i<stylesIDName.length; i++)
                stylesIDName[i] = VinDataHandler.vinArrayEdmundsStylesID.get(i).split("\u001C")[1];
            new AlertDialog.Builder(getActivity())
                 .setIcon(R.drawable.ic_launcher)
                 .setTitle("Select Which Style")
                 .setSingleChoiceItems(stylesIDName, -1, new DialogInterface.OnClickListener() {
                     // A choice dismisses the list at once. The range check keeps styleID from
                     // being set from an index outside the list.
                     public void onClick(DialogInterface dialog, int item) {
                         dialog.dismiss();
                         if (item>=0 && item<VinDataHandler.vinArrayEdmundsStylesID.size()) {
                             VinDataHandler.styleID = VinDataHandler.vinArrayEdmundsStylesID.get(item).split("\u001C")[0];
                             // Get safety data
                             Util.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.msg_checking_safety));
                             // getActivity() returns this activity, the same object the other
                             // branches pass as this.
                             asyncTask = new MyAsyncTask(getActivity());
                             //noinspection unchecked
                             asyncTask.execute(3);
                         }
                     }})
                 .setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                     }})
                 .show();
        } else {
            // We got only one styles ID so just use that
            // We need to split the string as it is a combination of the ID and Name
            VinDataHandler.styleID = VinDataHandler.vinArrayEdmundsStylesID.get(0).split("\u001C")[0];
            // Get safety data
            Util.showProgressDialog(getActivity(), getActivity().getResources().getString(R.string.msg_checking_safety));
            asyncTask = new MyAsyncTask(this);
            //noinspection unchecked
            asyncTask.execute(3);
        }
    }
      
    /**
     * Asks for an export name, prefilled as "vinfo_<VIN>.txt". Only OK goes on to doExportResult.
     */
    private void doExport(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = View.inflate(activity, R.layout.dialog_export_results, null);
        //Build default filename
        String filename = "vinfo_" + VinDataHandler.vinWeRan + ".txt";
        ((EditText)dialogView.findViewById(R.id.etFile)).setText(filename);
        builder.setView(dialogView) 
            .setTitle(R.string.pref_title_export_data) 
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the name as edited in the dialog, which may differ from the default.
                    String filename = ((EditText)((AlertDialog)dialog).findViewById(R.id.etFile)).getText().toString();
                    doExportResult(activity, filename);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { 
                }
            });

        builder.create();
        builder.show();
    }
    
    /**
     * Builds a plain-text summary of the NHTSA rows and hands it to a share chooser. The chosen
     * name becomes the message subject.
     */
    private void doExportResult(Activity activity, String filename)  {
        StringBuilder sb = new StringBuilder();
        sb.append("[NHTSA]").append(newline);
        sb.append("VIN: ").append(VinDataHandler.vinWeRan).append(newline);
        // Year, make and model come first, as on screen, but here they are written even when their
        // values are empty.
        sb.append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][0]).append(": ").append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_YEAR][1]).append(newline);
        sb.append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][0]).append(": ").append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MAKE][1]).append(newline);
        sb.append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][0]).append(": ").append(VinDataHandler.vinArrayNHTSA[VinDataHandler.ID_MODEL][1]).append(newline);
        // Unlike the screen list, show-all is ignored. Every labeled row is written, including the
        // error row.
        for (int i=0; i<VinDataHandler.vinArrayNHTSA.length; i++) {
            if (VinDataHandler.vinArrayNHTSA[i] != null && VinDataHandler.vinArrayNHTSA[i][0] != null && VinDataHandler.vinArrayNHTSA[i][0].length()>0 && i!=VinDataHandler.ID_YEAR && i!=VinDataHandler.ID_MAKE && i!=VinDataHandler.ID_MODEL) 
                sb.append(VinDataHandler.vinArrayNHTSA[i][0]).append(": ").append(VinDataHandler.vinArrayNHTSA[i][1]).append(newline);
        } 
        // The text always ends with an empty line after the last field.
        sb.append(newline);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        startActivity(Intent.createChooser(sendIntent, getActivity().getResources().getString(R.string.msg_send_results)));
    }
    
    /**
     * A placeholder fragment containing a simple view.
     */
    @SuppressWarnings("unused")  
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            // Stores the section number in the fragment's arguments so the number is available
            // again when the fragment is recreated.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        /**
         * Inflates the page and fills it through ResultsActivity.populateResults. The section
         * number picks the content and the provider logo.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            int argsSectionNumber;
            View rootView = inflater.inflate(R.layout.fragment_results, container, false);
            // With no arguments, the fragment falls back to section 1, the NHTSA page.
            if (getArguments() != null)
                argsSectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            else
                argsSectionNumber = 1;

            // Check if we are showing all items and if so, expand all of them
            if (Util.getPreference(getActivity(), getResources().getString(R.string.title_show_all), "0").equals("1")) {
                // Each time a page is built with show-all on, every expandable row is set to
                // expanded again, overriding any collapse made earlier.
                for (int i=0; i<VinDataHandler.vinArrayEdmunds.length; i++)
                    if (VinDataHandler.vinArrayEdmunds[i][2] != null && VinDataHandler.vinArrayEdmunds[i][2].length() > 0)
                        VinDataHandler.vinArrayEdmunds[i][2] = "e";
            }

            // The cast requires the host to be a ResultsActivity. Filling is skipped while the
            // fragment is not attached.
            if (getActivity()!=null)
                ((ResultsActivity)getActivity()).populateResults(rootView, argsSectionNumber, 0);
            ImageButton image = rootView.findViewById(R.id.imgbtn_logo);
            // Section 1 shows the NHTSA logo and section 2 the other provider's logo. Each logo
            // opens that provider's site in the browser.
            if (argsSectionNumber==1) {
                image.setImageResource(R.drawable.nhtsa);
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.nhtsa.gov/"));
                        startActivity(intent);
                    }
                });
            }
            else if (argsSectionNumber==2) {
                image.setImageResource(R.drawable.edmunds);
                image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.edmunds.com/?id=apis"));
                        startActivity(intent);
                    }
                });
            }
            return rootView;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to its live fragment. Entries are added in instantiateItem and
         * removed in destroyItem, so the map only holds pages that currently exist.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns either a fragment the FragmentManager still holds or a new
            // one from getItem. In both cases it is recorded under its position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Drops the entry before the page is destroyed, so getRegisteredFragment stops
            // returning the old fragment.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE so that when notifyDataSetChanged() is called
            // all the items will look like they have been changed
            return POSITION_NONE;
        }

        /**
         * Returns null for a position that currently has no page.
         */
        Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
        
        /**
         * Position 0 becomes section 1 and position 1 becomes section 2, matching the keys
         * populateResults accepts.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * Returns null for any position other than 0 or 1.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.page_NHTSA);
                case 1:
                    return getResources().getString(R.string.page_edmunds);
            }
            return null;
        }
    }

    /**
     * Returns this activity. Inner classes and listeners use it in place of ResultsActivity.this.
     */
    public Activity getActivity() {
        return this;
    }

    /**
     * Runs one fetch off the main thread, chosen by option: 1 for maintenance, 2 for recalls, 3
     * for safety. It then shows either an error dialog with a retry or the matching results
     * activity.
     */
    private static class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Holds the activity weakly, so a pending task does not keep a closed screen reachable.
         * aRef.get() returns null once the activity has been collected.
         */
        private WeakReference<Activity> aRef;
        int option=0;
        Date startDate;
        
        MyAsyncTask(Activity tempActivity) {
            aRef = new WeakReference<>(tempActivity);
        }

        @Override
        protected void onPreExecute(){
            startDate = new Date();
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            final Activity activity = aRef.get();
            int returnValue=0;
            // The option is saved on the task because onPostExecute uses it to pick the result
            // screen and to rerun the same fetch on retry.
            option = params[0];
            if (option==1) {
                // Get Maintenance data
                returnValue = VinDataHandler.getMaintenance(activity);
            }
            else if (option==2) {
                // Get Recall data
                returnValue = VinDataHandler.getRecall(activity);
            }
            else if (option==3) {
                returnValue = VinDataHandler.getSafety(activity);
            }
            // Returns 0, which counts as success in onPostExecute, when option is not 1, 2 or 3.
            return returnValue;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any negative code except ERROR_BAD_REQUEST is treated as a failure.
            // ERROR_BAD_REQUEST and non-negative results both go on to open the results activity.
            final ResultsActivity result_activity = (ResultsActivity) aRef.get();
            Intent intent=null;
            // The progress dialog is hidden whatever the outcome.
            Util.hideProgressDialog();
            // See if there is an error
            if (result<0 && result!=Util.ERROR_BAD_REQUEST) {
                // A negative code not named below leaves the message empty, but the dialog still
                // appears.
                String errorMsg="";
                if (result==Util.ERROR_PERMISSION)
                    errorMsg = result_activity.getResources().getString(R.string.permission_internet);
                else if (result==Util.ERROR_INTERNET_ACCESS)
                    errorMsg = result_activity.getResources().getString(R.string.error_internet);
                else if (result==Util.ERROR_NOT_FOUND)
                    errorMsg = result_activity.getResources().getString(R.string.error_url);
                else if (result==Util.ERROR_TIMEOUT)
                    errorMsg = result_activity.getResources().getString(R.string.error_timeout);
                new AlertDialog.Builder(result_activity)
                    .setTitle("VINfo")
                    .setMessage(errorMsg)
                    .setNeutralButton(result_activity.getResources().getString(R.string.msg_retry), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                             // Retry starts a fresh task, because an AsyncTask can run only once.
                             // The new task is stored on the activity so onDestroy can cancel it.
                             result_activity.asyncTask = new MyAsyncTask(result_activity);
                             //noinspection unchecked
                             result_activity.asyncTask.execute(option);
                         }})
                    .setNegativeButton(result_activity.getResources().getString(R.string.msg_cancel_check), new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                         }})
                    .setCancelable(false)
                    .show();
            } else {    
            	// Open activity that will show the results
                if (option==1) 
                    intent=new Intent(result_activity, MaintenanceActivity.class);
                else if (option==2)
                    intent=new Intent(result_activity, RecallActivity.class);
                else if (option==3)
                    intent=new Intent(result_activity, SafetyActivity.class);
                // intent stays null for an option outside 1 to 3, and then no activity is opened.
                if (intent!=null) 
                    result_activity.startActivity(intent);
            }
        }
    }
}
