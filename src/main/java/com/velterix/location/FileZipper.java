/*
 * Copies each listed file, in list order, into one new zip through a single reused 4096-byte
 * buffer.
 */
package com.velterix.location;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip, each under its own name (no folders).
 */
public class FileZipper {

	public static void zipFiles(List<File> files, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		byte[] buffer = new byte[4096];
		try {
			for (File file : files) {
				// Only the bare name is kept, so two files with the same name in different folders
				// make putNextEntry throw a ZipException.
				out.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.closeEntry();
			}
		} finally {
			// Closing in finally finishes the archive by writing its central directory; a zip left
			// unclosed cannot be read.
			out.close();
		}
	}
}
