/*
 * Opens a SQLite database for download progress and, when the database is first created, makes
 * sure a table named info exists, holding one downloaded-piece count per thread and file name. The
 * caller chooses the file name and version, and onUpgrade leaves the schema unchanged.
 */
package com.velterix.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velterix.common.LogUtil;

public class DownloadDbHelper extends SQLiteOpenHelper {

	@SuppressLint("NewApi")
	public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		  try {        	  
	            // sqlite_master lists the schema; a row with type table and name info means the
	            // table already exists, so it is not created a second time.
	            Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type = ? AND name = ?",new String[]{"table","info"});  
	            //cursor包含的是查询到的数据的结果集，判断标的是否存在，如果返回的cursor中的next是false，就表示不存在  
	            if (cursor.moveToNext()) {  
	                // 判断是否存在一张表  
	                LogUtil.debug("DatabaseHelper", "该表已经存在");  
	            } else {  
	                LogUtil.debug("DatabaseHelper", "该表不存在 ，马上建立");  
	                // The composite key allows one row per (threadid, filename) pair, so inserting
	                // the same pair twice makes execSQL throw.
	                String sql = "CREATE TABLE info (threadid INTEGER , downloadlength INTEGER ," +
	                		"filename VARCHAR , PRIMARY KEY(threadid,filename))";  
	                db.execSQL(sql);  
	                System.out.println("表info创建成功！");
	            }  
	            cursor.close();     
	        } catch (Exception e) {
	            e.printStackTrace();  
	        }  
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
