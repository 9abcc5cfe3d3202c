/*
 * Single ORMLite helper for the kee_db database at version 1, holding the Message2 table.
 * getInstance builds it once from the application context, and getNotifyDao creates the DAO on
 * first use and caches it until close() clears it. Creating the database makes the kee_notify
 * table if it is absent; a version change drops that table and rebuilds it empty.
 */
package com.velterix.parser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class NotifyDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static NotifyDatabaseHelper instance;
    private Dao<Message2, Integer> notifyDao;

    public NotifyDatabaseHelper(Context context) {
        super(context, "kee_db", null, 1);
    }
    
    public static synchronized NotifyDatabaseHelper getInstance(Context context) {
        // The application context lives as long as the process, so the shared instance holds no
        // reference to a shorter-lived context.
        Context applicationContext = context.getApplicationContext();
        if (instance == null) {
            synchronized (NotifyDatabaseHelper.class) {
                if (instance == null)
                    instance = new NotifyDatabaseHelper(applicationContext);
            }
        }
        return instance;
    }

    public synchronized Dao<Message2, Integer> getNotifyDao() throws SQLException {
        if (notifyDao == null) {
            notifyDao = getDao(Message2.class);
        }
        return notifyDao;
    }
    
    @Override
    public void close() {
        super.close();
        // With the cache cleared, the next getNotifyDao call asks ORMLite for a DAO again.
        notifyDao = null;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(this.connectionSource, Message2.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors when the table is missing; every stored notification is
            // lost on upgrade.
            TableUtils.dropTable(connectionSource, Message2.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
