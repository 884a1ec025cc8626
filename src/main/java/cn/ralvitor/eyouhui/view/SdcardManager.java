package cn.ralvitor.eyouhui.view;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * sdcard管理者（全部静态）
 */
public class SdcardManager {

	/**
	 * 是否可用
	 * 
	 * @return true/false
	 */
	public static boolean isSDCardAvailable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Synchronized on the class, so only one download runs at a time. It returns without doing
	 * anything when storage is not mounted or the URL is "" or "null".
	 */
	public static synchronized void Download(String netPath, String localPath) {
		if (!isSDCardAvailable()) {
			return;
		}
		if (netPath.equals("") || netPath.equals("null")) {
			return;
		}
		InputStream in = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bout = null;
		File localFile = null;
		try {
			URL down_URL = new URL(netPath);
			in = down_URL.openStream();
			bis = new BufferedInputStream(in, 1024);
			localFile = new File(localPath);
			File fileDir = localFile.getParentFile();

			if (!fileDir.exists()) {
				fileDir.mkdirs();
			}
			if (!localFile.exists() || localFile.length() == 0) {
				System.out.println("inin");
				localFile.createNewFile();
			}
			bout = new BufferedOutputStream(new FileOutputStream(localFile),
					1024);
			int len = 0;
			byte[] b = new byte[512];
			// Copies the stream in 512-byte chunks until read returns -1 at end of stream.
			while ((len = bis.read(b)) != -1) {
				bout.write(b, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (localFile != null) { // 出现错误就删除此文件
				localFile.delete();
			}
		} finally {
			// Output is closed first so its buffered bytes are flushed to the file; a failed flush
			// deletes the file as a failed copy does, and the input is closed all the same.
			try {
				if (bout != null) {
					bout.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
				localFile.delete();
			}
			try {
				if (bis != null) {
					bis.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
}
