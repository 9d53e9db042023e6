/*
 * Displays the rows of VinDataHandler's shared recall array as an indented list whose groups can
 * be collapsed and expanded. populateResults walks that array and keeps the rows that are visible
 * under the current show-all flag and collapse states. It packs each kept row into a
 * separator-joined string for ListItemsAdapter. The adapter splits those strings back into name,
 * value, state and row index, and its expand button writes the new state straight into the shared
 * array before rebuilding the list. The options-menu toggle rewrites every state at once, so the
 * array decides what is shown.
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
 * Screen for the maintenance rows; it mirrors the recall screen but reads VinDataHandler's
 * maintenance array.
 */
public class MaintenanceActivity extends AppCompatActivity {
    /**
     * Created in onCreate and then destroyed, resumed and paused along with the activity, so it
     * exists before any of those callbacks run.
     */
    BannerAdView myAd;
    /**
     * When true, populateResults also lists rows whose value is empty; it starts false on every
     * launch and only onOptionsItemSelected changes it.
     */
    boolean bShowAll = false;
    /**
     * Only page 1 builds rows in populateResults; any other page yields an empty list.
     */
    int defaultPage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.title_maintenance));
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
        // Builds the first list from the shared array, scrolled to the top.
        populateResults(findViewById(android.R.id.content), defaultPage, 0);
    }

    @Override
    public void onDestroy() {
        // Destroys the ad view created in onCreate before the activity runs its own teardown.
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
        // The ad is paused before super.onPause, the reverse of onResume, which resumes it after
        // super.
        myAd.pauseAd();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_maintenance, menu);
        MenuItem mi=menu.findItem(R.id.menu_show_all);
        // The icon follows the stored preference, read with default "0", so with no saved value
        // the down arrow is shown.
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
            // Each press flips bShowAll and rewrites every row that has a non-empty state: hiding
            // sets them all to "c", showing sets them all to "e", so showing all also opens every
            // group; rows with a null or empty state are leaves and stay untouched.
            if(bShowAll) {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_down, null));
                bShowAll = false;
                for(int i=0;i<VinDataHandler.vinArrayEdmundsMaint.length;i++){
                    if(VinDataHandler.vinArrayEdmundsMaint[i][2]!=null && VinDataHandler.vinArrayEdmundsMaint[i][2].length()>0)
                        VinDataHandler.vinArrayEdmundsMaint[i][2]="c";
                }
            }
            else {
                item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_arrow_up, null));
                bShowAll = true;
                for(int i=0;i<VinDataHandler.vinArrayEdmundsMaint.length;i++){
                    if(VinDataHandler.vinArrayEdmundsMaint[i][2]!=null && VinDataHandler.vinArrayEdmundsMaint[i][2].length()>0)
                        VinDataHandler.vinArrayEdmundsMaint[i][2]="e";
                }

            }
            // Rebuilds from position 0 because the set of visible rows may have changed
            // completely.
            populateResults(getActivity().findViewById(android.R.id.content), defaultPage, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Renders the strings built by populateResults; the layout passed to super is not used because
     * getView inflates its own row layout.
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
            // A recycled row view is reused when the list offers one, so every property set below
            // must be set again on each call.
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
                // The button is shown only when the string has four fields and a non-empty third
                // one; a leaf row packs as name, value, empty, index, so fields[2] is "" and the
                // button is hidden.
                if(fields.length>3 && fields[2]!=null && fields[3]!=null && fields[2].length()>0) {
                    if(fields[2].equals("c")) {
                        expandButton.setBackgroundResource(R.drawable.btn_arrow_down);
                        expandButton.setVisibility(ImageButton.VISIBLE);
                    }
                    else if(fields[2].equals("e")) {
                        expandButton.setBackgroundResource(R.drawable.btn_arrow_up);
                        expandButton.setVisibility(ImageButton.VISIBLE);
                    }
                    // The row's index in the shared array rides on the button tag, because hidden
                    // rows make list positions differ from array indexes.
                    expandButton.setTag(fields[3]);
                }
                else {
                    expandButton.setVisibility(ImageButton.INVISIBLE);
                }
                expandButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Any failure here, such as a tag that is not a number, is swallowed
                            // by the catch below and leaves the list unchanged.
                            int iRow = Integer.parseInt((String) v.getTag());

                            if(VinDataHandler.vinArrayEdmundsMaint[iRow][2].equals("c")) {
                                VinDataHandler.vinArrayEdmundsMaint[iRow][2] = "e";
                            }
                            else if(VinDataHandler.vinArrayEdmundsMaint[iRow][2].equals("e")) {
                                VinDataHandler.vinArrayEdmundsMaint[iRow][2] = "c";
                                // Collapse all expanded rows nested below this one
                                int pLen=getPrefixLen(VinDataHandler.vinArrayEdmundsMaint[iRow][0]);
                                // Walks forward only while rows are indented deeper than the
                                // collapsed row; collapsing an unindented row at index 3 stops at
                                // the next unindented row, so its nested groups reopen collapsed
                                // later.
                                for(int x=iRow+1;x<VinDataHandler.vinArrayEdmundsMaint.length && getPrefixLen(VinDataHandler.vinArrayEdmundsMaint[x][0])>pLen;x++){
                                    if("e".equals(VinDataHandler.vinArrayEdmundsMaint[x][2])) {
                                        VinDataHandler.vinArrayEdmundsMaint[x][2] = "c";
                                    }
                                }
                            }

                            View rootView=getActivity().findViewById(android.R.id.content);
                            ListView listView=null;
                            if(rootView!=null)
                                listView = rootView.findViewById(R.id.lvResultsList);
                            if(listView!=null) {
                                // Passing the first visible position keeps the list where it was
                                // after the adapter is replaced.
                                populateResults(rootView, defaultPage, listView.getFirstVisiblePosition());
                            }
                        }
                        catch(Exception ignored){
                        }
                    }
                });
                // The indent is measured before trimming, because trim removes the spaces that
                // carry it.
                int indent=getPrefixLen(tmpVar);
                tmpVar=tmpVar.trim(); //Trim leading spaces (used to mark cells for indenting)

                ((TextView) vi.findViewById(R.id.tvVariable)).setText(tmpVar);
                ((TextView) vi.findViewById(R.id.tvValue)).setText(tmpVal);
                // 50 px of left padding per leading space; two spaces give 100 px.
                vi.findViewById(R.id.llParent).setPadding(indent * 50, 0, 40, 0);
                // Indent 0 gives -1, which is 0xFFFFFFFF, opaque white; indent 1 gives 0xFFEEEEED.
                vi.setBackgroundColor(indent * 0xffeeeeee - 1);
            }
            return vi;
        }
    }

    /**
     * Rebuilds the adapter from the shared array, then scrolls to position.
     */
    private void populateResults(View v,int page,int position){
        ListView listView = v.findViewById(R.id.lvResultsList);

        List<String>presentItems=new ArrayList<>();
        presentItems.clear();

        if(page==1){
            // bDisplay goes false after a collapsed row is listed and stays false until a row at
            // the same or shallower indent; displayIndent holds that collapsed row's indent.
            boolean bDisplay=true;
            int displayIndent=0;
            String tmpVar;
            for(int i=0;i<VinDataHandler.vinArrayEdmundsMaint.length;i++){
                if(VinDataHandler.vinArrayEdmundsMaint[i]!=null && VinDataHandler.vinArrayEdmundsMaint[i][0]!=null && VinDataHandler.vinArrayEdmundsMaint[i][0].length()>0){
                    tmpVar=VinDataHandler.vinArrayEdmundsMaint[i][0];

                    // Rows filtered out here for an empty value never re-enable display, so they
                    // neither end nor start a hidden group.
                    if(bShowAll || VinDataHandler.vinArrayEdmundsMaint[i][1].length()>0) {
                        // Hide rows nested under a collapsed row
                        if(!bDisplay && getPrefixLen(tmpVar)<=displayIndent)
                            bDisplay=true;

                        // With rows "A" (state "c"), "  B", "  C" and "D", A is listed and starts
                        // hiding at indent 0, B and C at indent 2 stay hidden, and D at indent 0
                        // shows again.
                        if(bDisplay) {
                            // A null state is packed as an empty field so the index still lands in
                            // the fourth slot.
                            if (VinDataHandler.vinArrayEdmundsMaint[i][2] != null)
                                presentItems.add(VinDataHandler.vinArrayEdmundsMaint[i][0] + "\u001C" + VinDataHandler.vinArrayEdmundsMaint[i][1] + "\u001C" + VinDataHandler.vinArrayEdmundsMaint[i][2] + "\u001C" + i);
                            else
                                presentItems.add(VinDataHandler.vinArrayEdmundsMaint[i][0] + "\u001C" + VinDataHandler.vinArrayEdmundsMaint[i][1] + "\u001C" + "\u001C" + i);
                        }
                        // Only a row that was itself listed can start hiding, so a collapsed row
                        // inside a hidden group does not move displayIndent.
                        if(bDisplay && VinDataHandler.vinArrayEdmundsMaint[i][2]!=null && VinDataHandler.vinArrayEdmundsMaint[i][2].equals("c")){
                            bDisplay=false;
                            displayIndent=getPrefixLen(VinDataHandler.vinArrayEdmundsMaint[i][0]);
                        }
                    }
                }
            }
        }
        listView.setAdapter(new ListItemsAdapter(presentItems));
        // setSelection runs after setAdapter because the new adapter resets the scroll position.
        listView.setSelection(position);  //scrollfix
        listView.setLongClickable(true);
        // The listener is attached again on every rebuild, on the same ListView.
        listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Reads back the trimmed text shown in the row, so the copy is "name: value"
                // without the indent spaces.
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
     * Returns this so the inner adapter and anonymous listeners reach the activity the same way.
     */
    public Activity getActivity(){
        return this;
    }

    private int getPrefixLen(String s){
        if(s==null) return 0;
        int n=0;
        // Counts leading space characters only: "  Oil" gives 2, null gives 0, and a string of
        // only spaces gives its own length.
        while(n<s.length() && s.charAt(n)==' ')
            n++;
        return n;
    }
}
