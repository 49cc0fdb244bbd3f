/*
 * Keeps a local SQLite store with two tables: a watch history of videos and a list of providers.
 * Every public operation opens the database if `db` is null or closed, does one query or write,
 * then closes the helper in a `finally`, so no connection is held between calls. Each write stamps
 * `view_date` with the current time as fixed-width text. The reads sort on that text, newest
 * first. A change of `DATABASE_VERSION` makes the helper drop and recreate both tables, so all
 * stored rows are lost.
 */
package com.daltevio.hook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.daltevio.hook.vo.ProviderVO;
import com.daltevio.hook.vo.VideoInfoVO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DBAdapter {

    private static final String DATABASE_NAME = "ooyala_db";
    /**
     * Raising this number makes `DatabaseHelper.onUpgrade` run on the next open, which drops both
     * tables and recreates them empty.
     */
    private static final int DATABASE_VERSION = 8;
    /**
     * Row limit for `findProviders`, so at most four providers come back.
     */
    public static final int MAX_PAGE_COUNT = 4;

    // Table constants
    private static final String TABLE_HISTORY_LIST = "history_list";
    private static final String TABLE_PROVIDER     = "provider";

    // field constants
    private static final String FIELD_PCODE        = "pcode";
    private static final String FIELD_EMBED_CODE   = "embed_code";

    /**
     * Both templates take only a table name through `String.format`.
     */
    private static final String SQL_DELETE_TEMPLATE =  "DELETE FROM %s";
    private static final String SQL_DROP_TEMPLATE   =  "DROP TABLE IF EXISTS %s";

    // create tables scripts

    // constants for table history_list fields
    private static final String FIELD_TITLE      = "title";
    private static final String FIELD_THUMB      = "thumb";
    private static final String FIELD_DURATION   = "duration";
    private static final String FIELD_VIEW_DATE  = "view_date";

    private static final String TAG = "DBAdapter";
    /**
     * Embed codes are unique in the history table, compared case-insensitively. So `save` with an
     * embed code already present, in any case, replaces that row instead of adding a second one.
     * `duration` is an integer, and `view_date` holds text written by `dateTimeFormat`.
     */
    private static final String SQL_CREATE_WATCH_LIST_TABLE =
            String.format("" +
                    "CREATE TABLE %s (\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s integer NOT NULL,\n" +
                    "\t %s date NOT NULL,\n" +
                    "\tCONSTRAINT \"ix_unique\" UNIQUE (%s COLLATE NOCASE))",
                                    TABLE_HISTORY_LIST, FIELD_PCODE, FIELD_EMBED_CODE, FIELD_TITLE, FIELD_THUMB, FIELD_DURATION, FIELD_VIEW_DATE, FIELD_EMBED_CODE);

    // constants for table provider fields
    private static final String FIELD_CONTENT_NAME  = "content_name";
    private static final String FIELD_DEFAULT_URL   = "default_url";
    private static final String FIELD_RELATED_MEDIA = "related_media";

    /**
     * In the provider table, pcode is the unique key, compared case-insensitively. `saveProvider`
     * skips a duplicate pcode and `replaceProvider` overwrites it.
     */
    private static final String SQL_CREATE_PROVIDER_TABLE =
            String.format("" +
                    "CREATE TABLE %s (\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s text NOT NULL,\n" +
                    "\t %s date NOT NULL,\n" +
                    "\tCONSTRAINT \"ix_unique\" UNIQUE (%s COLLATE NOCASE))",
                                    TABLE_PROVIDER, FIELD_PCODE, FIELD_EMBED_CODE, FIELD_CONTENT_NAME, FIELD_DEFAULT_URL, FIELD_RELATED_MEDIA, FIELD_VIEW_DATE, FIELD_PCODE);

    //create tables scripts end

    // upgrade tables script
    private static final String SQL_DROP_TABLE_HISTORY_LIST =
            String.format(SQL_DROP_TEMPLATE, TABLE_HISTORY_LIST);

    private static final String SQL_DROP_TABLE_PROVIDER=
            String.format(SQL_DROP_TEMPLATE, TABLE_PROVIDER);

    //upgrade tables scripts end

    private static final String SQL_DELETE_PROVIDER =
                String.format(SQL_DELETE_TEMPLATE, TABLE_PROVIDER);
    private static final String SQL_DELETE_HISTORY_LIST =
            String.format(SQL_DELETE_TEMPLATE, TABLE_HISTORY_LIST);

    // Variable to hold the database instance
    private SQLiteDatabase db;

    // Database open/upgrade helper
    private final DatabaseHelper dbHelper;

    /**
     * Only builds the helper; the database file is not opened until the first operation calls
     * `open`.
     */
    public DBAdapter(Context ctx) {
        dbHelper = new DatabaseHelper(ctx);
    }

    /**
     * All fields are zero-padded and run from year down to second, so string order equals time
     * order, for example "09" sorts before "10". The `view_date DESC` orderings depend on this.
     */
    private static final DateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Empties both tables with no `WHERE` clause. Unlike the other methods it has no `finally`
     * close, so the connection stays open until a later method closes it.
     */
    public void clearAll() {
        if (db == null || !db.isOpen())
        {
            open();
        }

        db.execSQL(SQL_DELETE_PROVIDER);
        db.execSQL(SQL_DELETE_HISTORY_LIST);
    }

    /**
     * Whole history, no grouping or filter, newest first, capped at 100 rows.
     */
    public List<VideoInfoVO> findHistory() {
        return findHistory(null, String.valueOf(100), null, null);
    }

    /**
     * The arguments go straight to `SQLiteDatabase.query`: a null `limit` means no cap and null
     * `selection` means all rows. Returns an empty list when nothing matches. The database is
     * closed in `finally` even if the query throws.
     */
    public List<VideoInfoVO> findHistory(String groupBy, String limit, String selection, String[] selectionParams) {
        List<VideoInfoVO> voList = new ArrayList<>();
        if (db == null || !db.isOpen())
        {
            open();
        }
        try {
            assert db != null;
            Cursor cursor = db.query(
                    TABLE_HISTORY_LIST,
                    new String[] {FIELD_PCODE, FIELD_EMBED_CODE, FIELD_TITLE, FIELD_THUMB, FIELD_DURATION, FIELD_VIEW_DATE},
                    selection,
                    selectionParams,
                    groupBy,
                    null, // means no filter by groups
                    FIELD_VIEW_DATE + " DESC",
                    limit
            );

            // The column indexes follow the projection order above: pcode, embed code, title,
            // thumb, duration, view date.
            while(cursor.moveToNext()) {
                String pCode = cursor.getString(0);
                String embedCode = cursor.getString(1);
                String title = cursor.getString(2);
                String thumb = cursor.getString(3);
                int duration = cursor.getInt(4);

                String strViewDate = cursor.getString(5);
                Date viewDate = null;

                // An unparsable date is logged and leaves the view date null, so one bad row does
                // not abort the whole list.
                try {
                    viewDate = dateTimeFormat.parse(strViewDate);
                } catch (ParseException pE) {
                    Log.e(TAG, pE.getMessage(), pE);
                }

                VideoInfoVO videoInfo = new VideoInfoVO();
                videoInfo.setEmbedCode(embedCode);
                videoInfo.setPCode(pCode);
                videoInfo.setTitle(title);
                videoInfo.setDuration(duration);
                videoInfo.setThumbnail(thumb);
                videoInfo.setViewDate(viewDate);

                voList.add(videoInfo);
            }

            cursor.close();
        } finally {
            close();
        }
        return voList;
    }

    /**
     * Groups the history by pcode, giving one row per provider, and leaves out rows whose embed
     * code equals `currentEmbedCode`. No row limit is applied.
     */
    public List<VideoInfoVO> findUniqueProviderVideoInfo(String currentEmbedCode) {
        return findHistory(FIELD_PCODE, null, FIELD_EMBED_CODE + " != ?", new String[]{currentEmbedCode});
    }

    /**
     * Reads at most `MAX_PAGE_COUNT` providers, most recently stamped first. `view_date` is only
     * used for ordering and is not copied into the VO.
     */
    public List<ProviderVO> findProviders() {
        List<ProviderVO> voList = new ArrayList<>();
        if (db == null || !db.isOpen())
        {
            open();
        }
        try {
            assert db != null;
            Cursor cursor = db.query(
                    TABLE_PROVIDER,
                    new String[] {FIELD_PCODE, FIELD_EMBED_CODE, FIELD_CONTENT_NAME, FIELD_DEFAULT_URL, FIELD_RELATED_MEDIA, FIELD_VIEW_DATE},
                    null,
                    null,
                    null,
                    null, // means no filter by groups
                    FIELD_VIEW_DATE + " DESC",
                    String.valueOf(MAX_PAGE_COUNT)
            );

            while(cursor.moveToNext()) {
                String pCode = cursor.getString(0);
                String embedCode = cursor.getString(1);
                String contentName = cursor.getString(2);
                String defaultUrl = cursor.getString(3);
                String relatedMedia = cursor.getString(4);

                ProviderVO providerVO = new ProviderVO();
                providerVO.setPcode(pCode);
                providerVO.setEmbedCode(embedCode);
                providerVO.setContentName(contentName);
                providerVO.setDefaultUrl(defaultUrl);
                providerVO.setRelatedMedia(relatedMedia);

                voList.add(providerVO);
            }

            cursor.close();
        } finally {
            close();
        }

        return voList;
    }

    /**
     * `replace` deletes any row with the same embed code (case-insensitive) and inserts this one
     * with a fresh time. Re-watching a video therefore moves it to the top of `findHistory`.
     */
    public void save(String pCode, String embedCode, String title, String thumb, int duration) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            ContentValues data = new ContentValues();
            data.put(FIELD_PCODE, pCode);
            data.put(FIELD_EMBED_CODE, embedCode);
            data.put(FIELD_TITLE, title);
            data.put(FIELD_THUMB, thumb);
            data.put(FIELD_DURATION, duration);
            data.put(FIELD_VIEW_DATE, dateTimeFormat.format(new Date()));

            db.replace(TABLE_HISTORY_LIST, null, data);
        }
        finally {
            close();
        }
    }

    public void saveProvider(ProviderVO providerVO) {
        saveProvider(providerVO.getPcode(), providerVO.getEmbedCode(), providerVO.getContentName(),
                providerVO.getDefaultUrl(), providerVO.getRelatedMedia());
    }

    public void replaceProvider(ProviderVO providerVO) {
        replaceProvider(providerVO.getPcode(), providerVO.getEmbedCode(), providerVO.getContentName(),
                providerVO.getDefaultUrl(), providerVO.getRelatedMedia());
    }

    /**
     * Embed code is not passed because the update matches on pcode only and leaves the stored
     * embed code as it is.
     */
    public void updateProvider(ProviderVO providerVO) {
        updateProvider(providerVO.getPcode(), providerVO.getContentName(), providerVO.getDefaultUrl(),
                providerVO.getRelatedMedia());
    }

    /**
     * Inserts a provider only when its pcode is new.
     */
    public void saveProvider(String pCode,
                             String embedCode,
                             String contentName,
                             String defaultUrl,
                             String relatedMedia) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            ContentValues data = new ContentValues();
            data.put(FIELD_PCODE, pCode);
            data.put(FIELD_EMBED_CODE, embedCode);
            data.put(FIELD_CONTENT_NAME, contentName);
            data.put(FIELD_DEFAULT_URL,  defaultUrl);
            data.put(FIELD_RELATED_MEDIA, relatedMedia);
            data.put(FIELD_VIEW_DATE, dateTimeFormat.format(new Date()));

            // With `CONFLICT_IGNORE`, a pcode already stored (case-insensitively) makes this a
            // silent no-op. The existing row and its old `view_date` are kept.
            db.insertWithOnConflict(TABLE_PROVIDER, null, data, SQLiteDatabase.CONFLICT_IGNORE);

        }
        finally {
            close();
        }
    }

    /**
     * Stores a provider whether or not its pcode exists. On a conflict, the old row is deleted and
     * this one inserted with the current time.
     */
    public void replaceProvider(String pCode, String embedCode, String contentName, String defaultUrl, String relatedMedia) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            ContentValues data = new ContentValues();
            data.put(FIELD_PCODE, pCode);
            data.put(FIELD_EMBED_CODE, embedCode);
            data.put(FIELD_CONTENT_NAME, contentName);
            data.put(FIELD_DEFAULT_URL,  defaultUrl);
            data.put(FIELD_RELATED_MEDIA, relatedMedia);
            data.put(FIELD_VIEW_DATE, dateTimeFormat.format(new Date()));

            db.replace(TABLE_PROVIDER, null, data);
        }
        finally {
            close();
        }
    }

    /**
     * Changes only the content name, default URL, related media and `view_date` of rows whose
     * pcode matches. If no row matches, nothing is written and no row is inserted.
     */
    public void updateProvider(String pCode, String contentName, String defaultUrl, String relatedMedia) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            ContentValues data = new ContentValues();
            data.put(FIELD_CONTENT_NAME, contentName);
            data.put(FIELD_DEFAULT_URL,  defaultUrl);
            data.put(FIELD_RELATED_MEDIA, relatedMedia);
            data.put(FIELD_VIEW_DATE, dateTimeFormat.format(new Date()));

            db.update(TABLE_PROVIDER, data, FIELD_PCODE+"= ?", new String[] {pCode});
        }
        finally {
            close();
        }
    }

    /**
     * Deletes a history entry only when both pcode and embed code match.
     */
    public void remove(String pCode, String embedCode) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            db.delete(TABLE_HISTORY_LIST, FIELD_PCODE + " = ? AND " + FIELD_EMBED_CODE + " = ?", new String[] {pCode, embedCode});
        }
        finally {
            close();
        }
    }

    /**
     * Deletes every history entry for the pcode; the provider table is not touched.
     */
    public void removeAllForProvider(String pCode) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try
        {
            assert db != null;
            db.delete(TABLE_HISTORY_LIST, FIELD_PCODE + " = ?", new String[] {pCode});
        }
        finally {
            close();
        }
    }

    /**
     * True when at least one history row matches both pcode and embed code, otherwise false.
     */
    public boolean existsInWatchList(String pCode, String embedCode) {
        if (db == null || !db.isOpen())
        {
            open();
        }
        try {
            assert db != null;
            Cursor cursor = db.query(
                    TABLE_HISTORY_LIST,
                    new String[] {FIELD_EMBED_CODE},
                    FIELD_PCODE + " = ? AND " + FIELD_EMBED_CODE + " = ?",
                    new String[] {pCode, embedCode},
                    null,
                    null,
                    null
            );
            // The `return` inside this block still runs both `finally` blocks, so the cursor is
            // closed first and then the database.
            try {
                if (cursor.moveToNext()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
        } finally {
            close();
        }

        return false;
    }

    /**
     * Inner class
     * Helper class to create or upgrade the database
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not yet exist, creating both tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_WATCH_LIST_TABLE);
            db.execSQL(SQL_CREATE_PROVIDER_TABLE);
        }

        /**
         * Ignores `oldVer` and `newVer`: any version change drops both tables and recreates them
         * through `onCreate`, losing all history and providers.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // `DROP TABLE IF EXISTS` lets this succeed even when a table is missing in the old
            // schema.
            db.execSQL(SQL_DROP_TABLE_PROVIDER);
            db.execSQL(SQL_DROP_TABLE_HISTORY_LIST);
            onCreate(db);
        }

    }

    /**
     * On failure, logs the error and throws it on, so that the caller's database work does not go
     * on without a database.
     */
    private DBAdapter open() throws SQLException {
        // Creates or upgrades the schema through the helper if needed, and stores the handle in
        // `db` for the calling method.
        try {
            db = dbHelper.getWritableDatabase();
            db.setLockingEnabled(true);
            return this;
        } catch (RuntimeException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Closes the helper, which closes the database it opened. A runtime failure here is logged and
     * swallowed, so it never escapes the callers' `finally` blocks.
     */
    private void close() {
        try {
            dbHelper.close();
        } catch (RuntimeException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

}
