/*
 * Thread-safe line buffer: addLog appends with a newline, and takeLog reads and empties it in one
 * synchronized step, so no line is lost between the read and the clear.
 */
package com.prirotor.shenmo.log;

/**
 * LogUtil 写出的日志行，攒着等 LogService 发往日志服务器
 */
public class MyLog {
	private static StringBuilder log = new StringBuilder();

	public static synchronized void addLog(String line) {
		log.append(line).append('\n');
	}

	/**
	 * 取出攒下的日志并清空
	 */
	public static synchronized String takeLog() {
		String text = log.toString();
		clearLog();
		return text;
	}

	public static synchronized void clearLog() {
		log.setLength(0);
	}
}
