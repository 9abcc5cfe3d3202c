/*
 * Downloads a contiguous run of pieces for one thread and resumes from the count stored in the
 * info table. run() loads or creates the thread's progress row, reports any resumed count to the
 * shared ProgressTracker, then fetches one piece per loop pass through ApiClient until finished,
 * paused or stopped. It then sends message 0 to the handler and writes the count reached back to
 * the table, on failure too, so a later run can continue.
 */
package com.velterix.download;

import android.content.Context;
import android.os.Handler;

import com.velterix.common.LogUtil;
import com.velterix.network.ApiClient;

import java.util.ArrayList;

public class DownloadThread extends Thread {
		private String urlPath, host, fileName, fileSuffix;
		private int threadId, startOffset, maxLength;		
		private int downloadLength;
		private ProgressTracker progressTracker;
		public boolean finished;
		private int pieceCount;
		/**
		 * Shared by all threads: setting it ends every running loop after its current piece.
		 */
		public static volatile boolean stopAll = false;
		private ArrayList<String> pieceNames;
		private Context context;
		
		private DownloadInfoDao infoDao;
		private Handler handler;
		private volatile boolean paused;
		private boolean restart;
		
		private void log(String msg) {
			LogUtil.debug("DownloadThrea", msg);
		}
		
	@Override
	public void run() {
		try {
			infoDao = new DownloadInfoDao(context);
			
			// 读取info信息
			DownloadInfo info = infoDao.queryInfo(threadId, fileName);
			if (info != null) { 
				if (restart) {
					// With restart set, the stored count is ignored and pieces are fetched again
					// from startOffset.
					downloadLength = 0;
				} else { 
					downloadLength = info.getDownloadLength();
				}
				System.out.println("downloadLength="+downloadLength);
				progressTracker.addProgress(downloadLength);
				log("线程" + threadId + "下载量为" + downloadLength);
			} else {
				synchronized ("访问") {
					// 向info插入下载信息
					infoDao.insertInfo(threadId, downloadLength, fileName);
					log("线程" + threadId + "不存在记录,现开始下载！");
				}
			}
			
			// Done when the next piece index minus one equals pieceCount; for example, startOffset
			// 10 with 5 pieces done gives 14, which counts as finished when pieceCount is 14.
			if (pieceCount == (startOffset + downloadLength)-1) {
				log("线程" + threadId + "已下载完成");
				finished = true;
			} else {
				// 继续下载
				ApiClient apiClient = new ApiClient();
				// Each pass fetches the piece at index startOffset + downloadLength; starting at 0
				// with maxLength 2, at most three pieces are fetched.
				while (finished == false && stopAll == false && paused == false && downloadLength <= maxLength) {					
					apiClient.downloadModel(host, urlPath, pieceNames.get(startOffset + downloadLength), 
							fileSuffix, fileName); // 下载一个碎片
					downloadLength = downloadLength + 1;
					progressTracker.addProgress(1);
					// 判断碎片文件是否下载完成
					if (pieceCount == (startOffset + downloadLength)-1) {
						finished = true;
						log("线程" + threadId + "启动下载后，已下载完成");
					}
				}
				
				handler.sendEmptyMessage(0);

				// Both database blocks lock the same interned string literal, so inserts and
				// updates from different threads run one at a time.
				synchronized ("访问") {
					infoDao.updateInfo(threadId, downloadLength, fileName);
					log("线程" + threadId + "下载信息已写入，暂停时下载量为：" + downloadLength);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			log("线程" + threadId + "下载失败！");
			handler.sendEmptyMessage(0);
			infoDao.updateInfo(threadId, downloadLength, fileName);
			log("线程" + threadId + "下载信息已写入，暂停时下载量为：" + downloadLength);
		}
	}
}
