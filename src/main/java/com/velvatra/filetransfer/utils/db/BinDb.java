/*
 * Keeps a list of BinItem records, each a path and a pathReal, as one JSON array string under a
 * single shared-preferences key. Every mutating call reloads the whole list with parseLists,
 * changes it in memory and writes all of it back with saveLists, and the class holds no state of
 * its own.
 */
package com.velvatra.filetransfer.utils.db;

import com.velvatra.filetransfer.models.BinItem;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinDb {
    private static final String TAG = BinDb.class.getSimpleName();
    private static final String EXTRA_BIN = "EXTRA_BIN";

    /**
     * Builds the JSON by hand rather than through JSONArray. JSONObject.quote escapes each value,
     * and String.valueOf turns a null field into the text null, which parseLists then reads back
     * as that text.
     */
    private static void saveLists(ArrayList<BinItem> lists) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < lists.size(); i++) {
            BinItem binItem = lists.get(i);
            builder.append("{");
            {
                builder.append("\"_path\":" + JSONObject.quote(String.valueOf(binItem.path)));
                builder.append(",");
                builder.append("\"_path_real\":" + JSONObject.quote(String.valueOf(binItem.pathReal)));
            }
            builder.append("}");
            if (i < lists.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        sharedPrefUtil.putString(EXTRA_BIN, builder.toString());
    }

    /**
     * Returns an empty list when the key is absent. The catch sits outside the loop, so a
     * malformed entry or missing key stops parsing and the items read before it are returned, for
     * example two of three.
     */
    private static ArrayList<BinItem> parseLists() {
        ArrayList<BinItem> binItems = new ArrayList<>();

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_BIN, null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BinItem binItem = new BinItem();
                    binItem.path = jsonObject.getString("_path");
                    binItem.pathReal = jsonObject.getString("_path_real");

                    binItems.add(binItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return binItems;
    }

    /**
     * Replaces the first stored item that equals the argument under BinItem.equals. If none
     * matches, the list is saved back unchanged and nothing is added.
     */
    public static void update(BinItem binItem) {
        ArrayList<BinItem> binItems = parseLists();
        for (int i = 0; i < binItems.size(); i++) {
            BinItem storedItem = binItems.get(i);
            if (storedItem.equals(binItem)) {
                binItems.set(i, binItem);
                break;
            }
        }
        saveLists(binItems);
    }

    /**
     * Removes only the first equal item. The list is saved even when nothing matched, and the
     * result tells whether a removal happened.
     */
    public static boolean delete(BinItem binItem) {
        ArrayList<BinItem> binItems = parseLists();
        Flog.d(TAG, "2size=" + binItems.size());
        boolean deleted = binItems.remove(binItem);
        Flog.d(TAG, "2removed " + deleted + "_size=" + binItems.size());
        saveLists(binItems);
        return deleted;
    }

    public static void add(BinItem binItem) {
        ArrayList<BinItem> binItems = parseLists();
        binItems.add(binItem);
        saveLists(binItems);
    }

    public static void addAll(ArrayList<BinItem> bins) {
        ArrayList<BinItem> binItems = parseLists();
        binItems.addAll(bins);
        saveLists(binItems);
    }

    public static void setAll(ArrayList<BinItem> binItems) {
        saveLists(binItems);
    }

    public static void clear() {
        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        sharedPrefUtil.remove(EXTRA_BIN);
    }

    public static ArrayList<BinItem> getAll() {
        return parseLists();
    }

    /**
     * Counts array entries straight from the stored string without building items. A missing key
     * or unparseable string gives 0.
     */
    public static int size() {
        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_BIN, null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                return jsonArray.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Maps a pathReal back to its path: with a stored entry whose path is /a/x and pathReal is
     * /b/x, getPathOrg("/b/x") returns /a/x. An argument that matches no pathReal is returned as
     * given.
     */
    public static String getPathOrg(String _path) {
        ArrayList<BinItem> binItems = getAll();
        for (int i = 0; i < binItems.size(); i++) {
            BinItem binItem = binItems.get(i);
            if (binItem.pathReal.equals(_path)) {
                _path = binItem.path;
                break;
            }
        }
        return _path;
    }

    /**
     * Matches against path, not pathReal, so a pathReal value counts as absent unless it also
     * equals some stored path.
     */
    public static boolean contains(String _path) {
        ArrayList<BinItem> binItems = getAll();
        for (int i = 0; i < binItems.size(); i++) {
            BinItem item = binItems.get(i);
            if (item.path.equals(_path)) {
                return true;
            }
        }
        return false;
    }

}
