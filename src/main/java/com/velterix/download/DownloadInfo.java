package com.velterix.download;

/**
 * One row of the "info" table: how many pieces a download thread has fetched for a file.
 */
public class DownloadInfo {
	private int threadId;
	/**
	 * Count of pieces fetched by threadId for fileName. Only this value is read back.
	 */
	private int downloadLength;
	private String fileName;

	public DownloadInfo(int threadId, int downloadLength, String fileName) {
		this.threadId = threadId;
		this.downloadLength = downloadLength;
		this.fileName = fileName;
	}

	public int getDownloadLength() {
		return downloadLength;
	}
}
