package com.quavaren.player.auxiliary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavaren.player.underthehood.Storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

/**
 * Useful functions for every application.
 *
 */
public class Common {
	
	/** Log tag **/
	private static final String TAG = "ReaderApp5";

	/**
	 * Checks whether we are online or not.
	 * 
	 * @param context activity context.
	 * @return true if we are online, false otherwise.
	 */	
	public static boolean areWeOnline(Context context) {
		ConnectivityManager conMgr =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// A connection that is still being set up already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		    return true;
		} else {
		    return false;
		}		
	}
	
	/**
	 * Shows an alert message dialog.
	 * 
	 * @param app activity context.
	 * @param s text to show.
	 */
	public static void showAlert(Context app, String s) {

		AlertDialog alertDialog = new AlertDialog.Builder(app).create();
		alertDialog.setTitle("ERROR");
		alertDialog.setMessage(s);
		// The listener is empty; the neutral button dismisses the dialog on its own.
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		alertDialog.setIcon(android.R.drawable.stat_sys_warning);
		
		alertDialog.show();
	}
	
	/**
	 * Extract an information out of the matrix.
	 * 
	 * @param matrix matrix to extract from.
	 * @param idx index of the matrix state.
	 * @return value at that index.
	 */
	public static float getMatrixValue(Matrix matrix, int idx) {
		float[] values = new float[9];
		matrix.getValues(values);
		// idx must be 0..8, the Matrix value index (for example Matrix.MSCALE_X).
		return values[idx];
	}

	/**
	 * Tests whether the point is in the polygon or not.
	 * 
	 * @param x point x coordinate.
	 * @param y point y coordinate.
	 * @param polygonPoints polygon points (points should be defined either clockwise or counterclockwise order).
	 * 
	 * @return true if the point belongs to the poligon, false otherwise.
	 */	
	public static boolean pointInsidePolygon(float x, float y, PointF[] polygonPoints) {
        int i;
        int j;
        boolean result = false;
        // j trails i by one, so the first pass pairs the last point with the first and closes the
        // polygon. An empty array returns false.
        for (i = 0, j = polygonPoints.length - 1; i < polygonPoints.length; j = i++) {
          // Even-odd ray cast: each edge crossing a ray toward smaller x flips the result. The
          // half-open test (one end below y, the other at or above) counts a vertex lying on the
          // ray once, and it guarantees the two y values differ, so the division is never by zero.
          if ( (polygonPoints[i].y < y && polygonPoints[j].y >= y || polygonPoints[j].y < y && polygonPoints[i].y >= y) && (polygonPoints[i].x + (y - polygonPoints[i].y) / (polygonPoints[j].y - polygonPoints[i].y) * (polygonPoints[j].x - polygonPoints[i].x) < x) ) {
            result = !result;
          }
        }
        return result;		
	}
	
	/**
	 * Deletes content of the folder and the folder itself.
	 * 
	 * @param f folder to delete.
	 */
	public static void deleteFolderContent(File f) {
		if (f.isDirectory()) {
			// Children are deleted before their folder, because File.delete does not remove a
			// non-empty directory.
			for (File c : f.listFiles())
				deleteFolderContent(c);
		}
		f.delete();
	}
	
	/**
	 * Tests whether the feature is available or not for the device.
	 * 
	 * @param context features.
	 * @param fs feature to check.
	 * @return true if available and supported, false otherwise.
	 */
	public final static boolean isFeatureAvailable(Context context, String fs) {
		for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) { 
		    // Some entries have a null name; one stands for the required OpenGL ES version rather
		    // than a named feature.
		    if (feature.name != null) {
		    	if (feature.name.equals(fs))
		    		return true; 
		    }
		}
		return false;
	}
	
	/**
	 * Returns device description string.
	 * 
	 * @param context activity context.
	 * @param disp current display descriptor.
	 * @return device description.
	 */
	public static String getUserAgentString(Context context, Display disp) {
		String agentString;
		String argAndroid = Build.VERSION.RELEASE;
		String argBoard = Build.BOARD;
		String argBootLoader = Build.BOOTLOADER; 
		String argBrand = Build.BRAND; 
		String argCpu = Build.CPU_ABI; 
		String argCpu2 = Build.CPU_ABI2;
		String argDevice = Build.DEVICE;
		String argDisplay = Build.DISPLAY;
		String argFinger = Build.FINGERPRINT;
		String argHardware = Build.HARDWARE; 
		String argHost = Build.HOST; 
		String argId = Build.ID;
		String argManufacturer = Build.MANUFACTURER;
		String argModel = Build.MODEL;
		String argProduct = Build.PRODUCT;
		String argProduct2 = Build.PRODUCT;
		String argTags = Build.TAGS;
		String argType = Build.TYPE;
		String argUser = Build.USER;
		String argMultitouch = isFeatureAvailable(context, "android.hardware.touchscreen.multitouch") ? "true" : "false" ; 
		String argMultitouch2 = isFeatureAvailable(context, "android.hardware.touchscreen.multitouch.distinct") ?  "true" : "false" ; 
		String argResolution = "" + disp.getWidth() + "x" + disp.getHeight(); 
		
		// Format:
		// ";ANDROID-<release>;BOARD-...;SCREENRESOLUTION-800x1280;MULTITOUCH-true;MULTITOUCH2-false
		// EDApp/SM5". It starts with ';' and the last suffix is separated by a space.
		agentString = ";ANDROID-" + argAndroid + ";BOARD-" + argBoard + ";BRAND-" + argBrand + ";DEVICE-" + argDevice + ";HARDWARE-" + argHardware +";MANUFACTURER-" + argManufacturer + ";MODEL-" + argModel + ";SCREENRESOLUTION-"+ argResolution + ";MULTITOUCH-" + argMultitouch + ";MULTITOUCH2-" + argMultitouch2 + " EDApp/SM5";
		
		return agentString;
	}	
	
	/** String to use for creating random key **/
	private static final String RANDOM_KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
	
	/**
	 * Create a random key with given length.
	 * 
	 * @param length key length.
	 * @return random key of the length 'length'.
	 */
	public static String randomString(int length){ 
		
		Random r = new Random();
		StringBuilder sb = new StringBuilder( length );
	    for( int i = 0; i < length; i++ )  {
	    	// Each character is one of 36 symbols, so a key of length 8 has 36^8 possible values.
	    	sb.append( RANDOM_KEY_CHARS.charAt( r.nextInt(RANDOM_KEY_CHARS.length())));
	    }
	    return sb.toString();
	}
	
	/**
	 * Generates random message id.
	 * 0 <= id < 2000000000 
	 * 
	 * @return random message id.
	 */
	public static int generateUniqueId() {
		// Each call uses a new Random, so two calls can return the same id.
		return new Random().nextInt(2000000000);
	}
	
    /**
     * URL Encode all non ascii and non url friendly characters.
     * 
     * @param data original data.
     * @return address made out of original data.
     */
    private static final String VALID_URL_CHARS = "ABCDEFGHIJKLMNOPRSTUVZQXYWabcdefghijklmnoprstuvzqxyw0123456789#=$";  
    public static String urlencodeAll(String data) {
    	
    	// Iitialize random number generator.
    	Random rnd = new Random();
    	    	
    	// Drop 00-1F and 80+ characters, URL-encode the ones not in the valid set.
    	String temp = "";
    	for (int idx = 0; idx < data.length(); idx++) {
    		
    		char ch = data.charAt(idx);
    		// Control characters and everything from 0x80 up are dropped, so non-ASCII letters
    		// vanish. Kept characters are 0x20..0x7F, so every "%" escape below has exactly two
    		// hex digits, e.g. space becomes "%20".
    		if ((ch <= 0x1F) || (ch >= 0x80))
    			continue;
    		
    		if (VALID_URL_CHARS.indexOf(ch) > -1) {
    			temp += ch;
    		} else {
    			temp += "%" + Integer.toHexString(ch);
    		}
    	}
    	
    	// Re-code every character as hex, randomly setting its high bit.
    	String checkcode = "";
    	for (int idx = 0; idx < temp.length(); idx++) {
    		
    		char ch = temp.charAt(idx);
    		// A kept character (0x20..0x7F) plus 0 or 128 lies in 0x20..0xFF, so each one always
    		// gives two hex digits and the result can be read back in pairs. For example, 'a'
    		// (0x61) gives "61" or "e1" at random, so the same input can encode differently on
    		// each call.
    		checkcode += (Integer.toHexString((int)ch + (rnd.nextDouble() > 0.5 ? 128 : 0)));    		
    	}
    	
    	// Calculate checksum and insert it as first 2 digits.
    	int chsum = 0;
    	for (int idx = 0; idx < checkcode.length(); idx++) {
    		// Sums the character codes of the hex digits, not the values they stand for. For "61":
    		// '6' is 54 and '1' is 49, so the sum is 103, which is 0x67.
    		chsum += (int)checkcode.charAt(idx);
    	}
    	
    	// Prepend checkcode.
    	String checkcodehex = Integer.toHexString(chsum % 256);
    	// chsum % 256 can be below 0x10, so it is padded to keep the checksum at exactly two
    	// digits. 0x67 gives "67", 0x5 gives "05".
    	if (checkcodehex.length() < 2)
    		checkcodehex = "0" + checkcodehex;
    	
     	checkcode = checkcodehex + checkcode;

    	// Use static table to convert hexadecimal character codes to better term.
       	String trantable = "pgijolmrsthuknvz";
       	temp = "";
    	for (int idx = 0; idx < checkcode.length(); idx++) {
    		
    		char ch = checkcode.charAt(idx);
    		// Every character here is a lowercase hex digit, so indexOf is 0..15 and always picks
    		// a letter from the 16-letter table. The output length is 2 * (kept length + 1).
    		temp += trantable.charAt(("0123456789abcdef").indexOf(ch));
    	}    	
    	
    	return temp;
    }	
	
	/**
	 * Logs all running thread which are created by given application.
	 * 
	 * @param tag log tag string.
	 */
	public static void logRunningThreads(String tag) {
		
		// activeCount is only an estimate. enumerate fills at most this many slots, and unused
		// slots stay null, which is why they are checked below.
		Thread[] tarray = new Thread[Thread.activeCount()];
		Thread.enumerate(tarray);
		for (int idx = 0; idx < tarray.length; idx++) {
			
			if (tarray[idx] != null) {
				Log.d(tag,"Thread " + (idx+1) + 
						": name = " + tarray[idx].getName() +
						" id = " + tarray[idx].getId() + 
						" priority = " + tarray[idx].getPriority() + 
						" state = " + tarray[idx].getState()+
						" hash=" + tarray[idx].hashCode());
			}
		}
    	
	}
	
	/**
	 * Stiches two bitmaps into one large bitmap by laying one next to another.
	 * 
	 * @param pa page A bitmap.
	 * @param pb page B bitmap.
	 * @return result bitmap.
	 */
	public static Bitmap stichBitmaps(Bitmap pa, Bitmap pb) {
		if (pa == null)
			return null;
		// Height comes from pa alone, so a taller pb is cut off at the bottom. A null pb yields a
		// copy of pa.
		Bitmap resBitmap = Bitmap.createBitmap((pb != null ? pa.getWidth() + pb.getWidth() : pa.getWidth()), pa.getHeight(), pa.getConfig());
		Canvas comboImage = new Canvas(resBitmap);
		comboImage.drawBitmap(pa, 0f, 0f, null);
		if (pb != null) 
			comboImage.drawBitmap(pb, pa.getWidth(), 0f, null);
		return resBitmap;
	}

	/**
	 * Converts layout into bitmap by caling draw function.
	 * 
	 * @param layout relative layout to convert into bitmap.
	 * @return bitmap representation of the layout.
	 */
	public static Bitmap getBitmapFromLayout(RelativeLayout layout) {
		
		// Fails if the layout has not been measured yet, because createBitmap rejects a zero width
		// or height.
		Bitmap returnedBitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(),Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
	    int left = layout.getLeft();
	    int top = layout.getTop();
	    int right = layout.getRight();
	    int bottom = layout.getBottom();
	    // Re-lays the view at its current bounds so that draw paints it at the size the bitmap was
	    // made for.
	    layout.layout(left, top, right, bottom);

	    layout.draw(canvas);
	    return returnedBitmap;
	}	
	
	/**
	 * Converts date representation in xml-file into Date object.
	 * 
	 * @param dts date string like "Day, dd Mon yyyy hh:mm:ss zone".
	 * @return date.
	 */
	public static java.util.Date xmlStringToDate(String dts) {
		
		// Expects at least three space-separated tokens. Fewer makes parts[2] throw before the try
		// below.
		String[] parts = dts.split(" ");
		int month = 1;
		if (parts[2].equalsIgnoreCase("jan")) {
			month = 1;
		} else if (parts[2].equalsIgnoreCase("feb")) {
			month = 2;
		} else if (parts[2].equalsIgnoreCase("mar")) {
			month = 3;
		} else if (parts[2].equalsIgnoreCase("apr")) {
			month = 4;
		} else if (parts[2].equalsIgnoreCase("may")) {
			month = 5;
		} else if (parts[2].equalsIgnoreCase("jun")) {
			month = 6;
		} else if (parts[2].equalsIgnoreCase("jul")) {
			month = 7;
		} else if (parts[2].equalsIgnoreCase("aug")) {
			month = 8;
		} else if (parts[2].equalsIgnoreCase("sep")) {
			month = 9;
		} else if (parts[2].equalsIgnoreCase("oct")) {
			month = 10;
		} else if (parts[2].equalsIgnoreCase("nov")) {
			month = 11;
		} else if (parts[2].equalsIgnoreCase("dec")) {
			month = 12;
		}
		java.util.Date res = null;
		try {
			// The deprecated Date constructor takes years since 1900 and a 0-based month: "Tue, 05
			// Mar 2013 ..." gives (113, 2, 5) in local time, with time of day and zone ignored.
			res = new java.util.Date(Integer.parseInt(parts[3]) - 1900, month-1, Integer.parseInt(parts[1]));
		} catch (Exception ex) {
			Log.e(TAG,"Common.xmlStringToDate (" + parts +"): " + ex.getMessage());
			// A non-numeric day or year, or a missing year token, falls back to 1 January 2012.
			res = new java.util.Date(2012 - 1900, 0, 1);
		}
		return res;		
	}

	/**
	 * Calculated MD5 value out of the string.
	 * 
	 * @param s string to convert.
	 * @return md5 value or null is error occurred.
	 */
	public static String md5(String s) {
		
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			// getBytes uses the platform default charset, so a different charset would give
			// different page names.
			digest.update(s.getBytes());
			
			byte[] hash = digest.digest();
			int len = hash.length;
			StringBuilder sb = new StringBuilder(len << 1); 
			for (int i = 0; i < len; i++) { 
				// The byte is masked before shifting because it is sign-extended to int. Masking
				// keeps each nibble in 0..15 and gives 32 lowercase hex digits.
				sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16)); 
			 	sb.append(Character.forDigit(hash[i] & 0x0f, 16)); 
			} 
			return sb.toString();
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Convers string to integer value.
	 * 
	 * @param str string to convert.
	 * @param def default integer value to return is conversion failed.
	 * @return integer value of the string.
	 */
	public static int strToIntDef(String str, int def) {
		int i;	
		
		try {
	           // A null or malformed string throws NumberFormatException and yields def;
	           // surrounding whitespace is not accepted.
	           i = Integer.valueOf(str);
	    } catch( NumberFormatException e ) {
	       i = def;
	    }
	    return i;
	}

	/**
	 * Convers string to float value.
	 * 
	 * @param str string to convert.
	 * @param def default float value to return is conversion failed.
	 * @return float value of the string.
	 */
	public static float strToFloatDef(String str, float def) {
		float i;	
		
		try {
			// Float.valueOf trims surrounding whitespace, so " 1.5 " parses.
			i = Float.valueOf(str);
	    } catch( NumberFormatException e ) {
	       i = def;
	    }
	    return i;
	}
	
	/**
	 * Returns echoclian distance between two points.
	 * 
	 * @param x1 x coordinate of the first point
	 * @param y1 y coordinate of the first point
	 * @param x2 x coordinate of the second point
	 * @param y2 y coordinate of the second point
	 * @return distance between the points.
	 */
	public static double distanceBetweenTwoPoints(double x1, double y1, double x2, double y2) {
		
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	/**
	 * Constructs page name out of page number.
	 * 
	 * @param pageno page number (PDF)
	 * @return page name (PDF)
	 */
	public static String constructPageName(int pageno) {
		
		// The page number is zero-padded to four digits before hashing: page 7 hashes "0007.page".
		// Pages from 10000 up get more digits.
		return Common.md5(String.format("%04d", pageno) + ".page");
	}
	/**
	 * Constructs page name out of page number.
	 * 
	 * @param pageno page number (HD PDF)
	 * @return page name (HD PDF)
	 */
	public static String constructHDPageName(int pageno) {
		
		return Common.md5(String.format("%04d", pageno) + ".hd.page");
	}
	
	/**
	 * Converts the mime type string into internal mime type representation.
	 * 
	 * @param mimeType string representation of the mime type.
	 * @return internal mime type value: 1 for JPEG, -1 otherwise.
	 */
	public static int getMimeType(String mimeType) {
		
		int type = -1;
		
		if (mimeType != null) {
			String[] parts = mimeType.split("/");
			// mimeType must contain '/'. Only an exact lower-case "jpeg" subtype maps to 1, so
			// "image/jpg" gives -1.
			if (parts[1].equals("jpeg")) {
				type = 1;
			}
		}
		
		return type;
	}

	/**
	 * Returns line angle.
	 * 
	 * @param start starting point
	 * @param end ending point
	 * @return angle.
	 */
	public static double getAngle(PointF start, PointF end) {
        // The angle is of the vector from end to start, in degrees in (-180, 180]. A pure
        // rightward swipe gives 180, a leftward one 0.
        double result = (Math.atan2(start.y - end.y, start.x - end.x) * 180) / Math.PI;
        return result;
    }
	
	/**
	 * Returns swipe inclination axis.
	 * 
	 * @param start starting point
	 * @param end ending point
	 * @return 1 if the swipe is vertical, 2 if horizontal.
	 */
	public static int getSwipeAxis(PointF start, PointF end) {
		
	    // The absolute value is truncated to int, so 44.9 counts as horizontal and 135.9 as
	    // vertical. An exact diagonal (45 or 135) counts as vertical.
	    int angle = (int) Math.abs(getAngle(start, end));
	    
	    if (angle >= 45 && angle <= 135) {
	        return 1;
	    } else {
	        return 2;
	    }
	}
	
	/**
	 * Returns file content as string.
	 * 
	 * @param filename file name.
	 * @return file content.
	 */
	public static String fileToString(String filename) {
		
	    File file = new File(filename);
	    StringBuilder output = new StringBuilder();
	    try {
	    	FileInputStream stream;
     
	        stream = new FileInputStream(file);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        String line = reader.readLine();
	        while(line != null) {
	        	// Lines are joined with no separator, so line breaks are lost.
	        	output.append(line);
	        	line = reader.readLine();
	        }
	        reader.close();
	        stream.close();
	    } catch (IOException e) {	    	
	    }

	    // Strips a leading byte order mark. On a read error, whatever was read so far is returned,
	    // possibly empty.
	    if (output.toString().startsWith("\uFEFF"))
	    	return (output.toString().substring(1));
	    else
	    	return(output.toString());
	}	

	/**
	 * Returns file content as string.
	 * 
	 * @param filename file name.
	 * @param maxlen number of characters after which no further lines are read.
	 * @return file content.
	 */
	public static String fileToString(String filename, int maxlen) {
		
	    File file = new File(filename);
	    StringBuilder output = new StringBuilder();
	    try {
	    	FileInputStream stream;
     
	        stream = new FileInputStream(file);
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        String line;
	        do {
	        	line = reader.readLine();
	        	if (line == null)
	        		break;
	        	output.append(line);
	        } while (output.length() < maxlen);
	        reader.close();
	        stream.close();
	    } catch (IOException e) {	    	
	    }

	    if (output.toString().startsWith("\uFEFF"))
	    	return (output.toString().substring(1));
	    else
	    	return(output.toString());
	}	

	/**
	 * Calculates size of the folder.
	 * 
	 * @param dirPath path to the folder in the format /example/path/
	 * @return folder size.
	 */
	public static long getFolderSize(String dirPath) {
		
		File f = new File(dirPath);
		long size = 0;
		if (f==null)
			return 0;
		
		// dirPath must name an existing, readable directory. Only file lengths are summed; the
		// directory entries themselves add nothing.
		for ( File child : f.listFiles() ) {
			if (child.isFile())
				size+=child.length();
			else 
				size+=getFolderSize(child.getAbsolutePath());
		}
		return size;
	}

	/**
	 * Constructs page PDF name out of page number.
	 * 
	 * @param pageno page number
	 * @return page PDF name
	 */
	public static String constructPagePDFName(int pageno) {
		
		return Common.md5(String.format("%04d", pageno) + ".page.pdf");
	}
	
	/**
	 * URL-encodes a string as UTF-8.
	 * 
	 * @param inp input string to encode.
	 * @return url-encoded string or input string.
	 */
	public static String urlEncode(String inp) {
		String result = inp;
		try {
			// Spaces become '+'. On failure the input is returned unchanged.
			result = URLEncoder.encode(inp, "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "urlEncode.exception: " + ex.getMessage());
		}
		return result;
	}

	/**
	 * Copies file.
	 * 
	 * @param from source path.
	 * @param to destination path.
	 * @return true is file copied successfully, false otherwise.
	 */
	public static final boolean copyFile(String from, String to) {
		
		// Create target folder if missing.
		File dstfile = new File(to);
		// "to" must include a parent folder.
		if (!dstfile.getParentFile().exists()) {
			dstfile.getParentFile().mkdirs();
		}
		
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);

			byte[] buf = new byte[1024];
			int len;
			len = in.read(buf);
			// Copies in 1 KB chunks until read returns -1.
			while(len > 0) {
			    out.write(buf, 0, len);
			    len = in.read(buf);
			}
			
			out.flush();
			out.close();
			in.close();
			
		} catch (Exception ex) {
			Log.e(TAG, "Common.copyFile.Error: " + ex.getMessage());
			return false;
		} finally {
			try { if (out != null) out.close(); } catch (IOException ignore) {}
			try { if (in != null) in.close(); } catch (IOException ignore) {}
		}
		
		return true;
	}
	
	/**
	 * Delete file.
	 * 
	 * @param path full file path.
	 * @return true if deleted, false otherwise.
	 */
	public static final boolean deleteFile(String path) {
	
		File f = new File(path);
		boolean result = false;				

		result = f.delete();
		
		return result;
	}	
	
	/**
	 * File exist check.
	 * 
	 * @param path full file path.
	 * @return true if exist, false otherwise.
	 */
	public static final boolean fileExists(String path) {
		
		File f = new File(path);
		boolean result = false;				

		result = f.exists();
		
		return result;
	}
	
	/**
	 * Moves file from place to another.
	 * 
	 * @param source full source path.
	 * @param target full destination path.
	 * @return true if moved successfully, false otherwise.
	 */
	public static final boolean moveFile(String source, String target) {
		
		boolean result = false;
		File targetFile = new File(target);

		if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}
		
		File tempFile = new File(source);
		
		// Move the original file to new destination.
		result = tempFile.renameTo(targetFile);		
		
		return result;
	}	

	/**
	 * Makes a list of all files in the folder.
	 * 
	 * @param sourcePath source folder path e.g. /etc/root/tmp
	 * @param files array list to populate.
	 */
	public static final void getFolderContent(File sourcePath, List<String> files) {
	
		// Only files are added, as absolute paths in depth-first order, appended to whatever files
		// already holds.
		if (!sourcePath.exists())
			return;
		
		if (sourcePath.isDirectory()) {

			if (sourcePath.listFiles() != null)
				for (File f : sourcePath.listFiles())
					getFolderContent(f, files);
			
		} else {
			files.add(sourcePath.getAbsolutePath());
		}
	}
	
	/**
	 * Creates an empty .nomedia file in the folder which keeps the media scanner from scanning it.
	 * 
	 * @param url folder url like /tmp/mydir/
	 */
	public static void nomedia(String url) {
		 File file;
		  // ".nomedia" is appended directly, so url must end with a separator: "/tmp/mydir/" gives
		  // "/tmp/mydir/.nomedia", while "/tmp/mydir" gives "/tmp/mydir.nomedia".
		  file = new File(url.concat(".nomedia"));
		  if (file.exists()) {
		   return;
		    }

		    try {
		     file.createNewFile();
		    } catch (IOException e) {
		     e.printStackTrace();
		   }
	 }	
	
	/**
	 * String to file.
	 * 
	 * @param path full destination path.
	 * @param content string content.
	 */
	public static void stringToFile(String path, String content) {
		
		File test = new File(path);
		File folder = test.getParentFile();
		if (!folder.isDirectory()) {
			// mkdir creates only the last folder level. An existing file is overwritten, and write
			// errors are ignored.
			folder.mkdir();
		}
		
		try {
			File fout = new File(folder, path.substring(path.lastIndexOf("/") + 1));
			BufferedWriter bw = new BufferedWriter(new FileWriter(fout));
	        bw.write(content);
	        bw.close();
		} catch (IOException e) {
		}			
	}
	
	/**
	 * Saves bitmap to jpeg file.
	 * 
	 * @param bmp bitmap to save.
	 * @param path full destination path.
	 */
	public static void saveJPEG(Bitmap bmp, String path) {
		
		FileOutputStream out = null;
		
		try
		{
		    out = new FileOutputStream(path);
		    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		       try{
		           // Catching Throwable also absorbs the NullPointerException raised when the
		           // stream never opened.
		           out.close();
		       } catch(Throwable ignore) {}
		   }
	}
	
	/**
	 * Saves bitmap to png file.
	 * 
	 * @param bitmap bitmap to save.
	 * @param path full destination path.
	 */
	public static void savePNG(Bitmap bitmap, String path) {
		
		FileOutputStream out = null;
		
		try {
		    out = new FileOutputStream(path);
		    // PNG is lossless, so the quality value 100 has no effect.
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); 
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try{
		        if (out != null) {
		            out.close();
		        }
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * Generates URL based on the parameters.
	 * 
	 * @param url base url.
	 * @param param parameter to add.
	 * @return new url based on url and param.
	 */
	public static String addUrlParam(String url, String param) {
		
		// param is appended as given, with no encoding: "a?x=1" plus "y=2" gives "a?x=1&y=2".
		if (url.contains("?"))
			url = url.concat("&").concat(param);
		else 
			url = url.concat("?").concat(param);
			
		return url;
	}
	
	/**
	 * Creates a string of contacting url.
	 * 
	 * @param url original url.
	 * @return contacted url string.
	 */
	public static String getFullReqUrl(String url) {
		// Anything not starting with "http" (which also covers "https") is treated as a path under
		// the fixed base address.
		if (!url.startsWith("http")) {
			url = "https://cdn-ssl.publisher.example/".concat(url);
		}
		return url;
	}
	
	/**
	 * The server setting, read here alone: with the system property "reader.server" set (for
	 * example http://127.0.0.1:8089), the scheme and host of every server URL are replaced by it.
	 * Unset, URLs stay as the code names them.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("reader.server");
		if (server == null || url == null) return url;
		return url.replaceFirst("^(?i)https?://[^/?#]*", java.util.regex.Matcher.quoteReplacement(server));
	}

	/** A fixed server host name as serverUrl maps it: the set server's host while the setting is set. */
	public static String serverHost(String host) {
		return java.net.URI.create(serverUrl("http://" + host)).getHost();
	}

	/**
	 * Return server response.
	 * 
	 * @param pReqURL request string.
	 * @return server response body.
	 */
	public static  String getUrlResponse(String pReqURL) {
		
        URL url;
        HttpURLConnection connection = null;  
        try {
            //Create connection
            url = new URL(Common.serverUrl(pReqURL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Only the connect phase is bounded, to 5 seconds.
            connection.setConnectTimeout(5000);
            
            //Send request
            connection.connect();
            
            //Get Response
            InputStream is = null;
            int responseCode = connection.getResponseCode();
            is = connection.getInputStream(); 
            
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder response = new StringBuilder(); 
            // Line breaks in the body are dropped. Any exception, including an HTTP error status
            // raised by getInputStream, returns null.
            while((line = rd.readLine()) != null) {
              response.append(line);
            }
            rd.close();
            if(is != null) {
                is.close();
              }
                        
            connection.disconnect();
            connection = null;
            return response.toString();
          }catch(Exception e){
            e.printStackTrace();
            return null;
          }finally{
            if(connection != null) {
                connection.disconnect();
            }
          }
	}	

	/**
	 * Saves logcat to logcat file in app found.
	 * 
	 * @return description of the error.
	 */
	public static String saveLogCat() {
		
		String result = "OK";
		FileWriter fstream = null;
		Process process = null;
		
		try {
			String fileName = Storage.appLogCatFile();
			// false means the previous log file is overwritten.
			fstream = new FileWriter(fileName, false);
			// "logcat -d" dumps the current buffer and exits, so the read loop ends.
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));

			String line = "";
			while ((line = bufferedReader.readLine()) != null) {
				fstream.write(line.concat("\n"));
			}
			
			fstream.close();

	    } catch (Exception e) {
	    	result = "ERROR: " + e.toString();
	    } finally {
	    	try { if (fstream != null) fstream.close(); } catch (IOException ignore) {}
	    	// destroy also closes the process's streams
	    	if (process != null) process.destroy();
	    }
		
		return result;
	}	
	
	/**
	 * Extracts string representation of the exception. 
	 * 
	 * @param ex exception instance.
	 * @return string representation of the exception..
	 */
	public static String formatException(Exception ex) {
		
		// Four bracketed fields: message, toString, cause message, top stack frame. A missing
		// cause or trace leaves "[]", and a null message prints "[null]".
		String result = "[" + ex.getMessage() + "]" + "[" + ex.toString () + "]" + "[" + (ex.getCause() != null ? ex.getCause().getMessage() : "") + "]" + "[" + (ex.getStackTrace() != null && ex.getStackTrace().length > 0 ? ex.getStackTrace()[0] : "") + "]";
		
		return result;
	}

	/**
	 * Always reports success.
	 * 
	 * @return true.
	 */
	public boolean ping() {
		return true;
	}
}
