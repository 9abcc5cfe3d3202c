/*
 * Reads and writes per-thread download progress rows in the info table of the WNW_DOWNDB database.
 * Each method opens a writable database, runs one statement and closes it again, so calls share no
 * open connection. A row for a thread and file must be inserted before updateInfo has any effect.
 */
package com.velterix.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velterix.common.LogUtil;

public class DownloadInfoDao {
	private DownloadDbHelper dbHelper;
	private final String tag= "MutilDButi";
	public DownloadInfoDao (Context context){
		dbHelper = 	new DownloadDbHelper(context,"WNW_DOWNDB",null,1, null);
	}
	
	private void log(String msg) {
		LogUtil.debug(tag, msg);
	}

	/**
	 * Returns null when no row matches; otherwise it builds the record from the columns in select
	 * order: thread id, downloaded count, file name.
	 */
	public DownloadInfo queryInfo(int threadid,String filename){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT threadid,downloadlength,filename FROM info WHERE threadid = ? AND filename = ? ", 
				new String[]{Integer.toString(threadid),filename });
		DownloadInfo info = null;
		if(cursor.moveToNext()){
			System.out.println(cursor.getInt(0)+">>"+cursor.getInt(1)+">>"+cursor.getString(2));
			info = new DownloadInfo(cursor.getInt(0),cursor.getInt(1),cursor.getString(2));
		}
		cursor.close();
		db.close();
		return info;
	}
	
	public void insertInfo(int threadid,int downloadlength, String filename){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("INSERT INTO info(threadid,downloadlength,filename) VALUES (?,?,?)", 
				new Object[]{threadid,downloadlength,filename});
		log("成功添加");
		db.close();		
	}
	
	/**
	 * Changes nothing when no row exists yet for this thread and file name.
	 */
	public void updateInfo(int threadid,int downloadlength, String filename){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("UPDATE info SET downloadlength = ? WHERE threadid = ? AND filename = ? ", 
				new Object[]{downloadlength,threadid,filename});
		log("成功更新2");
		db.close();	
	}
}
