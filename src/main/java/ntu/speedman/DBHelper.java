/*
 * Keeps test results in one SQLite table. addEntry writes one DataEntry as a row, getAllDataEntry
 * reads every row back newest first, and clearRecords empties the table.
 */
package ntu.speedman;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the test results in one table; the newest record comes first.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "speedman.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "records";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here is what getAllDataEntry's cursor indexes rely on: index 0 is id,
        // and indexes 1 to 11 follow the DataEntry constructor.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, date_format TEXT,"
                + " time TEXT, ping REAL, download REAL, upload REAL, network_type TEXT, public_ip TEXT,"
                + " private_ip TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every stored record rather than migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addEntry(DataEntry entry) {
        ContentValues values = new ContentValues();
        values.put("date", entry.date);
        values.put("date_format", entry.dateFormat);
        values.put("time", entry.time);
        values.put("ping", entry.ping);
        values.put("download", entry.download);
        values.put("upload", entry.upload);
        values.put("network_type", entry.networkType);
        values.put("public_ip", entry.publicIp);
        values.put("private_ip", entry.privateIp);
        values.put("latitude", entry.latitude);
        values.put("longitude", entry.longitude);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<DataEntry> getAllDataEntry() {
        List<DataEntry> entries = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so sorting by id DESC puts the newest insert first.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id DESC");
        try {
            while (cursor.moveToNext()) {
                // ping is REAL but is read with getFloat to fit DataEntry's float field.
                entries.add(new DataEntry(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getFloat(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getString(7),
                        cursor.getString(8), cursor.getString(9), cursor.getDouble(10), cursor.getDouble(11)));
            }
        } finally {
            // The cursor is closed even when a row fails to convert.
            cursor.close();
        }
        return entries;
    }

    public void clearRecords() {
        // A null where clause deletes every row; AUTOINCREMENT keeps counting from the old highest
        // id.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
