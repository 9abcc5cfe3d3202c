/*
 * Wraps the Message2 DAO cached by the shared NotifyDatabaseHelper, with delete and update calls
 * that print and swallow SQLException. If getting the DAO throws in the constructor, notifyDao
 * stays null and getDao returns null.
 */
package com.velterix.parser;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class MessageDao {

    private Context context;
    private NotifyDatabaseHelper databaseHelper;
    private Dao<Message2, Integer> notifyDao;

    public MessageDao(Context context) {
        this.context = context;
        try {
            this.databaseHelper = NotifyDatabaseHelper.getInstance(context);
            this.notifyDao = databaseHelper.getNotifyDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Dao<Message2, Integer> getDao() {
        return notifyDao;
    }

    public void delete(Message2 message) {
        try {
            notifyDao.delete(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(Message2 message) {
        try {
            notifyDao.update(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
