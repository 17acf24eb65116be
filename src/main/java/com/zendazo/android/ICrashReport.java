package com.zendazo.android;

/**
 * Where AndroidUtil reports the exceptions it catches.
 */
public interface ICrashReport {
	void postCatchedException(Throwable e);
}
