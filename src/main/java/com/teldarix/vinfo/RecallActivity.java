/*
 * Displays the rows of VinDataHandler's shared recall array as an indented list with collapsible
 * groups, mirroring the maintenance screen. populateResults filters the array by the show-all flag
 * and each row's collapse state and joins each kept row's name, value, state and array index into
 * one separator-joined string. ListItemsAdapter splits these strings to draw each row, indents it
 * by its leading spaces, and wires an expand button. That button, like the menu toggle, changes
 * states in the shared array and then calls populateResults again, so list content is always
 * rebuilt from the array.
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

/**
 * Screen for the recall rows; apart from its layout, title, menu and array it matches the
 * maintenance screen.
 */
public class RecallActivity extends AppCompatActivity {
    /**
     * Made in onCreate and then destroyed, resumed and paused together with the activity's
     * lifecycle.
     */
    BannerAdView myAd;
    /**
     * True means rows with an empty value are also listed; it is false at each launch and only the
     * menu handler flips it.
     */
    boolean bShowAll = false;
    /**
     * populateResults fills rows only for page 1; other pages leave the list empty.
     */
    int defaultPage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recall);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_recall));
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        myAd = new BannerAdView(this);
        // The first build starts at position 0.
        populateResults(findViewById(android.R.id.content), defaultPage, 0);
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before super.onDestroy completes the activity teardown.
        myAd.destroyAd();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        myAd.resumeAd();
    }

    @Override
    public void onPause(){
        // Paused before super.onPause, whereas onResume resumes it after super.
        myAd.pauseAd();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recall, menu);
        MenuItem mi=menu.findItem(R.id.menu_show_all);
        // Uses the stored preference with default "0", so when nothing is saved the icon is the
        // down arrow.
        String sShowAll= Util.getPreference(getActivity(),getResources().getString(R.string.title_show_all),"0");
        if(sShowAll.equals("1"))
            mi.setIcon(ResourcesCompat.getDrawable(getResources(),R.drawable.btn_arrow_up,null));
        else
            mi.setIcon(ResourcesCompat.getDrawable(getResources(),R.drawable.btn_arrow_down,null));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_show_all) {
            // Toggling also rewrites each non-empty state in the recall array, all to "c" when
            // hiding and all to "e" when showing, so show-all opens every group; null or empty
            // states mark leaf rows and are left as they are.
            if(bShowAll) {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));
                bShowAll = false;
                for(int i=0;i<VinDataHandler.vinArrayEdmundsRecall.length;i++){
                    if(VinDataHandler.vinArrayEdmundsRecall[i][2]!=null && VinDataHandler.vinArrayEdmundsRecall[i][2].length()>0)
                        VinDataHandler.vinArrayEdmundsRecall[i][2]="c";
                }
            }
            else {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
                bShowAll = true;
                for(int i=0;i<VinDataHandler.vinArrayEdmundsRecall.length;i++){
                    if(VinDataHandler.vinArrayEdmundsRecall[i][2]!=null && VinDataHandler.vinArrayEdmundsRecall[i][2].length()>0)
                        VinDataHandler.vinArrayEdmundsRecall[i][2]="e";
                }

            }
            // Starts at position 0 since the visible set may differ entirely after the toggle.
            populateResults(getActivity().findViewById(android.R.id.content), defaultPage, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns each packed string into a row view; getView inflates its own layout, so the simple
     * layout handed to super goes unused.
     */
    private class ListItemsAdapter extends ArrayAdapter<String> {
        List<String>gItems;
        ListItemsAdapter(List<String>items) {
            super(getActivity(), android.R.layout.simple_list_item_1, items);
            gItems=items;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView,
                            @NonNull ViewGroup parent) {
            // Recycled views keep old properties, which is why visibility, background, tag, text
            // and padding are all set again below.
            View vi=convertView;
            if (vi == null)
                vi = getActivity().getLayoutInflater().inflate(R.layout.results_list_items, parent, false);

            if(gItems.size()>position && gItems.get(position)!=null){
                // Fields: name, value, expand state ("c" collapsed / "e" expanded), row index
                String[]fields=gItems.get(position).split("\u001C");

                String tmpVar="",tmpVal="";

                if(fields.length>0)
                    tmpVar=fields[0];
                if(fields.length>1)
                    tmpVal=fields[1];
                ImageButton expandButton=vi.findViewById(R.id.btnExpand);
                // Needs four fields and a non-empty state; a row packed with a null state splits
                // into name, value, "", index, so its button is made invisible.
                if(fields.length>3 && fields[2]!=null && fields[3]!=null && fields[2].length()>0) {
                    if(fields[2].equals("c")) {
                        expandButton.setBackgroundResource(R.drawable.btn_arrow_down);
                        expandButton.setVisibility(ImageButton.VISIBLE);
                    }
                    else if(fields[2].equals("e")) {
                        expandButton.setBackgroundResource(R.drawable.btn_arrow_up);
                        expandButton.setVisibility(ImageButton.VISIBLE);
                    }
                    // Stores the array index, not the list position, since collapsed groups remove
                    // rows and shift positions.
                    expandButton.setTag(fields[3]);
                }
                else {
                    expandButton.setVisibility(ImageButton.INVISIBLE);
                }
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // A non-numeric tag or any other exception ends in the empty catch
                            // below, and the list is left as it was.
                            int iRow = Integer.parseInt((String) v.getTag());

                            if(VinDataHandler.vinArrayEdmundsRecall[iRow][2].equals("c")) {
                                VinDataHandler.vinArrayEdmundsRecall[iRow][2] = "e";
                            }
                            else if(VinDataHandler.vinArrayEdmundsRecall[iRow][2].equals("e")) {
                                VinDataHandler.vinArrayEdmundsRecall[iRow][2] = "c";
                                // Collapse all expanded rows nested below this one
                                int pLen=getPrefixLen(VinDataHandler.vinArrayEdmundsRecall[iRow][0]);
                                // Stops at the first row no deeper than the collapsed one;
                                // collapsing a row with two leading spaces closes expanded rows
                                // with three or more spaces until a row with two or fewer appears.
                                for(int x=iRow+1;x<VinDataHandler.vinArrayEdmundsRecall.length && getPrefixLen(VinDataHandler.vinArrayEdmundsRecall[x][0])>pLen;x++){
                                    if("e".equals(VinDataHandler.vinArrayEdmundsRecall[x][2])) {
                                        VinDataHandler.vinArrayEdmundsRecall[x][2] = "c";
                                    }
                                }
                            }

                            View rootView=getActivity().findViewById(android.R.id.content);
                            ListView listView=null;
                            if(rootView!=null)
                                listView = rootView.findViewById(R.id.lvResultsList);
                            if(listView!=null) {
                                // The current first visible position is passed so the rebuilt list
                                // does not jump to the top.
                                populateResults(rootView, defaultPage, listView.getFirstVisiblePosition());
                            }
                        }
                        catch(Exception ignored){
                        }
                    }
                });
                // Must run before trim, which strips the leading spaces the indent is counted
                // from.
                int indent=getPrefixLen(tmpVar);
                tmpVar=tmpVar.trim(); //Trim leading spaces (used to mark cells for indenting)

                ((TextView) vi.findViewById(R.id.tvVariable)).setText(tmpVar);
                ((TextView) vi.findViewById(R.id.tvValue)).setText(tmpVal);
                // Left padding is 50 px per leading space, e.g. 3 spaces give 150 px.
                vi.findViewById(R.id.llParent).setPadding(indent * 50, 0, 40, 0);
                // An unindented row gets -1, that is 0xFFFFFFFF, opaque white; one space gives
                // 0xFFEEEEED.
                vi.setBackgroundColor(indent * 0xffeeeeee - 1);
            }
            return vi;
        }
    }

    /**
     * Replaces the list's adapter with one built from the current recall array, then moves to
     * position.
     */
    private void populateResults(View v,int page,int position){
        ListView listView = v.findViewById(R.id.lvResultsList);

        List<String>presentItems=new ArrayList<>();
        presentItems.clear();

        if(page==1){
            // bDisplay and displayIndent track the open hidden group: the indent of the last
            // listed collapsed row, hidden through until a row at that indent or less.
            boolean bDisplay=true;
            int displayIndent=0;
            String tmpVar;
            for(int i=0;i<VinDataHandler.vinArrayEdmundsRecall.length;i++){
                if(VinDataHandler.vinArrayEdmundsRecall[i]!=null && VinDataHandler.vinArrayEdmundsRecall[i][0]!=null && VinDataHandler.vinArrayEdmundsRecall[i][0].length()>0){
                    tmpVar=VinDataHandler.vinArrayEdmundsRecall[i][0];

                    // Rows dropped for an empty value skip the group check entirely, so they never
                    // end a hidden group.
                    if(bShowAll || VinDataHandler.vinArrayEdmundsRecall[i][1].length()>0) {
                        // Hide rows nested under a collapsed row
                        if(!bDisplay && getPrefixLen(tmpVar)<=displayIndent)
                            bDisplay=true;

                        // E.g. with "X" collapsed followed by "  Y" and "Z", X is listed, Y at
                        // indent 2 is hidden, and Z at indent 0 ends the group and is listed.
                        if(bDisplay) {
                            // A null state becomes an empty field so the array index stays the
                            // fourth field.
                            if (VinDataHandler.vinArrayEdmundsRecall[i][2] != null)
                                presentItems.add(VinDataHandler.vinArrayEdmundsRecall[i][0] + "\u001C" + VinDataHandler.vinArrayEdmundsRecall[i][1] + "\u001C" + VinDataHandler.vinArrayEdmundsRecall[i][2] + "\u001C" + i);
                            else
                                presentItems.add(VinDataHandler.vinArrayEdmundsRecall[i][0] + "\u001C" + VinDataHandler.vinArrayEdmundsRecall[i][1] + "\u001C" + "\u001C" + i);
                        }
                        // Only listed rows can open a hidden group, so a collapsed child inside a
                        // hidden parent leaves displayIndent alone.
                        if(bDisplay && VinDataHandler.vinArrayEdmundsRecall[i][2]!=null && VinDataHandler.vinArrayEdmundsRecall[i][2].equals("c")){
                            bDisplay=false;
                            displayIndent=getPrefixLen(VinDataHandler.vinArrayEdmundsRecall[i][0]);
                        }
                    }
                }
            }
        }
        listView.setAdapter(new ListItemsAdapter(presentItems));
        // Called after setAdapter because setting a new adapter moves the list back to its start.
        listView.setSelection(position);  //scrollfix
        listView.setLongClickable(true);
        // Set again on each rebuild; it replaces the previous listener on the same ListView.
        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Uses the trimmed texts shown on screen, giving "name: value" with no indent
                // spaces.
                String sStatus=((TextView) v.findViewById(R.id.tvVariable)).getText().toString().trim()+": "+((TextView) v.findViewById(R.id.tvValue)).getText().toString().trim();
                Toast.makeText(getActivity(), sStatus+"\n"+getActivity().getResources().getString(R.string.msg_copied_clipboard), Toast.LENGTH_LONG).show();
                ClipboardManager cm=(ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);// Gets a handle to the clipboard service.
                ClipData cd=ClipData.newPlainText("VINfo:",sStatus); // Creates a new text clip to put on the clipboard
                if(cm!=null)
                    cm.setPrimaryClip(cd); // Set the clipboard's primary clip.
                return true;
            }
        });
    }

    /**
     * Lets the inner adapter and listeners reach this activity through one call.
     */
    public Activity getActivity(){
        return this;
    }

    private int getPrefixLen(String s){
        if(s==null) return 0;
        int n=0;
        // Counts leading spaces only; "   Fuel" gives 3, null gives 0, and a string of only spaces
        // returns its length.
        while(n<s.length() && s.charAt(n)==' ')
            n++;
        return n;
    }

}
