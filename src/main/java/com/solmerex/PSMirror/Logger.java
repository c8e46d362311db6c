/*
 * Appends timestamped lines to one log file per day in a PSMirror folder on external storage, and
 * can upload that file as a multipart POST. The shared instance is created on first use, and
 * creating it writes a session header. debug writes to the file and to logcat. upload reads the
 * user's email and uid from the "setting" preferences and shows a toast when the request finishes.
 */
package com.solmerex.PSMirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private File logFile;
	private static Logger instance = null;
	/**
	 * The first call builds the instance, which writes a header to the file; later calls reuse it.
	 */
	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	/**
	 * Each construction appends a fresh header to the file rather than truncating it, so several
	 * runs on one day share a single file separated by LOG START lines.
	 */
	public Logger() {
		
		File sdPath = new File(Environment.getExternalStorageDirectory(), "PSMirror");
		if (!sdPath.exists()) {
			sdPath.mkdir();
		}
		SimpleDateFormat dateFormatEn = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormatCN = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date();
		// The file name is android_ followed by the day in yyyy-MM-dd form and .log, so a new file
		// begins each day.
		logFile = new File(sdPath, "android_" + dateFormatEn.format(curDate) + ".log");
		String header = "----- LOG START (" + dateFormatCN.format(curDate) + ") -----\n"
				+ "Device: " + Build.MODEL + "\n" + "IP: "+"\n";
		writeLogtoFile(header);
	}

	public void debug(String text) {
		SimpleDateFormat dateFormatCN = new SimpleDateFormat("HH:mm:ss");
		Date curDate = new Date();
		String curTime = dateFormatCN.format(curDate);
		// Only the time of day is stamped, because the file name already carries the date.
		writeLogtoFile("[DEBUG] [" + curTime + "] " + text);
		Log.i("DEBUG", text);
	}
	
	/**
	 * Returns the installed versionName for the fixed package name, or an empty string when the
	 * package is not found.
	 */
	private String getVersion(Context context){
		String pkName = "com.solmerex.PSMirror";
        String versionName ;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
	}
	
	public void upload(final Context context){
		SharedPreferences getPreference = context.getSharedPreferences("setting",
                Context.MODE_PRIVATE);
		// Placeholder values are sent when the preferences hold no email or uid.
		String email = getPreference.getString("email", "demo@mail.example");
		String uid = getPreference.getString("uid", "1000");
		// The URL can be overridden by the psmirror.uploadlog.url system property; the call
		// returns at once, and the outcome arrives later in the callback.
		Ion.with(context)
		.load(System.getProperty("psmirror.uploadlog.url", "http://upload.example/client/uploadlog"))
		.setMultipartParameter("uid", uid)
		.setMultipartParameter("email", email)
		.setMultipartParameter("version", getVersion(context))
		.setMultipartFile("logFile","application/zip", new File(logFile.getPath()))
		.asJsonObject()
//		the Future call back
		.setCallback(new FutureCallback<JsonObject>()
		{
			// Runs once the request finishes; a failed request is toasted as such.
			@Override
			public void onCompleted(Exception e, JsonObject result)
			{
				Log.i("utils", "upload complete");
				// Any exception, including a network or server error, selects the failure message;
				// the JSON body is not inspected.
				Toast mToast = Toast.makeText(context, context.getString(e == null ? R.string.tool_upload_success : R.string.tool_upload_fail), Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}
	/**
	 * Opens the file in append mode on every call and closes it through try-with-resources, so
	 * each line is flushed immediately; IO errors are only printed.
	 */
	private void writeLogtoFile(String text) {
		try (FileWriter filerWriter = new FileWriter(logFile,true);
				BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
			bufWriter.write(text);
			bufWriter.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
