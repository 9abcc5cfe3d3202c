/*
 * Measures single files, directory trees and free external storage, and converts byte counts into
 * larger units. getFileSize(String, int) measures either a file or, recursively, a directory, then
 * passes the byte total to formatSize for unit scaling and rounding to two decimals.
 */
package com.velterix.parser;

import android.os.Environment;
import android.os.StatFs;

import com.velterix.common.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FileSizeUtils {
	 /**
     * 转换文件大小
     */
	private static double formatSize(long fileSize,int sizetype) {
    	// Locale.US fixes the decimal separator as a dot, so Double.valueOf can parse the
    	// formatted text whatever the device locale.
    	DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)); 
        double value = 0;
	    // sizetype 1 keeps bytes, 2 divides by 1024, 3 by 1024², 4 by 1024³, and any other value
	    // returns 0; for example, 1536 bytes with type 2 gives "1.50", parsed as 1.5.
	    switch (sizetype){
	    case 1:
	    	value = Double.valueOf(df.format((double) fileSize));
	        break;
	    case 2:
	    	value = Double.valueOf(df.format((double) fileSize / 1024));
	        break;
	    case 3:
	    	value = Double.valueOf(df.format((double) fileSize / 1048576));
	        break;
	    case 4:
	    	value = Double.valueOf(df.format((double) fileSize / 1073741824));
	        break;
	    }
	    
	    return value;
	 }
    /**
     * 获取文件大小
     */
	public static double getFileSize(String pathname,int sizetype) {
		File file = new File(pathname);
		long flSize = 0L;
		try {
			if (file.isDirectory()) {
				flSize = getDirSize(file);
			} else {
				flSize = getFileSize(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("kee3d", "文件大小获取获取失败!");

		}
		return formatSize(flSize,sizetype);
	}
	
	private static long getFileSize(File file) throws IOException {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			size = file.length();
			fis.close();
		} else {
			// A missing file is created empty and counted as 0 bytes.
			file.createNewFile();
			LogUtil.error("kee3d", "文件不存在!");
		}
		return size;
	}

    
    /**
     * 获取指定目录下的所有文件大小
     */
    private static long getDirSize(File dir) throws IOException {
        long dirSize = 0;
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
            	dirSize += getDirSize(files[i]);
            } else {
            	dirSize += getFileSize(files[i]);
            }
        }
        return dirSize;
    }
    
    public static boolean isSdCardMounted() {
    	return Environment.getExternalStorageState().equals(
    	Environment.MEDIA_MOUNTED);
    }
    
    public static long getSdCardAvailableSize() {
    	long available = 0;
    	// Returns 0 when external storage is not mounted.
    	if (!isSdCardMounted()) {
	    	return available;
    	} else {
    			File path = Environment.getExternalStorageDirectory();
    			StatFs stat = new StatFs(path.getPath());
    			long blockSize = stat.getBlockSize();
    			long availableBlocks = stat.getAvailableBlocks();
    			LogUtil.error("yy", availableBlocks * blockSize / 1024 / 1024 + "");
    			// Megabytes by integer division: 1000 blocks of 4096 bytes gives 3.
    			available = availableBlocks * blockSize / 1024 / 1024;
    			return available;
    	}
    }
}
