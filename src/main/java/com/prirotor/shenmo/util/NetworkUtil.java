/*
 * HTTP helpers: open a connection with 10-second timeouts, optionally posting a UTF-8 body; read a
 * whole stream into a string; and send one request whose only effect is the call itself. For GET,
 * callers trigger the request by asking the returned connection for its response code or stream.
 */
package com.prirotor.shenmo.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

	/**
	 * 打开到 url 的连接；post 为 true 时以 POST 发送 body，否则为 GET。
	 */
	public static HttpURLConnection getHttpURLConnection(Context context, String url, boolean post, String body)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both connecting and each read give up after 10000 ms with an IOException, so a dead
		// server cannot block the calling thread indefinitely.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (post) {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Opening the output stream and writing the body sends the request here. body must be
			// non-null whenever post is true.
			OutputStream os = connection.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
		}
		return connection;
	}

	/**
	 * 读完输入流，按 charset 转成字符串
	 */
	public static String read(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		// read returns -1 at end of stream, which ends the loop.
		while ((len = in.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
		}
		// The stream is closed after a full read. An unsupported charset name throws
		// UnsupportedEncodingException at toString.
		in.close();
		return bos.toString(charset);
	}

	/**
	 * 向服务器发一次请求，把休眠的网络唤醒
	 */
	public static void awokeNetwork(String url, Context context) {
		// Any failure is only logged, and nothing is returned, so callers cannot tell whether the
		// request succeeded.
		try {
			HttpURLConnection connection = getHttpURLConnection(context, url, false, null);
			LogUtil.LogDebug("awokeNetwork " + connection.getResponseCode());
			connection.disconnect();
		} catch (IOException e) {
			LogUtil.LogDebug(e.getMessage());
		}
	}
}
