/*
 * Keeps the app's local state in one SQLite database: saved account tokens, a cache that maps
 * sticker image links to thumbnails and uploaded document ids, owner records stored as JSON, and
 * named lists of items such as the user's "keyboard". Most writes are posted to one background
 * DispatchQueue, while getAccounts, getStickers, getDocId, getList and setList run on the caller's
 * thread. Every operation takes a connection from SQLiteDatabaseFixed.instance() and closes it
 * when done. Results reach the rest of the app through VK.getInstance() and AppCenter's
 * UPDATE_KEYBOARDS event, both sent on the UI thread. On an error, many methods log it, close the
 * connection if the message mentions "re-open", sleep one second and call themselves again.
 */
package anton.polstianka.vkcustomstickers.vk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import anton.polstianka.vkcustomstickers.AppCenter;
import anton.polstianka.vkcustomstickers.Application;
import anton.polstianka.vkcustomstickers.DispatchQueue;
import anton.polstianka.vkcustomstickers.Helper;
import anton.polstianka.vkcustomstickers.SQLiteDatabaseFixed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the schema and its upgrades as a SQLiteOpenHelper. The data methods below reach the
 * tables through SQLiteDatabaseFixed rather than through this helper's own connection.
 */
public class VKStorage extends SQLiteOpenHelper {

    private static final String LOG = "VKStorage";

    /**
     * These codes tell getList and setList how to read and write the data column of a lists row:
     * TYPE_ITEM is ItemObject JSON, TYPE_STICKER is sticker JSON with text and photo_130, and
     * TYPE_ID is a plain decimal integer.
     */
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_STICKER = 2;
    public static final int TYPE_ID = 3;

    public VKStorage(Context context) {
        // The version here must match the highest version handled in onUpgrade. Version 3 is the
        // current one, so onUpgrade only sees versions 1 and 2.
        super(context, "db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // A files row ties a sticker link to its thumbnail file and uploaded docId. size_png
        // records the Application.size in effect when the row was written. update_d is the
        // last-use time that getStickers sorts by.
        sqLiteDatabase.execSQL("create table files (_id integer primary key autoincrement, link text, file text, docId text, update_d integer, size_png integer);");
        sqLiteDatabase.execSQL("create table owners (owner_id integer primary key autoincrement, json blob);");
        // positions is an autoincrement key, so it starts at 1 and grows with each insert.
        // deleteKeyboard relies on 0 never being a real position.
        sqLiteDatabase.execSQL("create table lists (positions integer primary key autoincrement, itemId text, data blob, listId text);");
        sqLiteDatabase.execSQL("create table accounts (account_id integer primary key autoincrement, access_token text, unixtime integer);");
    }

    /**
     * Posts a task that replaces the stored token for this account id with a new one stamped with
     * the current Unix time. Errors are swallowed, so a failed save gives no sign to the caller.
     */
    public void account(final int id, final String access_token) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    // account_id is the primary key, so the old row has to be deleted first or the
                    // insert would collide with it.
                    database.delete("accounts", "account_id = ?", new String[]{String.valueOf(id)});
                    ContentValues cv = new ContentValues();
                    cv.put("account_id", String.valueOf(id));
                    cv.put("access_token", access_token);
                    cv.put("unixtime", Helper.getUnix());
                    database.insert("accounts", cv);
                } catch (Throwable e) {
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Reads the newest token saved for the id on the worker thread, then hands it to VK.setLogin
     * on the UI thread. If no row exists or the read fails, nothing is called.
     */
    public void loginAccount(final int id) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                String access_token = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    // The clause string puts LIMIT 1 after the descending order, so only the most
                    // recently saved token comes back.
                    Cursor cursor = database.query("accounts", new String[]{"access_token"}, "account_id = ?", new String[]{String.valueOf(id)}, "unixtime DESC LIMIT 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        int tokenColumn = cursor.getColumnIndex("access_token");
                        do {
                            access_token = cursor.getString(tokenColumn);
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                } catch (Throwable e) {
                }
                if (null != database) database.close();
                if (null != access_token) {
                    final String token = access_token;
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            VK.getInstance().setLogin(token, id);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns the account ids with the most recently saved first.
     * Any error gives a partial or empty list, never null.
     */
    public ArrayList<Integer> getAccounts() {
        ArrayList<Integer> accounts = new ArrayList<>();
        SQLiteDatabaseFixed database = null;
        try {
            database = SQLiteDatabaseFixed.instance();
            Cursor cursor = database.query("accounts", new String[]{"account_id"}, null, null, "unixtime DESC");
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex("account_id");
                do {
                    accounts.add(cursor.getInt(idColumn));
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Throwable e) {
        }
        if (null != database) database.close();
        return accounts;
    }

    /**
     * Every asynchronous method in this class posts its work to this one queue instead of touching
     * the database on the calling thread.
     */
    private DispatchQueue thread = new DispatchQueue("VKStorage");

    /**
     * Deletes every saved account row on the worker thread. In-memory login state is left
     * unchanged.
     */
    public void clearAccounts() {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    database.delete("accounts");
                } catch (Throwable e) {
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Deletes rows of every list except "keyboard", so the user's chosen albums survive while
     * cached lists are dropped.
     */
    public void clearList() {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    database.delete("lists", "listId != ?", new String[]{"keyboard"});
                } catch (Throwable e) {
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Version 1 rebuilds the files table and then takes version 2's steps too. Version 2 clears
     * lists and owners and adds the accounts table. Any new version needs its own branch here and a
     * matching change in the version passed to the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            try {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS files");
                sqLiteDatabase.execSQL("create table files (_id integer primary key autoincrement, link text, file text, docId text, update_d integer, size_png integer);");
            } catch (Throwable e) {
                Log.e(LOG, String.valueOf(e));
            }
        }
        // Also runs for version 1, after the files table has been rebuilt. The accounts table must
        // be created here because onCreate only runs on a fresh install. Any error is logged and
        // the upgrade still completes.
        if (oldVersion <= 2) {
            try {
                sqLiteDatabase.delete("lists", null, null);
                sqLiteDatabase.delete("owners", null, null);
                sqLiteDatabase.execSQL("create table accounts (account_id integer primary key autoincrement, access_token text, unixtime integer);");
            } catch (Throwable e) {
                Log.e(LOG, String.valueOf(e));
            }
        }
    }

    /**
     * Returns a writable database from this helper. If the first attempt throws, it sleeps for a
     * time from Helper.rand with bounds 1000 and 5000 and tries once more. A second failure
     * propagates to the caller.
     */
    public SQLiteDatabase open() {
        SQLiteDatabase db;
        try {
            db = getWritableDatabase();
        } catch (Throwable e) {
            // database may be locked by another connection; wait and try once more
            try {
                Thread.sleep(Helper.rand(1000, 5000));
            } catch (InterruptedException e1) {
            }
            db = getWritableDatabase();
        }
        return db;
    }

    /**
     * Removes one keyboard album whose key "owner_id_id" equals id. For example, owner_id -7 and
     * id 42 give "-7_42". The task scans every keyboard row, so if several rows match, the last
     * one scanned is the one deleted.
     */
    public void deleteKeyboard(final String id) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    Cursor cursor = database.query("lists", new String[]{"positions", "data"}, "listId = ?", new String[]{"keyboard"}, null);
                    int position = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        int dataColumn = cursor.getColumnIndex("data");
                        int positionColumn = cursor.getColumnIndex("positions");
                        do {
                            try {
                                JSONObject item = new JSONObject(cursor.getString(dataColumn));
                                // A row whose data is not valid JSON or lacks owner_id or id
                                // throws here and is skipped by the inner catch.
                                String itemId = item.getInt("owner_id") + "_" + item.getInt("id");
                                if (id.equals(itemId)) {
                                    position = cursor.getInt(positionColumn);
                                }
                            } catch (Throwable e) {
                            }
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                    // Position 0 means no row matched, because autoincrement keys start at 1.
                    // UPDATE_KEYBOARDS is still sent in that case.
                    if (0 != position)
                        database.delete("lists", "positions = ? ", new String[]{String.valueOf(position)});
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_KEYBOARDS);
                        }
                    });
                } catch (Throwable e) {
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Replaces the whole keyboard with items, in their list order. Application.itemsIds is rebuilt
     * right away on the caller's thread, before the database work, so code that checks membership
     * sees the new set at once.
     */
    public void setKeyboard(final ArrayList<ItemObject> items) {
        Application.itemsIds = new ArrayList<>();
        for (ItemObject item : items) {
            Application.itemsIds.add(item.owner_id + "_" + item.id);
        }
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    database.delete("lists", "listId = ?", new String[]{"keyboard"});
                    database.startTransaction();
                    for (int i = 0; i < items.size(); i++) {
                        ContentValues cv = new ContentValues();
                        cv.put("listId", "keyboard");
                        // The data column holds ItemObject's string form. getList(TYPE_ITEM)
                        // parses it back as JSON with owner_id, id, size, title, thumb_src,
                        // description and updated, so that string form must keep these keys.
                        cv.put("data", String.valueOf(items.get(i)));
                        database.insert("lists", cv);
                    }
                    database.endTransaction();
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    // a stale connection must be closed before retrying
                    if (String.valueOf(e).contains("re-open") && null != database) database.close();
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e1) {
                    }
                    // The retry posts a fresh task to the queue. This run then goes on to close
                    // the connection and send UPDATE_KEYBOARDS anyway.
                    setKeyboard(items);
                }

                if (null != database) database.close();
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        AppCenter.getInstance().sendEvent(AppCenter.UPDATE_KEYBOARDS);
                    }
                });
            }
        });
    }

    /**
     * Appends one album to the keyboard on the worker thread. Its id goes into
     * Application.itemsIds only after the insert succeeded.
     */
    public void addKeyboard(final ItemObject data) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    ContentValues cv = new ContentValues();
                    cv.put("listId", "keyboard");
                    cv.put("data", String.valueOf(data));
                    database.insert("lists", cv);
                    // Uses the same "owner_id_id" key format as setKeyboard and deleteKeyboard, so
                    // all three agree on what counts as the same album.
                    Application.itemsIds.add(data.owner_id + "_" + data.id);
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            AppCenter.getInstance().sendEvent(AppCenter.UPDATE_KEYBOARDS);
                        }
                    });
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    if (String.valueOf(e).contains("re-open") && null != database) database.close();
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e2) {
                    }
                    addKeyboard(data);
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Reads the keyboard on the caller's thread. When it is empty, the list gets one built-in
     * album so the keyboard is never blank. That album is only returned, not saved.
     */
    public ArrayList<ItemObject> getKeyBoard() {
        ArrayList<ItemObject> items = new ArrayList<>();
        items.addAll(getList("keyboard", TYPE_ITEM));
        if (items.size() == 0) {
            // default sticker album when nothing is saved yet
            ItemObject item = new ItemObject();
            // A size of 49 keeps this default under the size-below-50 rule that setList applies to
            // items.
            item.owner_id = -125496586;
            item.id = 234460485;
            item.size = 49;
            item.title = "Великие умы";
            item.thumb = "https://pp.vk.me/c630721/v630721868/3b62a/yNuBkkTg9Qs.jpg";
            item.description = "";
            items.add(item);
        }
        return items;
    }

    /**
     * Builds the sticker list on the caller's thread in three tiers. First come up to 50 cached
     * files, most recently used first. If there are none and a user is logged in, up to 30 recent
     * graffiti are fetched from the API and cached. If the list is still empty, it is filled with
     * numbered placeholder images.
     */
    public ArrayList<StickerObject> getStickers() {
        ArrayList<StickerObject> items = new ArrayList<>();
        SQLiteDatabaseFixed database = null;
        try {
            database = SQLiteDatabaseFixed.instance();
            Cursor cursor = database.query("files", new String[]{"file", "link"}, null, null, "update_d DESC LIMIT 50");
            if (cursor != null && cursor.moveToFirst()) {
                int fileColumn = cursor.getColumnIndex("file");
                int linkColumn = cursor.getColumnIndex("link");
                do {
                    // Cached stickers have no id or owner id, so both are passed as 0.
                    items.add(new StickerObject(cursor.getString(linkColumn), cursor.getString(fileColumn), 0, 0));
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
        }
        if (null != database) database.close();

        if (items.size() == 0 && VK.getInstance().isLogin()) {
            VKParams params = new VKParams("messages.getRecentGraffities");
            params.put("count", 30);
            try {
                JSONArray stickers = VK.getInstance().api(params).getJSONArray("items");
                // Reassigns database so that the close at the end of the method releases the
                // connection opened for the API results.
                database = SQLiteDatabaseFixed.instance();
                database.startTransaction();

                for (int i = 0; i < stickers.length(); i++) {
                    JSONObject item = stickers.getJSONObject(i);
                    ContentValues cv = new ContentValues();
                    // The docId is built as "doc" + owner_id + "_" + id. For example, owner 5 and
                    // id 12 give "doc5_12". A graffiti without a preview, or without both graffiti
                    // and photo inside it, is skipped and not cached.
                    cv.put("docId", "doc" + item.getInt("owner_id") + "_" + item.getInt("id"));
                    if (item.has("preview")) {
                        item = item.getJSONObject("preview");
                        if (item.has("graffiti") && item.has("photo")) {
                            String link = item.getJSONObject("graffiti").getString("src");
                            // The first entry of the photo sizes array is taken as the thumbnail.
                            String thumb = item.getJSONObject("photo").getJSONArray("sizes").getJSONObject(0).getString("src");
                            cv.put("link", link);
                            cv.put("file", thumb);
                            // Tagging the row with the current Application.size lets getDocId
                            // match it only while that size is in effect.
                            cv.put("size_png", Application.size);
                            cv.put("update_d", Helper.getUnix());
                            database.insert("files", cv);
                            items.add(new StickerObject(link, thumb, 0, 0));
                        }
                    }
                }
                database.endTransaction();
            } catch (Throwable e) {
                Log.e(LOG, String.valueOf(e));
            }
        }

        if (items.size() == 0) {
            // The numbers 9 through 49 give 41 placeholder stickers, each using the same image URL
            // as both link and thumbnail.
            for (int i = 9; i < 50; i++)
                items.add(new StickerObject("http://vk.com/images/stickers/" + i + "/128.png", "http://vk.com/images/stickers/" + i + "/128.png", 0, 0));
        }
        if (null != database) database.close();
        return items;
    }

    /**
     * Returns the cached docId for link at the current Application.size, or null if there is none.
     * A hit also sets update_d to now, which moves that sticker into getStickers' newest-50
     * window. Any exception leads to a one-second sleep and a fresh attempt.
     */
    public String getDocId(String link) {
        SQLiteDatabaseFixed database = null;
        try {
            database = SQLiteDatabaseFixed.instance();
            Cursor cursor = database.query("files", new String[]{"docId", "_id"}, "link = ? AND size_png = ?", new String[]{String.valueOf(link), String.valueOf(Application.size)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int docIdColumn = cursor.getColumnIndex("docId");
                int idColumn = cursor.getColumnIndex("_id");
                ContentValues cv = new ContentValues();
                cv.put("update_d", Helper.getUnix());
                database.update("files", cv, "_id = ?", new String[]{String.valueOf(cursor.getInt(idColumn))});
                String docId = cursor.getString(docIdColumn);
                // The hit path closes the cursor and connection itself before returning, because
                // it leaves before the shared cleanup below.
                cursor.close();
                database.close();
                return docId;
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
            if (String.valueOf(e).contains("re-open") && null != database) database.close();
            try {
                Thread.sleep(1000);
            } catch (Throwable e1) {
            }
            return getDocId(link);
        }

        if (null != database) database.close();
        return null;
    }

    /**
     * Stores or replaces the cache row for a link on the worker thread. The delete matches on link
     * alone, whatever its size_png, so each link keeps at most one row, tagged with the size in
     * effect when it was written.
     */
    public void addFile(final String link, final String file, final String docId) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    database.delete("files", "link = ?", new String[]{link});
                    ContentValues cv = new ContentValues();
                    cv.put("link", link);
                    cv.put("file", file);
                    cv.put("docId", docId);
                    cv.put("size_png", Application.size);
                    cv.put("update_d", Helper.getUnix());
                    database.insert("files", cv);
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    if (String.valueOf(e).contains("re-open") && null != database) database.close();
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e1) {
                    }
                    addFile(link, file, docId);
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Reads one named list on the caller's thread. The raw list holds Integers for TYPE_ID,
     * ItemObjects for TYPE_ITEM and StickerObjects for TYPE_STICKER. A row that fails to parse is
     * skipped, and an unknown type gives an empty list.
     */
    public ArrayList getList(String listId, int type) {
        ArrayList items = new ArrayList<>();
        SQLiteDatabaseFixed database = null;
        try {
            database = SQLiteDatabaseFixed.instance();
            Cursor cursor = database.query("lists", new String[]{"data"}, "listId = ?", new String[]{String.valueOf(listId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex("data");
                do {
                    JSONObject item;
                    switch (type) {
                        case TYPE_ID:
                            try {
                                items.add(Helper.parseInt(cursor.getString(dataColumn)));
                            } catch (Throwable e) {
                            }
                            break;
                        case TYPE_ITEM:
                            try {
                                item = new JSONObject(cursor.getString(dataColumn));
                                // The keys read here are the ones setList stores for TYPE_ITEM
                                // rows, so the two methods must stay in step.
                                items.add(ItemObject.newInstance(item.getInt("owner_id"), item.getInt("id"), item.getInt("size"), item.getString("title"), item.getString("thumb_src"), item.getString("description"), item.getInt("updated")));
                            } catch (Throwable e) {
                            }
                            break;
                        case TYPE_STICKER:
                            try {
                                item = new JSONObject(cursor.getString(dataColumn));
                                items.add(new StickerObject(item.getString("text"), item.getString("photo_130"), item.getInt("id"), item.getInt("owner_id")));
                            } catch (Throwable e) {
                            }
                            break;
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) cursor.close();
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
            if (String.valueOf(e).contains("re-open") && null != database) database.close();
            try {
                Thread.sleep(1000);
            } catch (Throwable e1) {
            }
            items = getList(listId, type);
            return items;
        }
        if (null != database) database.close();
        return items;
    }

    /**
     * Replaces every row of listId with the entries of row and returns the objects that were
     * stored, all on the caller's thread. The filters match what getList expects back. A TYPE_ITEM
     * entry with size 49 is kept and one with size 50 is dropped. A TYPE_STICKER entry is kept
     * only if its text starts with "http", "vk" or "doc".
     */
    public ArrayList setList(String listId, JSONArray row, int type) {
        ArrayList items = new ArrayList<>();
        SQLiteDatabaseFixed database = null;
        try {
            database = SQLiteDatabaseFixed.instance();
            database.delete("lists", "listId = ?", new String[]{listId});
            database.startTransaction();
            for (int i = 0; i < row.length(); i++) {
                JSONObject item;
                ContentValues cv = new ContentValues();
                cv.put("listId", listId);
                try {
                    switch (type) {
                        case TYPE_ID:
                            // The id is stored as a decimal string, which getList turns back into
                            // an Integer with Helper.parseInt.
                            String id = String.valueOf(row.getInt(i));
                            items.add(row.getInt(i));
                            cv.put("data", id);
                            database.insert("lists", cv);
                            break;
                        case TYPE_ITEM:
                            item = row.getJSONObject(i);
                            if (item.getInt("size") < 50) {
                                cv.put("data", String.valueOf(item));
                                database.insert("lists", cv);
                                items.add(ItemObject.newInstance(item.getInt("owner_id"), item.getInt("id"), item.getInt("size"), item.getString("title"), item.getString("thumb_src"), item.getString("description"), item.getInt("updated")));
                            }
                            break;
                        case TYPE_STICKER:
                            item = row.getJSONObject(i);
                            if (item.getString("text").startsWith("http") || item.getString("text").startsWith("vk") || item.getString("text").startsWith("doc")) {
                                cv.put("data", String.valueOf(item));
                                database.insert("lists", cv);
                                items.add(new StickerObject(item.getString("text"), item.getString("photo_130"), item.getInt("id"), item.getInt("owner_id")));
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A row that lacks a field is skipped, as getList skips a row it cannot parse;
                    // retrying it would fail the same way every time.
                }
            }
            database.endTransaction();
        } catch (Throwable e) {
            Log.e(LOG, String.valueOf(e));
            if (String.valueOf(e).contains("re-open") && null != database) database.close();
            try {
                Thread.sleep(1000);
            } catch (Throwable e1) {
            }
            // Any other failure, including one from the delete or the transaction, repeats the
            // whole replacement after a one-second sleep. The retry's result replaces items.
            items = setList(listId, row, type);
        }
        if (null != database) database.close();
        return items;
    }

    /**
     * Saves owners on the worker thread with replace, keyed by owner_id, so saving an existing
     * owner overwrites its JSON instead of adding a second row.
     */
    public void addOwners(final ArrayList<OwnerObject> owners) {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    database.startTransaction();
                    // A single ContentValues is reused for every owner. This works because each
                    // pass sets both of its keys again.
                    ContentValues cv = new ContentValues();
                    for (OwnerObject owner : owners) {
                        cv.put("json", String.valueOf(owner));
                        cv.put("owner_id", owner.id);
                        database.replace("owners", cv);
                    }
                    database.endTransaction();
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                    if (String.valueOf(e).contains("re-open") && null != database) database.close();
                    try {
                        Thread.sleep(1000);
                    } catch (Throwable e1) {
                    }
                    addOwners(owners);
                }
                if (null != database) database.close();
            }
        });
    }

    /**
     * Returns nothing. It loads every stored owner on the worker thread and passes each one to
     * VK.addOwner. The parse happens inside the outer try, so a row that fails to parse ends the
     * read, and owners after it are not passed on.
     */
    public void getOwners() {
        thread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabaseFixed database = null;
                try {
                    database = SQLiteDatabaseFixed.instance();
                    Cursor cursor = database.query("owners", new String[]{"json"}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int jsonColumn = cursor.getColumnIndex("json");
                        do {
                            VK.getInstance().addOwner(OwnerObject.parse(new JSONObject(cursor.getString(jsonColumn))));
                        } while (cursor.moveToNext());
                    }
                    if (cursor != null && !cursor.isClosed()) cursor.close();
                } catch (Throwable e) {
                    Log.e(LOG, String.valueOf(e));
                }

                if (null != database) database.close();
            }
        });
    }

    /**
     * volatile makes sure a thread that reads a non-null Instance also sees the fully constructed
     * helper.
     */
    private static volatile VKStorage Instance = null;

    /**
     * Lazy singleton with double-checked locking. The volatile field is read once into a local,
     * and the lock is taken only while no instance exists. Application.context must already be set
     * when this is first called.
     */
    public static VKStorage getInstance() {
        VKStorage localInstance = Instance;
        if (localInstance == null) {
            synchronized (VKStorage.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VKStorage(Application.context);
                }
            }
        }
        return localInstance;
    }
}
