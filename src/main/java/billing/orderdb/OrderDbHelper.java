/*
 * Opens the verorder.db SQLite file at schema version 1 and defines the verorder_table that
 * OrderDatabase reads and writes. There is one helper per process: getInstance stores the
 * application context before the holder class is first used, and the holder builds the helper from
 * that context. An upgrade drops and recreates the table, so all stored rows are lost.
 */
package billing.orderdb;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class OrderDbHelper extends SQLiteOpenHelper {

    private static Context appContext;  // application context

    // Database version and name
    private OrderDbHelper(Context context) {
        super(context, ORDER_DATA, null, 1);
    }
    private static final String ORDER_DATA = "verorder.db";

    /**
     * Singleton implementation
     * @param context Context
     * @return OrderDbHelper
     */
    public static OrderDbHelper getInstance(Context context) {
        // Only the first context is kept; later calls get the same helper whatever context they
        // pass.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        return InstanceHolder.INSTANCE;
    }

    /**
     * Singleton holder
     */
    public abstract static class InstanceHolder {
        /**
         * Runs on the first getInstance call, after appContext has been set.
         */
        private static final OrderDbHelper INSTANCE = new OrderDbHelper(appContext);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // __creattime, __ver_status, __state and __purchaseState are NOT NULL, so an insert
            // that leaves any of them out fails; __id is assigned automatically.
            String sql = "CREATE TABLE verorder_table (__id INTEGER PRIMARY KEY AUTOINCREMENT,__orderid TEXT, __purchasetoken TEXT, __creattime INTEGER NOT NULL, __ver_status INTEGER NOT NULL,  __state INTEGER NOT NULL,  __purchaseState INTEGER NOT NULL,  __skutype TEXT,  __purchase TEXT )";
            db.execSQL(sql);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS verorder_table");
        db.execSQL("CREATE TABLE verorder_table (__id INTEGER PRIMARY KEY AUTOINCREMENT,__orderid TEXT, __purchasetoken TEXT, __creattime INTEGER NOT NULL, __ver_status INTEGER NOT NULL,  __state INTEGER NOT NULL,  __purchaseState INTEGER NOT NULL,  __skutype TEXT,  __purchase TEXT )");
    }
}
