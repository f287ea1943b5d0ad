/*
 * Hands out lazily created SQLiteOpenHelper instances for the app database through two static
 * getters, because the constructor is private. The create and upgrade hooks are empty, so opening
 * the database defines no tables here.
 */
package app.seltera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Both singletons open the same file "seltera.db" at version 1, so they are two separate helpers
 * and connections over one database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper primaryInstance;
    private static DatabaseHelper secondaryInstance;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two primary
     * helpers.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (primaryInstance == null) {
            primaryInstance = new DatabaseHelper(context);
        }

        return primaryInstance;
    }

    public static synchronized  DatabaseHelper getSecondaryInstance(Context context) {
        if (secondaryInstance == null) {
            secondaryInstance = new DatabaseHelper(context);
        }

        return secondaryInstance;
    }

    private DatabaseHelper(Context context) {
        // The application context is stored instead of the caller's, so a cached helper does not
        // keep an activity alive.
        super(context.getApplicationContext(), "seltera.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
