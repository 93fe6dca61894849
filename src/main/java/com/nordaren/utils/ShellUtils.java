/*
 * Runs an external command and returns its standard output as one string, with a helper that
 * fetches recent logcat lines.
 */
package com.nordaren.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShellUtils {
	/**
	 * 获取最近500行DEBUG标签的logcat日志
	 */
	public static String getLogcat() {
		// Dumps and exits (-d) with at most the last 500 lines in threadtime format, silencing
		// every tag except DEBUG.
		String[] cmdlineArgs = new String[]{"logcat", "-d", "-t", "500", "-v", "threadtime", "-s", "DEBUG:*"
		};
		return execute(cmdlineArgs);
	}


	/**
	 * @param commands 要执行的命令
	 * @return 执行结果
	 */
	public static String execute(String[] commands) {
		String result = "";
		InputStreamReader ir = null;
		BufferedReader input = null;
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(commands);
			ir = new InputStreamReader(process.getInputStream());
			input = new BufferedReader(ir);

			String line;
			String LINE_SEP = System.getProperty("line.separator");
			while ((line = input.readLine()) != null) {
				// The separator precedes each line, so non-empty output starts with one; no output
				// or a failure gives an empty string.
				result += LINE_SEP;
				result += line;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Readers are closed and the process destroyed whether or not reading succeeded.
			try {
				if (ir != null) {
					ir.close();
				}

				if (input != null) {
					input.close();
				}
				if (process != null) {
					process.destroy();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
