/*
 * Unpacks every entry of a zip stream into a directory, creating folders as needed and closing the
 * stream when done, even on failure.
 */
package cn.ralvitor.eyouhui.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * zip解压工具
 */
public class ZipManager {

	/**
	 * 把zip流中的所有条目解压到dir目录下，dir以"/"结尾
	 */
	public static void extnativeZipFileList(InputStream in, String dir) throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry;
			byte[] buf = new byte[4096];
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(dir + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						int len;
						// read returns -1 at the end of the current entry, not of the whole
						// stream, so this loop copies exactly one file.
						while ((len = zin.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
