/*
 * Opens HTTP connections with fixed timeouts and returns the response body stream for GET or form
 * POST requests. Both public methods share openConnection for setup and getResponse for the status
 * check. Each wraps any IOException, including a non-2xx status, in a NetworkException after
 * dropping the connection. On success the caller holds the returned stream and must close it.
 */
package cn.ralvitor.eyouhui.manager;

import android.content.Context;

import cn.ralvitor.eyouhui.common.EtouchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求管理类
 */
public class NetManager {
	// 连接与读取超时，毫秒
	private static final int TIMEOUT = 15000;

	private static NetManager instance = null;

	public synchronized static NetManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new NetManager();
		}
		return instance;
	}

	/**
	 * POST请求，data为已拼好的"k=v&k=v&"，原样按UTF-8发送
	 */
	public InputStream dopostAsInputStream(String url, String data) throws EtouchException.NetworkException {
		HttpURLConnection conn = null;
		try {
			// A null body is sent as empty; encoding before connecting lets the exact byte length
			// be fixed in advance.
			byte[] body = (data == null ? "" : data).getBytes("UTF-8");
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Fixed-length streaming sends a Content-Length header and streams the body instead of
			// buffering all of it first.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
				out.flush();
			} finally {
				out.close();
			}
			return getResponse(conn);
		} catch (IOException e) {
			if (conn != null)
				conn.disconnect();
			throw new EtouchException.NetworkException("post " + url + " failed", e);
		}
	}

	/**
	 * GET请求，返回响应流
	 */
	public InputStream dogetAsStream(String url) throws EtouchException.NetworkException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			return getResponse(conn);
		} catch (IOException e) {
			if (conn != null)
				conn.disconnect();
			throw new EtouchException.NetworkException("get " + url + " failed", e);
		}
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(true);
		return conn;
	}

	// 非2xx的响应当作网络异常
	private InputStream getResponse(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		// For example, both 304 and 404 fail here, so callers only ever read a 2xx body.
		if (code < 200 || code >= 300)
			throw new IOException("HTTP " + code);
		return conn.getInputStream();
	}
}
