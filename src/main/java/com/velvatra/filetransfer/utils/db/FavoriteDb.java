/*
 * Stores favourite FileItem entries as a JSON array under one shared-preferences key, writing nine
 * fields per item and rebuilding FileItem objects on read. Each public method loads the current
 * list through parseFavourites and, if it changes anything, writes the whole list back through
 * saveFavourites. Reading drops entries whose path no longer exists on disk, so getAll can return
 * fewer items than size reports, and those dropped entries disappear from storage at the next
 * write. getDuplicated checks incoming items against the stored favourites.
 */
package com.velvatra.filetransfer.utils.db;

import com.velvatra.filetransfer.models.FileItem;
import com.velvatra.filetransfer.utils.AppUtils;
import com.velvatra.filetransfer.utils.Flog;
import com.velvatra.filetransfer.utils.SharedPrefUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDb {
    private static final String TAG = FavoriteDb.class.getSimpleName();
    private static final String EXTRA_FAVOURITES = "EXTRA_FAVOURITES";

    /**
     * Text fields go through JSONObject.quote. The fields date, size, isDirectory and filetype are
     * written as quoted strings, with isDirectory as 1 or 0, and parseFavourites converts them
     * back from text.
     */
    private static void saveFavourites(ArrayList<FileItem> favouriteItems) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (int i = 0; i < favouriteItems.size(); i++) {
            FileItem favouriteItem = favouriteItems.get(i);
            builder.append("{");
            {
                builder.append("\"permissions\":" + JSONObject.quote(String.valueOf(favouriteItem.getPermissions())));
                builder.append(",");
                builder.append("\"path\":" + JSONObject.quote(String.valueOf(favouriteItem.getPath())));
                builder.append(",");
                builder.append("\"name\":" + JSONObject.quote(String.valueOf(favouriteItem.getName())));
                builder.append(",");
                builder.append("\"dateFormated\":" + JSONObject.quote(String.valueOf(favouriteItem.getDateFormated())));
                builder.append(",");
                builder.append("\"sizeFormated\":" + JSONObject.quote(String.valueOf(favouriteItem.getSizeFormated())));
                builder.append(",");
                builder.append("\"date\":\"" + favouriteItem.getDate() + "\"");
                builder.append(",");
                builder.append("\"size\":\"" + favouriteItem.getSize() + "\"");
                builder.append(",");
                builder.append("\"isDirectory\":\"" + (favouriteItem.isDirectory() ? 1 : 0) + "\"");
                builder.append(",");
                builder.append("\"filetype\":\"" + favouriteItem.getFiletype() + "\"");
            }
            builder.append("}");
            if (i < favouriteItems.size() - 1) {
                builder.append(",");
            }
        }
        builder.append("]");

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        sharedPrefUtil.putString(EXTRA_FAVOURITES, builder.toString());
    }

    /**
     * An empty list comes back when nothing is stored. A JSONException from any entry ends the
     * loop and keeps the items already added. The file-existence check runs before the remaining
     * fields are read, so an entry whose file is gone is skipped even if its later fields are
     * malformed.
     */
    private static ArrayList<FileItem> parseFavourites() {
        ArrayList<FileItem> favouriteItems = new ArrayList<>();

        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_FAVOURITES, null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String permissions = jsonObject.getString("permissions");
                    String path = jsonObject.getString("path");
                    File file = new File(path);
                    if (!file.exists()) {
                        //Path does not exist, skip this item
                        continue;
                    }
                    String name = jsonObject.getString("name");
                    String dateFormated = jsonObject.getString("dateFormated");
                    String sizeFormated = jsonObject.getString("sizeFormated");
                    long date = AppUtils.parseLong(jsonObject.getString("date"));
                    long size = AppUtils.parseLong(jsonObject.getString("size"));
                    // Only the exact text 1 gives true; 0 or any other value means not a
                    // directory.
                    boolean isDirectory = jsonObject.getString("isDirectory").equals("1");
                    int filetype = AppUtils.parseInt(jsonObject.getString("filetype"));

                    FileItem item = new FileItem(path, name, date, size, isDirectory, filetype);
                    item.setPermissions(permissions);
                    item.setDateFormated(dateFormated);
                    item.setSizeFormated(sizeFormated);
                    favouriteItems.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return favouriteItems;
    }

    /**
     * Swaps in the argument at the first index where a stored item equals it under
     * FileItem.equals. With no match, the list is rewritten as loaded.
     */
    public static void update(FileItem favouriteItem) {
        ArrayList<FileItem> favouriteItems = parseFavourites();
        for (int i = 0; i < favouriteItems.size(); i++) {
            FileItem item = favouriteItems.get(i);
            if (item.equals(favouriteItem)) {
                favouriteItems.set(i, favouriteItem);
                break;
            }
        }
        saveFavourites(favouriteItems);
    }

    /**
     * Removes the first equal entry only and saves even when nothing matched. Entries already
     * dropped by the existence check are also gone from storage after this save.
     */
    public static boolean delete(FileItem favouriteItem) {
        ArrayList<FileItem> favouriteItems = parseFavourites();
        Flog.d(TAG, "3size=" + favouriteItems.size());
        boolean deleted = favouriteItems.remove(favouriteItem);
        Flog.d(TAG, "3removed " + deleted + "_size=" + favouriteItems.size());
        saveFavourites(favouriteItems);
        return deleted;
    }

    /**
     * Walks the selection from last to first and removes one matching favourite per selected item.
     * If the favourites hold the same item twice and it is selected once, one copy stays.
     */
    public static void deleteAll(ArrayList<FileItem> favouriteSelectedItems) {
        ArrayList<FileItem> favouriteItems = parseFavourites();
        Flog.d(TAG, "4size_1=" + favouriteItems.size());
        for (int i = favouriteSelectedItems.size() - 1; i >= 0; i--) {
            FileItem fileItem = favouriteSelectedItems.get(i);
            boolean deleted = favouriteItems.remove(fileItem);
            Flog.d(TAG, "4removed " + deleted + "_name=" + fileItem.getName() + "_at " + i);
        }
        Flog.d(TAG, "4size_2=" + favouriteItems.size());
        saveFavourites(favouriteItems);
    }

    public static void add(FileItem favouriteItem) {
        ArrayList<FileItem> favouriteItems = parseFavourites();
        favouriteItems.add(favouriteItem);
        saveFavourites(favouriteItems);
    }

    /**
     * Appends without checking for items already stored, so adding the same item twice stores two
     * entries. getDuplicated reports which incoming items are already present.
     */
    public static void addAll(ArrayList<FileItem> favouriteSelectedItems) {
        ArrayList<FileItem> favouriteItems = parseFavourites();
        favouriteItems.addAll(favouriteSelectedItems);
        saveFavourites(favouriteItems);
    }

    public static ArrayList<FileItem> getAll() {
        return parseFavourites();
    }

    public static void setAll(ArrayList<FileItem> favouriteItems) {
        saveFavourites(favouriteItems);
    }

    /**
     * Counts raw stored entries, including those whose files no longer exist and which getAll
     * would skip. A missing key or bad JSON gives 0.
     */
    public static int size() {
        SharedPrefUtil sharedPrefUtil = SharedPrefUtil.getInstance();
        String json = sharedPrefUtil.getString(EXTRA_FAVOURITES, null);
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
     * Returns, in input order, the items that equal a current favourite. Each item triggers a
     * fresh parseFavourites through isDuplicated, so ten items mean ten reads of the stored JSON.
     */
    public static ArrayList<FileItem> getDuplicated(ArrayList<FileItem> pastesSelected) {
        ArrayList<FileItem> duplicatedItems = new ArrayList<>();
        for (int i = 0; i < pastesSelected.size(); i++) {
            FileItem item = pastesSelected.get(i);
            if (isDuplicated(item)) {
                duplicatedItems.add(item);
            }
        }
        return duplicatedItems;
    }

    private static boolean isDuplicated(FileItem item) {
        return parseFavourites().contains(item);
    }
}
