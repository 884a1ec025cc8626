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
		File root = new File(dir);
		if (!root.exists())
			root.mkdirs();
		String rootPath = root.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry entry;
			byte[] buf = new byte[4096];
			while ((entry = zin.getNextEntry()) != null) {
				File file = new File(dir + entry.getName());
				// 不允许解压到目录之外
				if (!file.getCanonicalPath().startsWith(rootPath))
					throw new IOException("bad zip entry: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (parent != null && !parent.exists())
						parent.mkdirs();
					// 先写临时文件，写完再改名，中途失败不会留下半个文件
					File tmp = new File(file.getPath() + ".tmp");
					OutputStream out = new FileOutputStream(tmp);
					boolean ok = false;
					try {
						int len;
						while ((len = zin.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
						ok = true;
					} finally {
						out.close();
						if (!ok)
							tmp.delete();
					}
					if (file.exists())
						file.delete();
					if (!tmp.renameTo(file)) {
						tmp.delete();
						throw new IOException("cannot write " + file.getPath());
					}
				}
				zin.closeEntry();
			}
		} finally {
			zin.close();
		}
	}
}
