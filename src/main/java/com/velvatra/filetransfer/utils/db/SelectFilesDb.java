/*
 * Persists the current set of selected FileItem entries as one JSON array string in shared
 * preferences, using the same nine-field layout as the favourites list. Public methods load the
 * list with parseFilesSelected, change it in memory and write all of it back with
 * saveFilesSelected, and nothing is cached between calls. Unlike the favourites reader, parsing
 * keeps every entry whether or not its path still exists, so size and getAll agree on well-formed
 * data.
 */
package com.velvatra.filetransfer.utils.db;

import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFilesDb {
    private static final String TAG = SelectFilesDb.class.getSimpleName();
    private static final String EXTRA_FILES_SELECTED = "EXTRA_FILES_SELECTED";

    /**
     * Emits the JSON by hand. Text fields are escaped with JSONObject.quote, and a null text field
     * becomes the string null. The fields date, size, isDirectory and filetype are written as
     * quoted text, with isDirectory as 1 or 0.
     */
    private static void saveFilesSelected(ArrayList<FileItem> selectedItems) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < selectedItems.size(); i++) {
            FileItem selectedItem = selectedItems.get(i);
            builder.append("{");
            {
                builder.append("\"permissions\":" + JSONObject.quote(String.valueOf(selectedItem.getPermissions())));
                builder.append(",");
                builder.append("\"path\":" + JSONObject.quote(String.valueOf(selectedItem.getPath())));
                builder.append(",");
                builder.append("\"name\":" + JSONObject.quote(String.valueOf(selectedItem.getName())));
                builder.append(",");
                builder.append("\"dateFormated\":" + JSONObject.quote(String.valueOf(selectedItem.getDateFormated())));
                builder.append(",");
                builder.append("\"sizeFormated\":" + JSONObject.quote(String.valueOf(selectedItem.getSizeFormated())));
                builder.append(",");
                builder.append("\"date\":\"" + selectedItem.getDate() + "\"");
                builder.append(",");
                builder.append("\"size\":\"" + selectedItem.getSize() + "\"");
                builder.append(",");
                builder.append("\"isDirectory\":\"" + (selectedItem.isDirectory() ? 1 : 0) + "\"");
                builder.append(",");
                builder.append("\"filetype\":\"" + selectedItem.getFiletype() + "\"");
            }
            builder.append("}");
            // The comma goes between elements only, so one item yields [{...}] and none yields [].
            if (i < selectedItems.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        sharedPrefUtil.putString(EXTRA_FILES_SELECTED, builder.toString());
    }

    /**
     * With no stored key the result is empty. A bad entry throws out of the loop into the catch,
     * so the items parsed before it are returned and the rest are lost from this read.
     */
    private static ArrayList<FileItem> parseFilesSelected() {
        ArrayList<FileItem> selectedItems = new ArrayList<>();

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_FILES_SELECTED, null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String permissions = jsonObject.getString("permissions");
                    String path = jsonObject.getString("path");
                    String name = jsonObject.getString("name");
                    String dateFormated = jsonObject.getString("dateFormated");
                    String sizeFormated = jsonObject.getString("sizeFormated");
                    long date = AppUtils.parseLong(jsonObject.getString("date"));
                    long size = AppUtils.parseLong(jsonObject.getString("size"));
                    // Only the text 1 marks a directory; anything else reads as false.
                    boolean isDirectory = jsonObject.getString("isDirectory").equals("1");
                    int filetype = AppUtils.parseInt(jsonObject.getString("filetype"));

                    FileItem item = new FileItem(path, name, date, size, isDirectory, filetype);
                    item.setPermissions(permissions);
                    item.setDateFormated(dateFormated);
                    item.setSizeFormated(sizeFormated);
                    selectedItems.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return selectedItems;
    }

    /**
     * Replaces the first stored item equal to the argument under FileItem.equals. With no match,
     * the list is written back unchanged.
     */
    public static void update(FileItem selectedItem) {
        ArrayList<FileItem> selectedItems = parseFilesSelected();
        for (int i = 0; i < selectedItems.size(); i++) {
            FileItem item = selectedItems.get(i);
            if (item.equals(selectedItem)) {
                selectedItems.set(i, selectedItem);
                break;
            }
        }
        saveFilesSelected(selectedItems);
    }

    /**
     * Removes the first equal entry, saves regardless, and returns whether one was found.
     */
    public static boolean delete(FileItem selectedItem) {
        ArrayList<FileItem> selectedItems = parseFilesSelected();
        Flog.d(TAG, "3size=" + selectedItems.size());
        boolean deleted = selectedItems.remove(selectedItem);
        Flog.d(TAG, "3removed " + deleted + "_size=" + selectedItems.size());
        saveFilesSelected(selectedItems);
        return deleted;
    }

    /**
     * Makes no duplicate check: adding an item already present stores it twice, and delete then
     * needs two calls to remove both.
     */
    public static void add(FileItem selectedItem) {
        ArrayList<FileItem> selectedItems = parseFilesSelected();
        selectedItems.add(selectedItem);
        saveFilesSelected(selectedItems);
    }

    public static ArrayList<FileItem> getAll() {
        return parseFilesSelected();
    }

    /**
     * Overwrites the stored list with exactly the given items; an empty list stores [].
     */
    public static void setAll(ArrayList<FileItem> selectedItems) {
        saveFilesSelected(selectedItems);
    }

    /**
     * Reads the array length without building FileItems, and returns 0 for a missing key or
     * unparseable text.
     */
    public static int size() {
        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_FILES_SELECTED, null);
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
}
