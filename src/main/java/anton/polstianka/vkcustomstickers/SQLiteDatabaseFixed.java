/*
 * Wraps one SQLiteDatabase handle, obtained from VKStorage, behind a lazily created shared
 * instance. Every operation first calls checkOpen, which reopens the handle whenever it is null or
 * closed, so callers never open it themselves. startTransaction and endTransaction bracket a batch
 * of writes, and the batch is always marked successful when it ends. The isTransaction flag
 * records whether a transaction is open. Insert, replace and update catch any Throwable and return
 * 0 instead of throwing, while queries and deletes let exceptions through.
 */
package anton.polstianka.vkcustomstickers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import anton.polstianka.vkcustomstickers.vk.VKStorage;

import java.util.ArrayList;

public class SQLiteDatabaseFixed {
    private static volatile SQLiteDatabaseFixed Instance = null;
    private SQLiteDatabase db = null;
    /**
     * True between startTransaction and endTransaction. close reads it to decide whether to
     * commit.
     */
    private boolean isTransaction = false;
    private ArrayMap<String, ArrayList<ContentValues>> transactionMap;

    public SQLiteDatabaseFixed(){
        checkOpen();
    }

    public Cursor rawQuery(String sql){
        checkOpen();
        return db.rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] params){
        checkOpen();
        return db.rawQuery(sql, params);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy){
        checkOpen();
        return db.query(table, columns, selection, selectionArgs, null, null, groupBy);
    }

    /**
     * If a transaction is already open, it is committed first, then a new non-exclusive
     * transaction begins. A non-exclusive transaction lets other connections read while it runs.
     */
    public void startTransaction() {
        if (isTransaction) {
            endTransaction();
            close();
        }

        isTransaction = true;
        checkOpen();
        try{
            db.beginTransactionNonExclusive();
        }catch (Throwable e){}
    }

    public void endTransaction() {
        isTransaction = false;
        checkOpen();
        try{
            // Marking success before ending commits every write made since startTransaction.
            // Nothing in this class rolls back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Throwable e){}
    }

    public long insert(String table, ContentValues values){
        long rowId = 0;
        try{
            checkOpen();
            // This uses replace rather than insert, so a row with a conflicting key is deleted and
            // the new one written. SQLite's -1 on failure is passed through, and 0 is returned
            // only when an exception is caught.
            rowId = db.replace(table, null, values);
        }catch (Throwable e){}
        return rowId;
    }

    public long delete(String table, String where, String[] whereArgs){
        checkOpen();
        return db.delete(table, where, whereArgs);
    }

    public long delete(String table){
        checkOpen();
        return db.delete(table, null, null);
    }

    public long replace(String table, ContentValues values){
        long result = 0;
        try{
            checkOpen();
            result = db.replace(table, null, values);
        } catch (Throwable e){}
        return result;
    }

    public long update(String table, ContentValues values, String whereClause, String[] whereArgs){
        long result = 0;
        try{
            checkOpen();
            result = db.update(table, values, whereClause, whereArgs);
        } catch (Throwable e){}
        return result;
    }

    /**
     * Commits any open transaction, so close never discards pending writes. The handle itself stays
     * open: every thread shares it, and closing it fails their queries and inserts midway.
     */
    public void close() {
        // Only commits an open transaction. The database handle is left open for later calls.
        try {
            if (isTransaction) {
                endTransaction();
                isTransaction = false;
            }
        }catch (Throwable e ){}
    }

    private void checkOpen(){
        if(db == null || !db.isOpen()){
            db = VKStorage.getInstance().open();
        }
    }

    /**
     * Double-checked locking on the volatile field creates the instance once, even when several
     * threads call this at the same time.
     */
    public static SQLiteDatabaseFixed instance(){
        SQLiteDatabaseFixed localInstance = Instance;
        if (localInstance == null) {
            synchronized (SQLiteDatabaseFixed.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new SQLiteDatabaseFixed();
                }
            }
        }
        return localInstance;
    }
}
