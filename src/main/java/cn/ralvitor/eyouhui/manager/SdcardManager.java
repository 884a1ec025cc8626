/*
 * Checks whether external storage is mounted and downloads a network resource into a local file,
 * using the stream from NetManager. The method is synchronized on the class, so only one download
 * runs at a time across the app. A failure during the download or copy removes the partly written
 * file.
 */
package cn.ralvitor.eyouhui.manager;

import android.content.Context;
import android.os.Environment;

import cn.ralvitor.eyouhui.common.GloableData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SdcardManager {

	/**
	 * 判断SD卡是否装备
	 * 
	 * @return SD卡已挂载时为true
	 */
	public static boolean isSDCardAvailable() {
		String temp = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
		if (temp.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 下载网络文件并保存到本地路径，失败时删除本地文件
	 */
	public synchronized static void Download(Context context, String netPath,
			String localPath) {
		InputStream in = null;
		BufferedInputStream reader = null;
		BufferedOutputStream writer = null;
		File file = null;
		try {
			// Without mounted storage the method returns silently and nothing is downloaded.
			if (isSDCardAvailable()) {
				// Empty paths and the literal string "null" are skipped. A null netPath throws
				// here and is caught below while file is still null, so nothing is deleted.
				if (netPath.equals("") || netPath.equals("null"))
					return;
				in = NetManager.getInstance(context).dogetAsStream(netPath);
				reader = new BufferedInputStream(in, 1024);
				// The picture directory is created first, so that createNewFile below can succeed
				// when localPath lies inside it.
				file = new File(GloableData.pictureBasePath);
				if (!file.exists())
					file.mkdirs();
				file = new File(localPath);
				if (!file.exists())
					file.createNewFile();
				// FileOutputStream truncates an existing file, so an older copy at localPath is
				// overwritten.
				writer = new BufferedOutputStream(new FileOutputStream(file),
						1024);
				byte[] buf = new byte[512];
				int len;
				while ((len = reader.read(buf)) != -1) {
					writer.write(buf, 0, len);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (file != null)
				file.delete();
		} finally {
			try {
				// The writer is closed first, so its buffered bytes are flushed to the file before
				// the input side is released.
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
