/*
 * Sums piece counts from all download threads, synchronized so no addition is lost, and posts each
 * new total to the handler as message 1 under the key downloadLength.
 */
package com.velterix.download;

import android.os.Handler;
import android.os.Message;

public class ProgressTracker {// 记录和累计已下载量的类

	private int totalLength;
	private Handler handler;
	public synchronized void addProgress(int length) {
		totalLength += length;
		System.out.println("汇总的downloadLength="+totalLength);
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.getData().putInt("downloadLength", totalLength);
		handler.sendMessage(msg);
	}
}
