// Stand-in for the central server's logger: DISTERR writes to standard error, DISTOUT to standard output.
package com.adventnet.me.opmanager.utils;

import java.io.PrintStream;

public class OpManagerLogger {

	public static final OpManagerLogger DISTERR = new OpManagerLogger(System.err);
	public static final OpManagerLogger DISTOUT = new OpManagerLogger(System.out);

	private final PrintStream out;

	private OpManagerLogger(PrintStream out) {
		this.out = out;
	}

	public void log(String message, int level) {
		out.println(message);
	}

	public void fail(String message, Throwable cause) {
		out.println(message);
		cause.printStackTrace(out);
	}
}
