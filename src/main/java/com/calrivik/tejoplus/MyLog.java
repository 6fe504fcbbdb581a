package com.calrivik.tejoplus;

/**
 * Every call is dropped. Callers still build their message strings.
 */
public class MyLog {
	
	// logging is disabled
	static void send(String tag, String message) {
	}
	
}
