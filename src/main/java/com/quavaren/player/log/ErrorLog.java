/*
 * Appends timestamped lines to the app's error log file, deleting the file first once it passes
 * 10000 bytes so it stays small. Write failures are only reported to logcat and never reach the
 * caller.
 */
package com.quavaren.player.log;

import android.util.Log;

import com.quavaren.player.underthehood.Storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Error log.
 */
public final class ErrorLog {

	private static final String TAG = "ZenneVel5";
	
	public static final void add(String entry) {
		String file = Storage.appErrorLogFile();
		File logFile = new File(file);
		if (logFile.length() > 10000)			
			logFile.delete();			
		try {
		    FileWriter writer = new FileWriter(file, true);
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		    // Each line is the local time to the millisecond, a tab, the entry and a newline, for
		    // example "2020-01-01 12:00:00.000\tmessage\n".
		    String line = dateFormat.format(new Date()).concat("\t").concat(entry).concat("\n");
		    writer.write(line);
		    writer.close();
		}
		catch (IOException e) {
			Log.e(TAG, "ErrorLog.Error: " + e.getMessage());	
		}
	}
	
}
