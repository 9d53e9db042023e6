package com.teldarix.vinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

// Handles data operations related to VIN lookup.

class VinDataHandler
{
    private static List<String> vinRecentsBackup = new ArrayList<>();
    private static List<String> vinFavoritesBackup = new ArrayList<>();

    // Export-related.
    private static final int REQUEST_CODE_IMPORT = 1;
    private static final String ENCRYPTION_ALGORITHM = "AES";   // Encryption algorithm.
    private static final String ENCRYPTION_MODE = "CBC";        // Encryption mode.
    private static final String ENCRYPTION_PADDING = "PKCS5Padding";    // Encryption padding.

    static int vinCheck(Activity act, String enteredVin)
    {
        int nhtsaCheck;
        int edmundsCheck;
        String nhtsaStatus = "";
        String edmundsStatus = "";
        int netOK = 0;

        getVinUrl(act);

        netOK = GetHttpData.netCheck(act);
        if (netOK != 0)
            return netOK;

        vinWeRan = enteredVin;

        // Replace [VIN] in the URL with the entered value.
        // Initialize arrays before trying to get the data.
        try
        {
            vinArrayNHTSA = new String[vinArraySize][2];
            GetHttpData dataGet = new GetHttpData();
            nhtsaCheck = dataGet.get(vinUrlNHTSA.replace("[VIN]", enteredVin));
            // If the get was successful, get the data and parse it.
            if (nhtsaCheck >= 0)
                parseXMLAndStoreItNHTSA(dataGet.getResponse());
        }
        catch (Exception e)
        {
            nhtsaCheck = Util.ERROR_NOT_FOUND;
        }

        if (nhtsaCheck < 0)
        {
            if (nhtsaCheck == Util.ERROR_PERMISSION)
                nhtsaStatus = "ERROR:" + act.getResources().getString(R.string.permission_internet);
            else if (nhtsaCheck == Util.ERROR_INTERNET_ACCESS)
                nhtsaStatus = "ERROR:" + act.getResources().getString(R.string.error_internet);
            else if (nhtsaCheck == Util.ERROR_NOT_FOUND)
                nhtsaStatus = "ERROR:" + act.getResources().getString(R.string.error_url);
            else if (nhtsaCheck == Util.ERROR_TIMEOUT)
                nhtsaStatus = "ERROR:" + act.getResources().getString(R.string.error_timeout);

            parseXMLAndStoreItNHTSA(nhtsaStatus);
        }

        // Replace [VIN] in the URL with the entered value.
        // Initialize arrays before trying to get the data.
        GetHttpData dataGet = new GetHttpData();
        edmundsCheck = Util.ERROR_NOT_FOUND;
        try
        {
            vinArrayEdmunds = new String[vinArraySize][3];
            vinArrayEdmundsModelYearID.clear();
            vinArrayEdmundsStylesID.clear();

            String url = vinUrlEdmunds.replace("[VIN]", enteredVin);
            // Turn any &amp; back into a plain &.
            url = url.replace("&amp;", "&");
            edmundsCheck = dataGet.get(url);
        }
        catch (Exception e) {}

        // If the get was successful OR zero results, or a URL error still returned data, use the data.
        if (edmundsCheck >= 0 || edmundsCheck == Util.ERROR_BAD_REQUEST || (edmundsCheck == Util.ERROR_NOT_FOUND && dataGet.getResponse().length() > 0))
            edmundsStatus = dataGet.getResponse();
        // Otherwise store the matching error message instead.
        else
        {
            if (edmundsCheck == Util.ERROR_PERMISSION)
                edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.permission_internet) + "\"}";
            else if (edmundsCheck == Util.ERROR_INTERNET_ACCESS)
                edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_internet) + "\"}";
            else if (edmundsCheck == Util.ERROR_NOT_FOUND)
                edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
            else if (edmundsCheck == Util.ERROR_TIMEOUT)
                edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_timeout) + "\"}";
        }
        parseJSONAndStoreItEdmunds(edmundsStatus);

        if (nhtsaCheck < 0 && edmundsCheck < 0)
            return edmundsCheck;
        else
            return 0;
    }

    // Initiate the maintenance.
    static int getMaintenance(Activity act)
    {
        int edmundsCheck;
        String edmundsStatus = "";
        int netOK = 0;

        getVinUrl(act);

        netOK = GetHttpData.netCheck(act);
        if (netOK != 0)
            return netOK;

        // Replace [MYID] in the URL with the model year ID.
        // Initialize arrays before trying to get the data.
        try
        {
            vinArrayEdmundsMaint = new String[vinArraySize][3];
            GetHttpData dataGet = new GetHttpData();

            String url = vinUrlEdmundsMaint.replace("[MYID]", modelYearID);
            // Turn any &amp; back into a plain &.
            url = url.replace("&amp;", "&");
            edmundsCheck = dataGet.get(url);

            // If the get was successful OR zero results, get the data and parse it.
            if (edmundsCheck >= 0 || edmundsCheck == Util.ERROR_BAD_REQUEST)
                edmundsStatus = dataGet.getResponse();
            // Otherwise store the matching error message instead.
            else
            {
                if (edmundsCheck == Util.ERROR_PERMISSION)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.permission_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_INTERNET_ACCESS)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_NOT_FOUND)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
                else if (edmundsCheck == Util.ERROR_TIMEOUT)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_timeout) + "\"}";
            }
        }
        catch (Exception e)
        {
            // Defaults to a URL error.
            edmundsCheck = Util.ERROR_NOT_FOUND;
            edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
        }
        parseJSONAndStoreItEdmundsMaint(edmundsStatus);

        if (edmundsCheck < 0)
            return edmundsCheck;
        else
            return 0;
    }

    // Initiate the recall.
    static int getRecall(Activity act)
    {
        int edmundsCheck;
        String edmundsStatus = "";
        int netOK = 0;

        getVinUrl(act);

        netOK = GetHttpData.netCheck(act);
        if (netOK != 0)
            return netOK;

        // Replace [MYID] in the URL with the model year ID.
        // Initialize arrays before trying to get the data.
        try
        {
            vinArrayEdmundsRecall = new String[vinArraySize][3];
            GetHttpData dataGet = new GetHttpData();

            String url = vinUrlEdmundsRecall.replace("[MYID]", modelYearID);
            // Turn any &amp; back into a plain &.
            url = url.replace("&amp;", "&");
            edmundsCheck = dataGet.get(url);

            // If the get was successful OR zero results, get the data and parse it.
            if (edmundsCheck >= 0 || edmundsCheck == Util.ERROR_BAD_REQUEST)
                edmundsStatus = dataGet.getResponse();
                // Otherwise store the matching error message instead.
            else
            {
                if (edmundsCheck == Util.ERROR_PERMISSION)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.permission_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_INTERNET_ACCESS)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_NOT_FOUND)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
                else if (edmundsCheck == Util.ERROR_TIMEOUT)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_timeout) + "\"}";
            }
        }
        catch (Exception e)
        {
            // Defaults to a URL error.
            edmundsCheck = Util.ERROR_NOT_FOUND;
            edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
        }
        parseJSONAndStoreItEdmundsRecall(edmundsStatus);

        if (edmundsCheck < 0)
            return edmundsCheck;
        else
            return 0;
    }

    // Initiate the safety.
    static int getSafety(Activity act)
    {
        int edmundsCheck;
        String edmundsStatus = "";
        int netOK = 0;

        getVinUrl(act);

        netOK = GetHttpData.netCheck(act);
        if (netOK != 0)
            return netOK;

        // Replace [STYLEID] in the URL with the style ID.
        // Initialize arrays before trying to get the data.
        try
        {
            vinArrayEdmundsSafety = new String[vinArraySize][3];
            GetHttpData dataGet = new GetHttpData();

            String url = vinUrlEdmundsSafety.replace("[STYLEID]", styleID);
            // Turn any &amp; back into a plain &.
            url = url.replace("&amp;", "&");
            edmundsCheck = dataGet.get(url);

            // If the get was successful OR zero results, get the data and parse it.
            if (edmundsCheck >= 0 || edmundsCheck == Util.ERROR_BAD_REQUEST)
                edmundsStatus = dataGet.getResponse();
                // Otherwise store the matching error message instead.
            else
            {
                if (edmundsCheck == Util.ERROR_PERMISSION)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.permission_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_INTERNET_ACCESS)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_internet) + "\"}";
                else if (edmundsCheck == Util.ERROR_NOT_FOUND)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
                else if (edmundsCheck == Util.ERROR_TIMEOUT)
                    edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_timeout) + "\"}";
            }
        }
        catch (Exception e)
        {
            // Defaults to a URL error.
            edmundsCheck = Util.ERROR_NOT_FOUND;
            edmundsStatus = "{ERROR:\"" + act.getResources().getString(R.string.error_url) + "\"}";
        }
        parseJSONAndStoreItEdmundsSafety(edmundsStatus);

        if (edmundsCheck < 0)
            return edmundsCheck;
        else
            return 0;
    }

    // ------------------------------------------------------------------------
    // isBadVin
    // Checks to see if the VIN is probably garbage.
    // Counts the filled-in NHTSA and Edmunds values; an Edmunds BAD_REQUEST ends the count.
    // One value or less means the VIN is bad.
    // ------------------------------------------------------------------------
    static boolean isBadVin()
    {
        int cnt = 0;

        for (String[] aVinArrayNHTSA : vinArrayNHTSA)
            if (aVinArrayNHTSA != null && aVinArrayNHTSA[1] != null && aVinArrayNHTSA[1].length() != 0)
                cnt++;

        for (int i = 0; i < vinArrayEdmunds.length; i++)
        {
            if (vinArrayEdmunds[i] != null && vinArrayEdmunds[i][1] != null && vinArrayEdmunds[i][1].length() != 0)
            {
                // A bad request response stops the count.
                if (vinArrayEdmunds[i][1].equals("BAD_REQUEST"))
                    break;
                cnt++;
            }
        }

        return cnt <= 1;
    }

    // ------------------------------------------------------------------------
    // parseXMLAndStoreItNHTSA
    // This is the heavy-duty XML parser engine.
    // ------------------------------------------------------------------------
    private static void parseXMLAndStoreItNHTSA(String xmlData)
    {
        // Null data is bad.
        if (xmlData == null || xmlData.length() == 0)
            return;

        // Very important to inform the data handler that an error has occurred.
        // We put it in the array position we never use to make it easy.
        if (xmlData.startsWith("ERROR:"))
        {
            vinArrayNHTSA[ID_ERROR][0] = "ERROR";
            vinArrayNHTSA[ID_ERROR][1] = xmlData.substring(6);
            return;
        }

        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            // True parses ALL XML namespaces, false parses NO XML namespaces.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            // Use StringReader since we have the XML data not a file.
            parser.setInput(new StringReader(xmlData));

            // Pick the VariableId, Variable and Value out of each DecodedVariable block.
            String itemID = "";
            String tagName;
            String text = null;
            String itemName = "";
            String itemValue = "";

            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT)
            {
                tagName = parser.getName();

                if (event == XmlPullParser.START_TAG)
                {
                    if (tagName.equals("DecodedVariable"))
                    {
                        event = parser.next();
                        while (event != XmlPullParser.END_DOCUMENT)
                        {
                            tagName = parser.getName();

                            if (event == XmlPullParser.TEXT)
                                text = parser.getText();
                            else if (event == XmlPullParser.END_TAG)
                            {
                                switch (tagName)
                                {
                                    case "VariableId":
                                        itemID = text;
                                        break;
                                    case "Variable":
                                        itemName = text;
                                        break;
                                    case "Value":
                                        itemValue = text;
                                        break;
                                }
                                // The end of the block is reached.
                                if (tagName.equals("DecodedVariable"))
                                    break;
                                text = "";
                            }
                            event = parser.next();
                        }

                        // Now we have all the data declared as strings, and we can put it in the array.
                        vinPopulatorNHTSA(itemID, itemName, itemValue);

                        itemID = "";
                        itemName = "";
                        itemValue = "";
                    }
                }
                event = parser.next();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Takes the values as parsed, and adds them into that array.
    private static void vinPopulatorNHTSA(String itemID, String itemName, String itemValue)
    {
        try
        {
            int num = Integer.parseInt(itemID);
            // Normal validity check.
            if (num < 0 || num >= vinArraySize)
                return;
            vinArrayNHTSA[num][0] = itemName;
            vinArrayNHTSA[num][1] = itemValue;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------
    // parseJSONAndStoreItEdmunds
    // This is the heavy-duty JSON parser engine.
    // ------------------------------------------------------------------------
    private static void parseJSONAndStoreItEdmunds(String jsonData)
    {
        try
        {
            JSONObject rootJSONObject = new JSONObject(jsonData);

            // First put the year from the "years" array at the top.
            addJsonArrayString(rootJSONObject, "years", "year", "Year", 0, false);

            // Fill the rest of the Edmunds array.
            addJsonObject(rootJSONObject, "", 1, 1);
        }
        catch (Exception ex) {}
    }

    // Maintenance parse.
    private static void parseJSONAndStoreItEdmundsMaint(String jsonData)
    {
        try
        {
            JSONObject rootJSONObject = new JSONObject(jsonData);

            // Fill the maintenance array.
            addJsonObject(rootJSONObject, "", 0, 2);
        }
        catch (Exception ex) {}
    }

    // Recall parse.
    private static void parseJSONAndStoreItEdmundsRecall(String jsonData)
    {
        try
        {
            JSONObject rootJSONObject = new JSONObject(jsonData);
            // Fill the recall array.
            addJsonObject(rootJSONObject, "", 0, 3);
        }
        catch (Exception ex) {}
    }

    // Safety parse.
    private static void parseJSONAndStoreItEdmundsSafety(String jsonData)
    {
        try
        {
            JSONObject rootJSONObject = new JSONObject(jsonData);
            // Fill the safety array.
            addJsonObject(rootJSONObject, "", 0, 4);
        }
        catch (Exception ex) {}
    }

    // This function expands out all levels of data from a JSON object.
    // Note that this is a recursive function.
    private static int addJsonObject(JSONObject localJSONObject, String indent, int index, int arrayNum)
    {
        JSONObject thisJSONObject;
        JSONArray thisJSONArray;
        String thisValue = "";

        for (Iterator<String> iter = localJSONObject.keys(); iter.hasNext(); )
        {
            String key = iter.next();

            // Try the value as an object first, then as an array, and last as a plain string.
            try
            {
                thisJSONObject = localJSONObject.getJSONObject(key);
                // Row where this object starts.
                int count = index;

                // Use the object's "name" as the value if it has one, otherwise leave it blank.
                try
                {
                    String name = thisJSONObject.getString("name");
                    index++;
                    addToArray(index - 1, indent + capitalize(key), indent + name, "", arrayNum);
                }
                catch (Exception e0)
                {
                    try
                    {
                        index++;
                        addToArray(index - 1, indent + capitalize(key), " ", "", arrayNum);
                    }
                    catch (Exception ignored) {}
                }

                // Recurse through this object, and mark the start row if anything was added below it.
                try
                {
                    index = addJsonObject(thisJSONObject, indent + " ", index, arrayNum);

                    if (index - count > 1)
                        addToArray(count, null, null, "c", arrayNum);
                }
                catch (Exception e1) {}
            }
            catch (Exception e0f)
            {
                // If it got this far, it's not another object.
                // Attempt to get the JSON array this time.
                try
                {
                    thisJSONArray = localJSONObject.getJSONArray(key);

                    if (thisJSONArray.length() > 0)
                    {
                        for (int ja = 0; ja < thisJSONArray.length(); ja++)
                        {
                            // Row where this element starts.
                            int count = index;

                            try
                            {
                                thisJSONObject = thisJSONArray.getJSONObject(ja);
                            }
                            catch (Exception eArray)
                            {
                                // For the arrays with un-named objects, we're going to get the string and output it.
                                try
                                {
                                    String value = thisJSONArray.getString(ja);
                                    if (!key.equals("id"))
                                    {
                                        index++;
                                        addToArray(index - 1, indent + capitalize(key), value, "", arrayNum);
                                    }
                                } catch (Exception ei) {}
                                continue;
                            }

                            try
                            {
                                if (thisJSONObject.has("name"))
                                {
                                    // The "name" tag is the data name, as opposed to a tag name.
                                    String name = thisJSONObject.getString("name");
                                    index++;
                                    addToArray(index - 1, indent + capitalize(key), name, "", arrayNum);
                                }
                                else if (thisJSONObject.has("category"))
                                {
                                    // Find a category rather than name...
                                    String name = thisJSONObject.getString("category");
                                    index++;
                                    addToArray(index - 1, indent + capitalize(key), "Category: " + name, "", arrayNum);
                                }
                                else
                                {
                                    String name;
                                    String desc;
                                    switch (key)
                                    {
                                        // Maintenance: the action is the label, the item the value.
                                        case "actionHolder":
                                            name = thisJSONObject.getString("action");
                                            desc = thisJSONObject.getString("item");
                                            index++;
                                            addToArray(index - 1, indent + capitalize(name), desc, "", arrayNum);
                                            break;

                                        // Recall: the recall number is the label, the component the value.
                                        case "recallHolder":
                                            name = thisJSONObject.getString("recallNumber");
                                            desc = thisJSONObject.getString("componentDescription");
                                            index++;
                                            addToArray(index - 1, indent + capitalize(name), desc, "", arrayNum);
                                            break;

                                        default:
                                            // Not a name or object we are looking for.
                                            index++;
                                            addToArray(index - 1, indent + capitalize(key), " ", "", arrayNum);
                                            break;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                try
                                {
                                    index++;
                                    addToArray(index - 1, indent + capitalize(key), " ", "", arrayNum);
                                }
                                catch (Exception e3) {}
                            }

                            // Keep the model year IDs for the maintenance and recall lookups.
                            try
                            {
                                if (arrayNum == 1)
                                {
                                    if (key.equals("years"))
                                    {
                                        String id = thisJSONObject.getString("id");
                                        // The strange delimiter is so we can find it later.
                                        String year = thisJSONObject.getString("year");
                                        vinArrayEdmundsModelYearID.add(id + '\u001c' + year);
                                    }
                                }
                            } catch (Exception ev) {}

                            // Keep the style IDs for the safety lookup.
                            try
                            {
                                if (arrayNum == 1)
                                {
                                    if (key.equals("styles"))
                                    {
                                        String id = thisJSONObject.getString("id");
                                        String name = thisJSONObject.getString("name");
                                        // The strange delimiter is so we can find it later.
                                        vinArrayEdmundsStylesID.add(id + '\u001c' + name);
                                    }
                                }
                            } catch (Exception ev) {}

                            // Recurse through this element, and mark the start row if anything was added below it.
                            try
                            {
                                index = addJsonObject(thisJSONObject, indent + " ", index, arrayNum);
                                if (index - count > 1)
                                    addToArray(count, null, null, "c", arrayNum);
                            }
                            catch (Exception e1) {}
                        }
                    }
                }
                catch (Exception e1f)
                {
                    // If it got this far, it's not an array either.
                    // Now it's the string names that apply to all other JSON objects.
                    try
                    {
                        thisValue = localJSONObject.getString(key);
                        // Skip this parameter.
                        if (key.equals("id"))
                            continue;
                        // Skip this parameter.
                        if (key.equals("name"))     // Already used from above.
                            continue;
                        // Skip this parameter.
                        if (key.equals("category"))     // Already used from above.
                            continue;

                        index++;
                        addToArray(index - 1, indent + capitalize(key), thisValue, "", arrayNum);
                    }
                    catch (Exception ignored1) {}
                }
            }
        }

        return index;
    }

    private static void addToArray(int row, String name, String value, String state, int arrayNum)
    {
        if (arrayNum == 1)
        {
            if (name != null) {vinArrayEdmunds[row][0] = name;}
            if (value != null) {vinArrayEdmunds[row][1] = value;}
            if (state != null) {vinArrayEdmunds[row][2] = state;}
        }
        else if (arrayNum == 2)
        {
            if (name != null) {vinArrayEdmundsMaint[row][0] = name;}
            if (value != null) {vinArrayEdmundsMaint[row][1] = value;}
            if (state != null) {vinArrayEdmundsMaint[row][2] = state;}
        }
        else if (arrayNum == 3)
        {
            if (name != null) {vinArrayEdmundsRecall[row][0] = name;}
            if (value != null) {vinArrayEdmundsRecall[row][1] = value;}
            if (state != null) {vinArrayEdmundsRecall[row][2] = state;}
        }
        else if (arrayNum == 4)
        {
            if (name != null) {vinArrayEdmundsSafety[row][0] = name;}
            if (value != null) {vinArrayEdmundsSafety[row][1] = value;}
            if (state != null) {vinArrayEdmundsSafety[row][2] = state;}
        }
    }

    // Stores the value of the element called nameToFind under the given label.
    private static void addJsonString(JSONObject localJSONObject, String nameToFind, String newString, int position)
    {
        String thisValue = "";

        // Get the tag's value.
        try
        {
            thisValue = localJSONObject.getString(nameToFind);
        }
        catch (Exception ignored) {}

        // Default or real value.
        vinArrayEdmunds[position][0] = newString;
        vinArrayEdmunds[position][1] = thisValue;
    }

    // Reads the first object of the named array: either the one value named toFind, or all of its values.
    private static void addJsonArrayString(JSONObject root, String arrayName, String toFind,
                                           String newString, int count, boolean addOnError)
    {
        int i = count;
        JSONObject t;
        String thisValue = "";

        // First we get the JSON array, and then we get the first JSON object within the array.
        try
        {
            JSONArray wholeArray = root.getJSONArray(arrayName);

            // Nothing to do for an empty array.
            if (wholeArray.length() <= 0)
                return;

            t = wholeArray.getJSONObject(0);

            // If the string is specified, grab it.
            if (toFind != null)
            {
                addJsonString(t, toFind, newString, i++);
                return;
            }

            // Otherwise, grab all values of the object.
            for (Iterator<String> titer = t.keys(); titer.hasNext(); )
            {
                String tkey = titer.next();

                thisValue = t.getString(tkey);
                vinArrayEdmunds[i][0] = newString + ": " + tkey;
                vinArrayEdmunds[i][1] = thisValue;
                i++;
            }
            return;
        }
        catch (Exception ignored) {}

        // On failure, optionally store the last value read under the plain label.
        if (addOnError)
        {
            vinArrayEdmunds[i][0] = newString;
            vinArrayEdmunds[i][1] = thisValue;
        }
    }

    // Set first letter to upper case.
    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
            return s;
        if (s.length() == 1)
            return s.toUpperCase();
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    static void restoreRecents(Activity act)
    {
        // Do we HAVE any recent searches?
        String r = Util.getPreference(act, "vinRecents", "");
        if (r.length() > 0)
        {
            String[] vr = r.split("\u001c");
            if (vr.length > 0)
            {
                vinRecents.clear();
                for (String aVr : vr)
                    try
                    {
                        vinRecents.add(aVr);
                    } catch (Exception ignored) {}
            }
        }
    }

    static void saveRecents(Activity act)
    {
        // Take the recents and put them into one string.
        // Adds in the unusual delimiter char that should never be in the string.
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < vinRecents.size(); i++)
            r.append(vinRecents.get(i)).append("\u001c");
        Util.savePreference(act, "vinRecents", r.toString());
    }

    static void addRecent(String foundRecent, boolean toTop)
    {
        // Split the recent entry at the official delimiter.
        String[] rrArray = foundRecent.split("\u001e");   // In case we have the extra added in...
        String rrVin = "";
        if (rrArray.length > 0)
            rrVin = rrArray[0];
        if (rrVin.equals(""))
            return;

        try
        {
            for (int i = 0; i < vinRecents.size(); i++)
            {
                rrArray = vinRecents.get(i).split("\u001e");
                if (rrArray.length > 0)
                    if (rrArray[0].equals(rrVin))
                    {
                        vinRecents.remove(i);   // Remove the OLD duplicated entry.
                        break;
                    }
            }
        } catch (Exception ignored) {}

        if (toTop)
            vinRecents.add(0, foundRecent);
        else
            vinRecents.add(foundRecent);

        // Keep only the most recent in the list.
        if (vinRecents.size() > MAX_RECENT)
        {
            // Pop the last recent off the stack.
            int last = vinRecents.size();
            vinRecents.remove(last - 1);
        }
    }

    static void removeRecent(String foundRecent)
    {
        try
        {
            // Save off current search before we delete it.
            // Yes this is a complete whole array size copy. wtf not.
            vinRecentsBackup = new ArrayList<>(vinRecents);

            for (int i = 0; i < vinRecents.size(); i++)
            {
                String c = vinRecents.get(i);
                String[] cc = c.split("\u001e");   // In case we have the extra added in...
                String cv = "";

                if (cc.length > 0)
                    cv = cc[0];
                if (cc.length > 0 && cv.equals(foundRecent))
                {
                    vinRecents.remove(i);
                    break;
                }
            }
        }
        catch (Exception ignored) {}
    }

    static void clearRecents()
    {
        // Save off current search before we delete it.
        // Yes this is a complete whole array size copy. wtf not.
        vinRecentsBackup = new ArrayList<>(vinRecents);

        vinRecents.clear();
    }

    static void undoRecents()
    {
        // We can only undo ONCE.
        vinRecents = new ArrayList<>(vinRecentsBackup);
    }

    static String getRecentsVin(int position)
    {
        String[] fields;

        try
        {
            fields = vinRecents.get(position).split("\u001e");
            if (fields.length > 0)
                if (fields[0].length() > 0)
                    return fields[0];
        }
        catch (Exception ignored) {}

        return "";
    }

    static void restoreFavorites(Activity act)
    {
        // Do we HAVE any favorite searches?
        String r = Util.getPreference(act, "vinFavorites", "");
        if (r.length() > 0)
        {
            String[] vr = r.split("\u001c");
            if (vr.length > 0)
            {
                vinFavorites.clear();
                for (String aVr : vr)
                    try
                    {
                        vinFavorites.add(aVr);
                    } catch (Exception ignored) {}
            }
        }
    }

    static void saveFavorites(Activity act)
    {
        // Take the favorites and put them into one string.
        // Adds in the unusual delimiter char that should never be in the string.
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < vinFavorites.size(); i++)
            r.append(vinFavorites.get(i)).append("\u001c");
        Util.savePreference(act, "vinFavorites", r.toString());
    }

    static boolean isFavorite(String foundFavorite)
    {
        try
        {
            for (int i = 0; i < vinFavorites.size(); i++)
            {
                String[] fr = vinFavorites.get(i).split("\u001e");
                if (fr.length > 0)
                    if (fr[0].equals(foundFavorite))
                        return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }

    static void addFavorite(String foundFavorite, boolean toTop)
    {
        // Split the favorites entry at the official delimiter.
        String[] fields = foundFavorite.split("\u001e");   // In case we have the extra added in...
        String frVIN = "";
        if (fields.length > 0)
            frVIN = fields[0];
        if (frVIN.equals(""))
            return;

        if (isFavorite(frVIN))
            return;

        if (toTop)
            vinFavorites.add(0, foundFavorite);
        else
            vinFavorites.add(foundFavorite);
    }

    static void removeFavorite(String foundFavorite)
    {
        try
        {
            // Save off current search before we delete it.
            // Yes this is a complete whole array size copy. wtf not.
            vinFavoritesBackup = new ArrayList<>(vinFavorites);

            for (int i = 0; i < vinFavorites.size(); i++)
            {
                String c = vinFavorites.get(i);
                String[] cc = c.split("\u001e");   // In case we have the extra added in...
                String cv = "";

                if (cc.length > 0)
                    cv = cc[0];
                if (cc.length > 0 && cv.equals(foundFavorite))
                {
                    vinFavorites.remove(i);
                    break;
                }
            }
        }
        catch (Exception ignored) {}
    }

    static void clearFavorites()
    {
        // Save off current search before we delete it.
        // Yes this is a complete whole array size copy. wtf not.
        vinFavoritesBackup = new ArrayList<>(vinFavorites);

        vinFavorites.clear();
    }

    static void undoFavorites()
    {
        // We can only undo ONCE.
        vinFavorites = new ArrayList<>(vinFavoritesBackup);
    }

    static String getFavoritesVin(int position)
    {
        String[] fields;

        try
        {
            fields = vinFavorites.get(position).split("\u001e");
            if (fields.length > 0)
                if (fields[0].length() > 0)
                    return fields[0];
        }
        catch (Exception ignored) {}

        return "";
    }

    // Gets the vin URLs.
    static int getVinUrl(Activity act)
    {
        int gotOK;
        String thisString;

        // Already got it. No point in doing it twice.
        if (gotUrls)
            return 0;

        gotOK = GetHttpData.netCheck(act);
        if (gotOK != 0)
            return gotOK;

        GetHttpData dataGet = new GetHttpData();
        gotOK = dataGet.get(Util.getPreference(act, "configUrl", "https://config.example/weburls"));
        if (gotOK < 0)
            return gotOK;

        // Extract the relevant URL and store it.
        try
        {
            gotUrls = true;

            String response = dataGet.getResponse();

            // Find NHTSA.
            thisString = "#VINFOURLNHTSA";
            int location = response.indexOf(thisString);
            if (location > 0)
            {
                int location1 = response.indexOf("<div>", location) + 5;
                int location2 = response.indexOf("</div>", location1);
                if (response.substring(location1, location2).length() > 0)
                    vinUrlNHTSA = response.substring(location1, location2);
                else
                    gotUrls = false;
            }
            else
                gotUrls = false;

            // Find edmunds.
            thisString = "#VINFOURLEDMUNDS";
            location = response.indexOf(thisString);
            if (location > 0)
            {
                int location1 = response.indexOf("<div>", location) + 5;
                int location2 = response.indexOf("</div>", location1);
                if (response.substring(location1, location2).length() > 0)
                    vinUrlEdmunds = response.substring(location1, location2);
                else
                    gotUrls = false;
            }
            else
                gotUrls = false;

            // Find edmunds maintenance.
            thisString = "#VINFOURLEDMUNDSMAINTENANCE";
            location = response.indexOf(thisString);
            if (location > 0)
            {
                int location1 = response.indexOf("<div>", location) + 5;
                int location2 = response.indexOf("</div>", location1);
                if (response.substring(location1, location2).length() > 0)
                    vinUrlEdmundsMaint = response.substring(location1, location2);
                else
                    gotUrls = false;
            }
            else
                gotUrls = false;

            // Find edmunds recall.
            thisString = "#VINFOURLEDMUNDSRECALL";
            location = response.indexOf(thisString);
            if (location > 0)
            {
                int location1 = response.indexOf("<div>", location) + 5;
                int location2 = response.indexOf("</div>", location1);
                if (response.substring(location1, location2).length() > 0)
                    vinUrlEdmundsRecall = response.substring(location1, location2);
                else
                    gotUrls = false;
            }
            else
                gotUrls = false;

            // Find edmunds safety.
            thisString = "#VINFOURLEDMUNDSSAFETY";
            location = response.indexOf(thisString);
            if (location > 0)
            {
                int location1 = response.indexOf("<div>", location) + 5;
                int location2 = response.indexOf("</div>", location1);
                if (response.substring(location1, location2).length() > 0)
                    vinUrlEdmundsSafety = response.substring(location1, location2);
                else
                    gotUrls = false;
            }
            else
                gotUrls = false;
        }
        catch (Exception e)
        {
            gotUrls = false;
        }

        return 0;
    }

    // Functions for export.

    // Shows the export dialog, inflated from its layout.
    static void doExport(final Activity act)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);

        builder.setView(View.inflate(act, R.layout.dialog_export, null))
                .setTitle(R.string.pref_title_export_data)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        AlertDialog ad = (AlertDialog) dialog;
                        CheckBox cbRecent = ad.findViewById(R.id.cbRecent);
                        CheckBox cbFavorite = ad.findViewById(R.id.cbFavorite);
                        EditText tvFile = ad.findViewById(R.id.etFile);
                        boolean exportRecent = cbRecent.isChecked();
                        boolean exportFavorite = cbFavorite.isChecked();
                        String exportFileName = tvFile.getText().toString();
                        doExportResult(act, exportRecent, exportFavorite, exportFileName);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id) {}
                });
        builder.create();
        builder.show();
    }

    // Creates the encrypted export file and offers it to be sent.
    // Existing files are overwritten. The filename is used as the subject.
    private static void doExportResult(Activity act, boolean exportRecent, boolean exportFavorite, String exportFileName)
    {
        // Collect all the data into one string, one line per kind.
        StringBuilder exportData = new StringBuilder();

        if (!exportRecent && !exportFavorite)
        {
            Util.showToast(act, "Nothing to export", false);
            return;
        }

        // Export "recent" data.
        if (exportRecent)
        {
            exportData.append("RECENT:");
            for (int i = 0; i < vinRecents.size(); i++)
                exportData.append(vinRecents.get(i)).append("\u001c");
            exportData.append("\n");
        }

        // Export "favorite" data.
        if (exportFavorite)
        {
            exportData.append("FAVORITE:");
            for (int i = 0; i < vinFavorites.size(); i++)
                exportData.append(vinFavorites.get(i)).append("\u001c");
            exportData.append("\n");
        }

        // Encrypt all that data.
        byte[] encryptedData;
        try
        {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_MODE + "/" + ENCRYPTION_PADDING);
            SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            encryptedData = cipher.doFinal(exportData.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            Util.showToast(act, "Error during export.\n" + e.getMessage(), false);
            return;
        }

        // Write backup to "cache".
        File backupFile;
        FileOutputStream fos;
        try
        {
            File base = act.getCacheDir();
            File backupDir = new File(base, "backup");
            if (!(backupDir.mkdir() || backupDir.exists()))
            {
                Util.showToast(act, "Error during export.\nFailed to create directory '" + backupDir + "'", false);
                return;
            }
            backupFile = new File(backupDir + "/" + exportFileName);
            fos = new FileOutputStream(backupFile, false);
            fos.write(encryptedData);
            fos.close();
        }
        catch (Exception e)
        {
            Util.showToast(act, "Error during export.\n" + e.getMessage(), false);
            return;
        }

        // Send the file via whatever is available.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, exportFileName);
        sendIntent.putExtra(Intent.EXTRA_TEXT, act.getString(R.string.msg_export_text));
        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(act.getApplicationContext(),
                "com.teldarix.vinfo.fileprovider", backupFile));
        sendIntent.setType("text/*");
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(Intent.createChooser(sendIntent, act.getString(R.string.msg_export_chooser)));
    }

    // Functions for import.

    // Create an intent to let the user choose a file from their file browser.
    static void doImport(Activity act)
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

        intent.setType("*/*");

        try
        {
            act.startActivityForResult(intent, REQUEST_CODE_IMPORT);
        }
        catch (Exception ex)
        {
            new AlertDialog.Builder(act)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle("Unable To Import")
                    .setMessage("You need to install a File Browser in order to import from a saved backup file.")
                    .setPositiveButton(act.getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            }).show();
        }
    }

    // Reads and decrypts the chosen backup file.
    // Then lets the user pick whether to import the recents, the favorites, or both.
    static void doImportResult(final Activity act, final int requestCode, int resultCode, final Intent data)
    {
        byte[] encryptedData = null;

        if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK)
        {
            // Read in the backup file.
            try
            {
                if (data.getData() == null)
                    return;
                // Read in the selected file.
                InputStream fin = act.getContentResolver().openInputStream(data.getData());
                if (fin != null)
                {
                    // Read to the end: available() and a single read may give only part of it.
                    encryptedData = GetHttpData.read(fin);
                    if (encryptedData.length <= 0)
                    {
                        Util.showToast(act, "Nothing to import.\nImport file is empty.", false);
                        return;
                    }
                }
                else
                {
                    Util.showToast(act, "Error opening file: " + data.getData().getPath(), false);
                    return;
                }
            }
            catch (Exception e)
            {
                Util.showToast(act, "Error during import.\n" + e.getMessage(), false);
                return;
            }

            // Decrypt the data in the backup file.
            String decryptedString;
            try
            {
                Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM + "/" + ENCRYPTION_MODE + "/" + ENCRYPTION_PADDING);
                SecretKey key = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), ENCRYPTION_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
                byte[] decryptedData = cipher.doFinal(encryptedData);
                decryptedString = new String(decryptedData, StandardCharsets.UTF_8);
            }
            catch (Exception eD)
            {
                Util.showToast(act, "Error during import.\n" + eD.getMessage(), false);
                return;
            }

            // Tell the user what was found.
            String[] foundRecents = new String[]{};
            String[] foundFavorites = new String[]{};
            String[] b = null;

            if (decryptedString.length() > 0)
                b = decryptedString.split("\n");

            if (b != null && b.length > 0)
            {
                for (String str : b)
                    if (str.length() > 0)
                        if (str.startsWith("RECENT:"))
                        {
                            if (str.substring(7).length() > 0)
                                foundRecents = str.substring(7).split("\u001c");
                        }
                        else if (str.startsWith("FAVORITE:"))
                        {
                            if (str.substring(9).length() > 0)
                                foundFavorites = str.substring(9).split("\u001c");
                        }

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(act);

            View importDialogView = View.inflate(act, R.layout.dialog_import, null);

            String importLabel;
            if (foundRecents.length > 0 || foundFavorites.length > 0)
            {
                importLabel = "Found " + foundRecents.length + " recent and " + foundFavorites.length +
                        " favorite.\nSelect which to import:";
                importDialogView.findViewById(R.id.cbRecent).setVisibility(View.VISIBLE);
                importDialogView.findViewById(R.id.cbFavorite).setVisibility(View.VISIBLE);
                importDialogView.findViewById(R.id.cbRecent).setTag(foundRecents);
                importDialogView.findViewById(R.id.cbFavorite).setTag(foundFavorites);
            }
            else
            {
                importLabel = "No recent or favorite data found.\nNothing to import.";
                importDialogView.findViewById(R.id.cbRecent).setVisibility(View.INVISIBLE);
                importDialogView.findViewById(R.id.cbFavorite).setVisibility(View.INVISIBLE);
            }
            TextView tvImport = importDialogView.findViewById(R.id.tvImport);
            tvImport.setText(importLabel);

            builder.setView(importDialogView)
                    .setTitle(R.string.pref_title_import_data)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            AlertDialog ad = (AlertDialog) dialog;
                            CheckBox cbRecent = ad.findViewById(R.id.cbRecent);
                            CheckBox cbFavorite = ad.findViewById(R.id.cbFavorite);
                            boolean importRecent = cbRecent.isChecked();
                            boolean importFavorite = cbFavorite.isChecked();
                            String[] foundRecents = (String[]) cbRecent.getTag();
                            String[] foundFavorites = (String[]) cbFavorite.getTag();
                            int foundCount = 0;

                            if (importRecent && foundRecents != null && foundRecents.length > 0)
                            {
                                for (String s : foundRecents)
                                {
                                    addRecent(s, false);
                                    foundCount++;
                                }
                                VinDataHandler.saveRecents(act);
                            }

                            if (importFavorite && foundFavorites != null && foundFavorites.length > 0)
                            {
                                for (String s : foundFavorites)
                                {
                                    addFavorite(s, false);
                                    foundCount++;
                                }
                                VinDataHandler.saveFavorites(act);
                            }

                            Util.showToast(act, "Imported " + foundCount + " items", true);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            builder.create();
            builder.show();
        }
    }

    // Global handler variables.
    static final int ID_ERROR = 999;
    static String vinWeRan = "";
    private static final int vinArraySize = 1000;
    // Array for NHTSA decoder.
    static String[][] vinArrayNHTSA = new String[vinArraySize][2];
    // Edmunds arrays.
    static String[][] vinArrayEdmunds = new String[vinArraySize][3];
    // This one is special, just for modelYearID numbers.
    static ArrayList<String> vinArrayEdmundsModelYearID = new ArrayList<>();
    static ArrayList<String> vinArrayEdmundsStylesID = new ArrayList<>();
    static String[][] vinArrayEdmundsMaint = new String[vinArraySize][3];
    static String[][] vinArrayEdmundsRecall = new String[vinArraySize][3];
    static String[][] vinArrayEdmundsSafety = new String[vinArraySize][3];
    static String modelYearID = "";
    static String styleID = "";
    // Array list for recents. Simple to modify.
    static List<String> vinRecents = new ArrayList<>();
    static List<String> vinFavorites = new ArrayList<>();

    // IDs of title fields.
    static final int ID_MAKE = 26;
    static final int ID_MODEL = 28;
    static final int ID_YEAR = 29;

    // Web server url's.
    // The [VIN] will be replaced with the VIN number.
    private static String vinUrlNHTSA = "https://vpic.nhtsa.dot.gov/api/vehicles/decodevin/[VIN]?format=xml";
    private static String vinUrlEdmunds = "https://api.edmunds.com/api/vehicle/v2/vins/[VIN]?fmt=json&api_key=YOUR_EDMUNDS_API_KEY";
    private static String vinUrlEdmundsMaint = "https://api.edmunds.com/v1/api/maintenance/actionrepository/findbymodelyearid?modelyearid=[MYID]&fmt=json&api_key=YOUR_EDMUNDS_API_KEY";
    private static String vinUrlEdmundsRecall = "https://api.edmunds.com/v1/api/maintenance/recallrepository/findbymodelyearid?modelyearid=[MYID]&fmt=json&api_key=YOUR_EDMUNDS_API_KEY";
    private static String vinUrlEdmundsSafety = "https://api.edmunds.com/api/vehicle/v2/styles/[STYLEID]/safety?fmt=json&api_key=YOUR_EDMUNDS_API_KEY";
    private static boolean gotUrls = false;
    private static final int MAX_RECENT = 20;
    private static final String SECRET_KEY = "1234567890123456";

}
