/*
 * Gives access to a prebuilt SQLite database that ships in the app's assets, and to a favourites
 * table that is written at run time. createDataBase probes whether a database file already opens;
 * if none does, it has the helper create one and then overwrites it with the asset copy.
 * openDataBase then opens a separate read-write handle in myDataBase, which the favourites methods
 * use, while the query methods open the helper's readable database, map each cursor row into model
 * objects and close both the cursor and the database. The schema version lives in shared
 * preferences under "version": the constructors read it and incrementDBVersion stores one more.
 */
package com.norsalix.sqlite.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.norsalix.sqlite.models.Category;
import com.norsalix.sqlite.models.Format;
import com.norsalix.sqlite.models.Item;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper {

    // logcat tag
    private static final String LOG = "DatabaseHelper";

    // Database Version
    private static int  DATABASE_VERSION = 1;

    // Database File Path
    private static String DB_PATH = "/data/data/com.norsalix.showcase/databases/";

    // Database Name
    private static final String DATABASE_NAME = "showcase_android.sqlite";

    // Table Names
    private static final String TABLE_ITEM = "item_android";
    private static final String TABLE_BRAND = "brand";
    private static final String TABLE_CATEGORY = "category";
    private static final String TABLE_FAVOURITES = "favourites";
    private static final String TABLE_FORMAT = "format";

    // Common column names
    private static final String KEY_BRAND_ID = "brand_id";
    /**
     * Each of these columns holds the id of a row in the brand, category or format table. Both the
     * item table and the favourites table have them.
     */
    private static final String KEY_CATEGORY_ID = "category_id";
    private static final String KEY_FORMAT_ID = "format_id";

    // Brand title alias in joined queries
    private static final String KEY_BRAND_NAME = "brand_title";

    // Table item_android - column names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_POSTER_FILE = "poster_file";
    private static final String KEY_SID = "sid";
    private static final String KEY_DATE_CREATED = "date_created";
    private static final String KEY_DATE_UPDATED = "date_updated";

    // Format title alias in joined queries
    private static final String KEY_FORMAT_NAME = "format_title";

    // Table Create Statements
    // Item table create statement
    private static final String CREATE_TABLE_ITEM = "CREATE TABLE "
            + TABLE_ITEM + "("
            + KEY_ID + " integer NOT NULL, "
            + KEY_TITLE + " varchar(255) DEFAULT NULL, "
            + KEY_POSTER_FILE + " varchar(255) DEFAULT NULL, "
            + KEY_SID + " varchar(255) DEFAULT NULL, "
            + KEY_BRAND_ID + " integer DEFAULT NULL, "
            + KEY_CATEGORY_ID + " integer DEFAULT NULL, "
            + KEY_FORMAT_ID + " integer DEFAULT NULL, "
            + KEY_DATE_CREATED + " timestamp NOT NULL DEFAULT '0000-00-00 00:00:00', "
            + KEY_DATE_UPDATED + " timestamp NOT NULL, PRIMARY KEY(id))";

    // Table brand create statement
    private static final String CREATE_TABLE_BRAND = "CREATE TABLE "
            + TABLE_BRAND + "("
            + KEY_ID + " integer NOT NULL, "
            + KEY_TITLE + " varchar(255) DEFAULT NULL, PRIMARY KEY(id))";

    // Table category create statement
    private static final String CREATE_TABLE_CATEGORY = "CREATE TABLE "
            + TABLE_CATEGORY + "("
            + KEY_ID + " integer NOT NULL, "
            + KEY_TITLE + " varchar(255) DEFAULT NULL, PRIMARY KEY(id))";

    /**
     * Uses IF NOT EXISTS so that addToFavourites and getFavourites can run it before every use
     * without touching an existing table or its rows. Its column order sets the order of the seven
     * placeholders in addToFavourites' INSERT.
     */
    private static final String CREATE_TABLE_FAVOURITES = "CREATE TABLE IF NOT EXISTS "
            + TABLE_FAVOURITES + "("
            + KEY_ID + " integer NOT NULL, "
            + KEY_TITLE + " varchar(255) DEFAULT NULL, "
            + KEY_POSTER_FILE + " varchar(255) DEFAULT NULL, "
            + KEY_SID + " varchar(255) DEFAULT NULL, "
            + KEY_BRAND_ID + " integer DEFAULT NULL, "
            + KEY_CATEGORY_ID + " integer DEFAULT NULL, "
            + KEY_FORMAT_ID + " integer DEFAULT NULL, PRIMARY KEY(id))";

    // Table format create statement
    private static final String CREATE_TABLE_FORMAT = "CREATE TABLE "
            + TABLE_FORMAT + "("
            + KEY_ID + " integer NOT NULL, "
            + KEY_TITLE + " varchar(255) DEFAULT NULL, PRIMARY KEY(id))";

    /**
     * Used for shared preferences, for opening the asset and for resolving the database path.
     */
    private Context mContext;

    /**
     * super() receives the version saved in preferences, the one the database was last opened
     * with (1 when none is saved).
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, context.getSharedPreferences("com.norsalix.showcase",Context.MODE_PRIVATE).getInt("version", 1));
        this.mContext=context;

        SharedPreferences sp = mContext.getSharedPreferences("com.norsalix.showcase",Context.MODE_PRIVATE);
        // The static field takes the same stored value that went to super(). For example, with 3
        // stored, the helper opens at version 3 and a later incrementDBVersion writes 4.
        DATABASE_VERSION = sp.getInt("version", 1);
        Log.d("database", "actual version: " + DATABASE_VERSION);
    }

    /**
     * The given version goes to super(), but DATABASE_VERSION is still read from preferences, so
     * the two can differ. For example, with 2 stored and 5 passed, the helper opens at version 5
     * while incrementDBVersion would write 3.
     */
    public DatabaseHelper(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
        this.mContext=context;

        SharedPreferences sp = mContext.getSharedPreferences("com.norsalix.showcase",Context.MODE_PRIVATE);
        DATABASE_VERSION = sp.getInt("version", 1);
        Log.d("database", "actual version: " + DATABASE_VERSION);
    }

    /**
     * commit() writes synchronously, so the new value is stored when this returns. The static
     * field itself is not changed, so two calls without a new helper in between both write the
     * same value. The new version only takes effect for helpers constructed afterwards.
     */
    public void incrementDBVersion(){
        SharedPreferences sp=mContext.getSharedPreferences("com.norsalix.showcase",Context.MODE_PRIVATE);
        Log.d("database", "incremented version to: " + (DATABASE_VERSION+1));
        sp.edit().putInt("version", DATABASE_VERSION+1).commit();
    }

    /**
     * Call this before the query methods on first run. When no file opens, getReadableDatabase
     * makes the helper create a database file at the context's database path, left empty because
     * onCreate does nothing, and copyDatabase then overwrites that file with the asset. A copy
     * failure is logged here rather than rethrown.
     */
    public void createDataBase() throws IOException{
        boolean dbExist = checkDataBase();
        if(!dbExist)
        {
            getReadableDatabase();
            try {
                copyDatabase(mContext);
            } catch (IOException e) {
                Log.d("database", "Error copying database");
            }
        }

    }

    /**
     * Returns true only when a database opens read-only at the chosen path. Any SQLiteException,
     * such as a missing file, counts as absent. The handle is closed right away because it serves
     * only as a probe.
     */
    private boolean checkDataBase(){
        SQLiteDatabase checkDB = null;

        try{
            String myPath;
            // From Android P on, the path is the context's database path, looked up without
            // opening the helper (that would create an empty file). Before that, the fixed
            // DB_PATH directory is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                myPath = mContext.getDatabasePath(DATABASE_NAME).getPath();
            } else {
                myPath = DB_PATH + DATABASE_NAME;
            }
            
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            checkDB.disableWriteAheadLogging();
        }catch(SQLiteException e){
            //database does't exist yet.
            Log.d("database", "database does't exist yet");
        }
        if(checkDB != null){

            checkDB.close();

        }
        return checkDB != null;
    }

    /**
     * Streams the asset named DATABASE_NAME over the file at
     * context.getDatabasePath(DATABASE_NAME) in 1024-byte chunks. The target is that path on every
     * SDK level, whereas checkDataBase probes DB_PATH below Android P.
     */
    private void copyDatabase(Context context) throws IOException{
        InputStream input = context.getAssets().open(DATABASE_NAME);

        OutputStream output = new FileOutputStream(context.getDatabasePath(DATABASE_NAME));

        byte[] buffer = new byte[1024];
        int length;
        // read() returns -1 at the end of the asset, and the > 0 test also ends the loop if a read
        // yields zero bytes.
        while ((length = input.read(buffer)) > 0){
            output.write(buffer, 0, length);
        }

        output.flush();
        output.close();
        input.close();
    }


    /**
     * A read-write handle separate from the helper's own connection. It is set only by
     * openDataBase and stays null until then, and the favourites methods write through it.
     */
    private SQLiteDatabase myDataBase;

    /**
     * From Android P on, the path comes from opening the helper's readable database, which creates
     * the file if it is absent. That handle is closed at once, so only the read-write handle
     * opened below stays in use. Below P, the fixed DB_PATH is used. A failed open throws
     * SQLException to the caller.
     */
    public void openDataBase() throws SQLException{
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SQLiteDatabase db = getReadableDatabase();
            path = db.getPath();
            db.close();
        } else {
            path = DB_PATH + DATABASE_NAME;
        }
        //Open the database
        myDataBase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        myDataBase.disableWriteAheadLogging();
    }

    /**
     * Releases myDataBase first, if openDataBase ever set it, and then the helper's own
     * connection, so both handles are closed by one call.
     */
    @Override
    public synchronized void close() {
            if(myDataBase != null)
                myDataBase.close();
            super.close();
    }


    /**
     * The LEFT JOIN keeps items with no matching brand row. The INNER JOINs drop any item whose
     * category_id or format_id matches no row, so such items never appear. Results are sorted by
     * item title. The cursor and the helper database are closed in finally even when mapping a row
     * throws.
     */
    public ArrayList<Item> getAllItems(){

        ArrayList<Item> tempData = new ArrayList<Item>();

        String selectQuery = "SELECT i.*, b.title brand_title, c.title category_title,  f.title format_title FROM " + TABLE_ITEM + " i " +
                "LEFT JOIN " + TABLE_BRAND + " b on i.brand_id = b.id " +
                "INNER JOIN " + TABLE_CATEGORY + " c on i." + KEY_CATEGORY_ID + " = c.id " +
                "INNER JOIN " + TABLE_FORMAT + " f on i." + KEY_FORMAT_ID + " = f.id " +
                "ORDER BY i." + KEY_TITLE;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Item nItem = new Item();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setBrandId(c.getInt(c.getColumnIndex(KEY_BRAND_ID)));
                    nItem.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                    // A null brand_title means the LEFT JOIN found no brand, or the brand's title
                    // is NULL. In either case a fixed default brand name is used.
                    if(c.getString(c.getColumnIndex(KEY_BRAND_NAME)) == null){
                      nItem.setBrandName("Marlowe Creative");
                    } else {
                        nItem.setBrandName(c.getString(c.getColumnIndex(KEY_BRAND_NAME)));
                    }
                    nItem.setFormatName(c.getString(c.getColumnIndex(KEY_FORMAT_NAME)));

                    // Timestamp.valueOf needs text of the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Any
                    // other text throws IllegalArgumentException, which ends the whole call after
                    // finally has closed the cursor and database. getTime() gives the epoch
                    // milliseconds that the Date is built from.
                    Timestamp dateCreated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_CREATED)));
                    Log.i("database", "datecreated: "+ dateCreated);
                    nItem.setDateCreated(new Date(dateCreated.getTime()));
                    Timestamp dateUpdated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_UPDATED)));
                    nItem.setDateUpdated(new Date(dateUpdated.getTime()));
                    nItem.setFormatId(c.getInt(c.getColumnIndex(KEY_FORMAT_ID)));
                    nItem.setPosterFile(c.getString(c.getColumnIndex(KEY_POSTER_FILE)));
                    nItem.setSid(c.getString(c.getColumnIndex(KEY_SID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }


    /**
     * Applies the same joins and row mapping as getAllItems, but returns at most the ten rows with
     * the latest date_updated, newest first. It returns fewer when fewer items survive the INNER
     * JOINs, and an empty list when none do.
     */
    public ArrayList<Item> getAllFeatured(){

        ArrayList<Item> tempData = new ArrayList<Item>();

        String selectQuery = "SELECT i.*, b.title brand_title, c.title category_title,  f.title format_title FROM " + TABLE_ITEM + " i " +
                "LEFT JOIN " + TABLE_BRAND + " b on i.brand_id = b.id " +
                "INNER JOIN " + TABLE_CATEGORY + " c on i." + KEY_CATEGORY_ID + " = c.id " +
                "INNER JOIN " + TABLE_FORMAT + " f on i." + KEY_FORMAT_ID + " = f.id " +
                "ORDER BY i." + KEY_DATE_UPDATED + " DESC LIMIT 10";

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Item nItem = new Item();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setBrandId(c.getInt(c.getColumnIndex(KEY_BRAND_ID)));
                    nItem.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                    // Same default brand name rule as in getAllItems.
                    if(c.getString(c.getColumnIndex(KEY_BRAND_NAME)) == null){
                        nItem.setBrandName("Marlowe Creative");
                    } else {
                        nItem.setBrandName(c.getString(c.getColumnIndex(KEY_BRAND_NAME)));
                    }
                    nItem.setFormatName(c.getString(c.getColumnIndex(KEY_FORMAT_NAME)));

                    // The same timestamp text format applies as in getAllItems; a malformed value
                    // aborts the call.
                    Timestamp dateCreated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_CREATED)));
                    Log.i("database", "datecreated: "+ dateCreated);
                    nItem.setDateCreated(new Date(dateCreated.getTime()));
                    Timestamp dateUpdated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_UPDATED)));
                    nItem.setDateUpdated(new Date(dateUpdated.getTime()));
                    nItem.setFormatId(c.getInt(c.getColumnIndex(KEY_FORMAT_ID)));
                    nItem.setPosterFile(c.getString(c.getColumnIndex(KEY_POSTER_FILE)));
                    nItem.setSid(c.getString(c.getColumnIndex(KEY_SID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }

    /**
     * Left empty because the schema and data come from the asset copy. A database that the helper
     * creates stays without tables until copyDatabase overwrites it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty, so when the stored preference version is above the file's version, the helper
     * records the new version number without any schema or data change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * The superclass's default throws SQLiteException, so opening with a version lower than the
     * file's fails.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * Reads preferences directly rather than DATABASE_VERSION, so it already reflects a value
     * written by incrementDBVersion before any new helper is constructed.
     */
    public int  getDBVersion(){
        SharedPreferences sp = mContext.getSharedPreferences("com.norsalix.showcase",Context.MODE_PRIVATE);
        return sp.getInt("version", 1);
    }

    /**
     * Returns every category row as id and title, sorted by title. It returns an empty list when
     * the table has no rows.
     */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> tempData = new ArrayList<Category>();

        String selectQuery = "SELECT * FROM " + TABLE_CATEGORY + " ORDER BY " + KEY_TITLE;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            if (c.moveToFirst()) {
                do {
                    Category nItem = new Category();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }

    /**
     * Returns every format row as id and title, sorted by title, in the same way as getCategories.
     */
    public ArrayList<Format> getAllAdFormats(){

        ArrayList<Format> tempData = new ArrayList<Format>();

        String selectQuery = "SELECT * FROM " + TABLE_FORMAT + " ORDER BY " + KEY_TITLE;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            if (c.moveToFirst()) {
                do {
                    Format nItem = new Format();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }

    /**
     * The int id is concatenated into the SQL string, and rows are sorted by date_updated, oldest
     * first. An id that matches nothing, or whose items fail the category or format join, yields
     * an empty list.
     */
    public ArrayList<Item> getItemsFromCategoryID(int categoryId){

        ArrayList<Item> tempData = new ArrayList<Item>();

        String selectQuery = "SELECT i.*, b.title brand_title, c.title category_title,  f.title format_title FROM " + TABLE_ITEM + " i " +
                "LEFT JOIN " + TABLE_BRAND + " b on i.brand_id = b.id " +
                "INNER JOIN " + TABLE_CATEGORY + " c on i." + KEY_CATEGORY_ID + " = c.id " +
                "INNER JOIN " + TABLE_FORMAT + " f on i." + KEY_FORMAT_ID + " = f.id " +
                "WHERE i." + KEY_CATEGORY_ID + " = " + categoryId + " " +
                "ORDER BY i." + KEY_DATE_UPDATED;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Item nItem = new Item();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setBrandId(c.getInt(c.getColumnIndex(KEY_BRAND_ID)));
                    nItem.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                    // Same default brand name rule as in getAllItems.
                    if(c.getString(c.getColumnIndex(KEY_BRAND_NAME)) == null){
                        nItem.setBrandName("Marlowe Creative");
                    } else {
                        nItem.setBrandName(c.getString(c.getColumnIndex(KEY_BRAND_NAME)));
                    }
                    nItem.setFormatName(c.getString(c.getColumnIndex(KEY_FORMAT_NAME)));

                    // A date_created value that Timestamp.valueOf cannot parse throws, and the
                    // call ends with no list returned.
                    Timestamp dateCreated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_CREATED)));
                    Log.i("database", "datecreated: "+ dateCreated);
                    nItem.setDateCreated(new Date(dateCreated.getTime()));
                    Timestamp dateUpdated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_UPDATED)));
                    nItem.setDateUpdated(new Date(dateUpdated.getTime()));
                    nItem.setFormatId(c.getInt(c.getColumnIndex(KEY_FORMAT_ID)));
                    nItem.setPosterFile(c.getString(c.getColumnIndex(KEY_POSTER_FILE)));
                    nItem.setSid(c.getString(c.getColumnIndex(KEY_SID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }

    /**
     * Same as getItemsFromCategoryID, but filters on format_id instead. Items whose category has
     * no row are still dropped by the INNER JOIN.
     */
    public ArrayList<Item> getItemsFromAdFormatID(int adFormatId){
         ArrayList<Item> tempData = new ArrayList<Item>();

        String selectQuery = "SELECT i.*, b.title brand_title, c.title category_title,  f.title format_title FROM " + TABLE_ITEM + " i " +
                " LEFT JOIN " + TABLE_BRAND + " b on i.brand_id = b.id " +
                "INNER JOIN " + TABLE_CATEGORY + " c on i." + KEY_CATEGORY_ID + " = c.id " +
                "INNER JOIN " + TABLE_FORMAT + " f on i." + KEY_FORMAT_ID + " = f.id " +
                "WHERE i." + KEY_FORMAT_ID + " = " + adFormatId + " " +
                "ORDER BY i." + KEY_DATE_UPDATED;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Item nItem = new Item();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setBrandId(c.getInt(c.getColumnIndex(KEY_BRAND_ID)));
                    nItem.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                    // Same default brand name rule as in getAllItems.
                    if(c.getString(c.getColumnIndex(KEY_BRAND_NAME)) == null){
                        nItem.setBrandName("Marlowe Creative");
                    } else {
                        nItem.setBrandName(c.getString(c.getColumnIndex(KEY_BRAND_NAME)));
                    }
                    nItem.setFormatName(c.getString(c.getColumnIndex(KEY_FORMAT_NAME)));

                    // The same timestamp parsing rule applies: malformed text throws out of the
                    // call.
                    Timestamp dateCreated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_CREATED)));
                    Log.i("database", "datecreated: "+ dateCreated);
                    nItem.setDateCreated(new Date(dateCreated.getTime()));
                    Timestamp dateUpdated = Timestamp.valueOf(c.getString(c.getColumnIndex(KEY_DATE_UPDATED)));
                    nItem.setDateUpdated(new Date(dateUpdated.getTime()));
                    nItem.setFormatId(c.getInt(c.getColumnIndex(KEY_FORMAT_ID)));
                    nItem.setPosterFile(c.getString(c.getColumnIndex(KEY_POSTER_FILE)));
                    nItem.setSid(c.getString(c.getColumnIndex(KEY_SID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }

    /**
     * Goes through myDataBase, so openDataBase must have run first. It deletes the row whose id
     * equals the item's id, and an id that is not present deletes nothing. Any exception,
     * including a missing favourites table or an unset handle, is only logged.
     */
    public void deleteFromFavourites(Item item){
        try {
            myDataBase.delete(TABLE_FAVOURITES, "id"+"="+item.getId(), null);
        } catch (Exception e) {
            Log.d("database", "Error : " + e);
        }
    }

    /**
     * Creates the favourites table if needed, then inserts each item in its own try. A failing
     * row, such as a duplicate id that breaks the primary key, is logged and skipped while the
     * rest are still inserted. For example, ids 4, 7, 4 store 4 and 7 and log one error. Requires
     * openDataBase to have run first.
     */
    public void addToFavourites (ArrayList<Item> tempData) {
        try {
            myDataBase.execSQL(CREATE_TABLE_FAVOURITES);
        } catch (Exception e){
            Log.d("database", "Error : " + e);
        }

        for (Item item : tempData) {
            try {
                // The values are bound as parameters, so a null title, poster or sid is stored
                // as SQL NULL.
                String sql = "INSERT INTO favourites values (?, ?, ?, ?, ?, ?, ?);";

                myDataBase.execSQL(sql, new Object[] {item.getId(), item.getTitle(), item.getPosterFile(),
                        item.getSid(), item.getBrandId(), item.getCategoryId(), item.getFormatId()});
            } catch (Exception e) {
                Log.d("database", "Error : " + e);
            }
        }
    }
    /**
     * Ensures the table exists through myDataBase, then reads it through the helper's readable
     * connection. The finally block closes only the helper's connection, so myDataBase stays open.
     * Favourites rows have no dates or joined titles, so brand and format names are set to empty
     * strings and the dates are left unset.
     */
    public ArrayList<Item> getFavourites() {
        try {
            myDataBase.execSQL(CREATE_TABLE_FAVOURITES);
        } catch (Exception e){
            Log.d("database", "Error : " + e);
        }
        ArrayList<Item> tempData = new ArrayList<Item>();

        String selectQuery = "SELECT * FROM " + TABLE_FAVOURITES + " ORDER BY " + KEY_TITLE;

        Log.e(LOG, selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        try {

            if (c.moveToFirst()) {
                do {
                    Item nItem = new Item();
                    nItem.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    nItem.setBrandId(c.getInt(c.getColumnIndex(KEY_BRAND_ID)));
                    nItem.setCategoryId(c.getInt(c.getColumnIndex(KEY_CATEGORY_ID)));
                    nItem.setFormatId(c.getInt(c.getColumnIndex(KEY_FORMAT_ID)));
                    nItem.setPosterFile(c.getString(c.getColumnIndex(KEY_POSTER_FILE)));
                    nItem.setSid(c.getString(c.getColumnIndex(KEY_SID)));
                    nItem.setTitle(c.getString(c.getColumnIndex(KEY_TITLE)));
                    nItem.setBrandName("");
                    nItem.setFormatName("");

                    // adding to list
                    tempData.add(nItem);
                } while (c.moveToNext());
            }

        } finally {

            if (c != null && !c.isClosed())
                c.close();
            db.close();
        }

        return tempData;
    }
}
