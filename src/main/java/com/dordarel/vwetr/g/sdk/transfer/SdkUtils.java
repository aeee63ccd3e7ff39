/*
 * Static helpers shared by the SDK: page and server URLs, folder paths under external storage,
 * region detection, hashing to uppercase hex, asset bitmap loading, date formatting and
 * differences over a fixed pattern table, lenient parsers, zip extraction limited to a target
 * folder, and query-string building and lookup. Most helpers catch every exception and return a
 * default such as 0, "" or null instead of throwing, so callers cannot tell a failure from a real
 * zero or empty value. The URL fields are not final and can be reassigned at run time.
 */
package com.dordarel.vwetr.g.sdk.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public final class SdkUtils {
	/** The ad server's address, without a trailing slash; runs and tests may point it elsewhere. */
	public static String adServerUrl = "http://127.0.0.1";
	public static String localClientUrl = "http://127.0.0.1/client/client.html";
	public static String localAndroidUrl = "http://127.0.0.1/android/client.html";
	public static String remoteClientUrl = "http://sdk.example/android/client.html";

	/**
	 * Resolved once when the class loads, from the external storage root; every other folder path
	 * is built on top of it.
	 */
	public static final String baseDir = Environment
			.getExternalStorageDirectory() + File.separator + "mobileqm";
	public static final String cacheDir = baseDir + File.separator + "cache";
	public static final String splashDir = baseDir + File.separator + "splash";
	public static final String interstitialDir = baseDir + File.separator
			+ "interstitial";
	public static final String tempDir = baseDir + File.separator + "temp";
	public static final String downloadDir = baseDir + File.separator
			+ "download";
	public static final String appsDir = downloadDir + File.separator + "apps";

	/**
	 * The int "level" passed to the date helpers indexes this array, so level 0 is "yyyy-MM-dd
	 * HH:mm:ss". An out-of-range level throws in formatCurrentTime but yields 0 in dateDiffMillis.
	 */
	public static final String[] dateFormats = { "yyyy-MM-dd HH:mm:ss",
			"yyyyMMddHHmm", "HH:mm:ss", "yyyy-MM-dd", "HH:mm" };

	/**
	 * 取得地区类型：getRegionType
	 * 
	 * @param context
	 *            - 应用环境
	 * @return int - 0->中国 1->台湾或香港 2->其他地区
	 */
	public static int getRegionType(Context context) {
		// The country comes from the resources' configured locale and is compared
		// case-insensitively; an empty country code falls through to 2.
		String countryCode = context.getResources().getConfiguration().locale
				.getCountry();
		int regionType = 0; // 0->中国 1->台湾或香港 2->其他地区
		if (countryCode.equalsIgnoreCase("CN")) {
			regionType = 0;
		} else {
			if (countryCode.equalsIgnoreCase("TW")
					|| countryCode.equalsIgnoreCase("HK")) {
				regionType = 1;
			} else {
				regionType = 2;
			}
		}
		return regionType;
	}

	/**
	 * Returns "0" when the file is missing or unreadable. It also returns "0" when the file is
	 * empty, because readLine then returns null and trim throws inside the try.
	 */
	public static String readFirstLine(String settingPath) {
		String firstLine = "0";
		try {
			File file = new File(settingPath);
			if (!file.exists()) {
				firstLine = "0";
			} else {
				FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				String line = bufferedReader.readLine();
				bufferedReader.close();
				firstLine = line.trim();
			}
		} catch (Exception ex) {
			firstLine = "0";
		}
		return firstLine;
	}

	/**
	 * Returns the literal "null" for null or empty input, otherwise 32 uppercase hex digits. Each
	 * char is narrowed to its low 8 bits, so only ASCII text matches an MD5 of its UTF-8 bytes.
	 */
	public static String md5(String content) {
		String encryptStr = "null";
		if (content == null || content.length() == 0) {
			return encryptStr;
		}
		try {
			java.security.MessageDigest md5 = java.security.MessageDigest
					.getInstance("MD5");
			char[] temp = content.toCharArray();
			byte[] bytes = new byte[temp.length];
			for (int i = 0; i < temp.length; i++) {
				bytes[i] = (byte) temp[i];
			}
			byte[] result = md5.digest(bytes);
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				int val = result[i] & 0xFF;
				if (val < 16) {
					hex.append("0");
				}
				hex.append(Integer.toHexString(val));
			}
			encryptStr = hex.toString().toUpperCase(Locale.getDefault());
		} catch (Exception e) {
		}
		return encryptStr;
	}

	/**
	 * Null input yields the string "null" (null + ""), while "null" and "" are returned as given.
	 * Otherwise it returns 40 uppercase hex digits over the platform-charset bytes, or "" if
	 * hashing fails.
	 */
	public static String sha1(String val) {
		String digest = "";
		if ((val == null) || (val.equals("null")) || (val.equals(""))) {
			return val + digest;
		}
		try {
			MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
			algorithm.update(val.getBytes());
			byte[] messageDigest = algorithm.digest();
			digest = toHex(messageDigest);
		} catch (Exception ex) {
			digest = "";
		}
		return digest;
	}

	private static String toHex(byte[] messageDigest) {
		String digest = "";
		for (int i = 0; i < messageDigest.length; i++) {
			// A byte such as 0x0A becomes "a", so it is padded to "0a" to keep two digits per
			// byte.
			String tmpVal = Integer.toHexString(messageDigest[i] & 0xFF);
			if (tmpVal.length() == 1) {
				digest += "0" + tmpVal;
			} else {
				digest += tmpVal;
			}
		}
		return digest.toUpperCase(Locale.getDefault());
	}

	/**
	 * Returns null when the asset is missing or cannot be decoded; the stream is closed in either
	 * case.
	 */
	public static Bitmap loadAssetBitmap(Context context, String assetFileName) {
		Bitmap assetBitmap = null;
		InputStream assetInputStream = null;
		try {
			assetInputStream = context.getAssets().open(assetFileName);
			assetBitmap = BitmapFactory.decodeStream(assetInputStream);
		} catch (Exception e) {
		} finally {
			try {
				if (assetInputStream != null) {
					assetInputStream.close();
				}
			} catch (Exception e) {
			}
		}
		return assetBitmap;
	}

	public static String formatCurrentTime(int dateFormatLevel) {
		// Uses the default locale and time zone, matching how dateDiffMillis parses, so their
		// outputs compare consistently.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				dateFormats[dateFormatLevel]);
		java.sql.Date currentDate = new Date(System.currentTimeMillis());
		String currentTime = dateFormatter.format(currentDate);
		return currentTime;
	}

	public static String formatCurrentTimeWith(String dateFormat) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
		java.sql.Date currentDate = new Date(System.currentTimeMillis());
		String currentTime = dateFormatter.format(currentDate);
		return currentTime;
	}

	/**
	 * Parses both strings with the same pattern and returns end minus start. For example, at level
	 * 2, "10:00:00" to "11:30:00" gives 5400000. Any parse failure returns 0, which cannot be told
	 * apart from equal times.
	 */
	public static long dateDiffMillis(int dateFormatLevel, String startDate,
			String endDate) {
		long diff = 0;
		try {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					dateFormats[dateFormatLevel]);
			java.util.Date startDateTime = dateFormatter.parse(startDate);
			java.util.Date endDateTime = dateFormatter.parse(endDate);
			diff = endDateTime.getTime() - startDateTime.getTime();
		} catch (Exception e) {
			diff = 0;
		}
		return diff;
	}

	public static long parseLongDigits(String versoinCode) {
		long versionCodeValue = 0;
		try {
			// Strips every non-digit first, so "3.1.3" becomes 313. A string with no digits, or
			// too many digits to fit a long, ends in an exception and returns 0.
			versionCodeValue = Long.parseLong(versoinCode.replaceAll(
					"[^0-9]", ""));
		} catch (Exception ex) {
			versionCodeValue = 0;
		}
		return versionCodeValue;
	}

	public static double parseDoubleSafe(String value) {
		double result = 0.0;
		try {
			// Null input throws NullPointerException here, which is caught like a format error and
			// gives 0.0.
			result = Double.parseDouble(value);
		} catch (Exception ex) {
			result = 0.0;
		}
		return result;
	}

	public static long optLong(JSONObject jsonObject, String key) {
		long result = 0;
		try {
			// A missing key or a value that cannot convert returns 0, as do optDouble and
			// optString ("") below.
			result = jsonObject.getLong(key);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	public static double optDouble(JSONObject jsonObject, String key) {
		double result = 0;
		try {
			result = jsonObject.getDouble(key);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	public static String optString(JSONObject jsonObject, String key) {
		String result = "";
		try {
			result = jsonObject.getString(key);
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Extracts every entry whose canonical path stays inside unZipPath and silently skips the
	 * rest. Returns false for an empty archive or on any exception. Every exit runs the finally
	 * block, which renames the archive and deletes it, so the zip is consumed even when extraction
	 * fails.
	 */
	public static boolean unzip(String zipPath, String unZipPath) {
		boolean isSucess = false;
		ZipInputStream zipInputStream = null;
		FileOutputStream fout = null;
		try {
			// The trailing separator makes unZipPath + entry name a child path rather than a
			// sibling name.
			if (!unZipPath.endsWith(File.separator)) {
				unZipPath += File.separator;
			}
			File outFile = new File(unZipPath);
			outFile.mkdirs();
			String basePath = outFile.getCanonicalPath() + File.separator;
			ZipEntry zipEntry;
			String szName;
			byte[] buffer = new byte[4096];
			int len = 0;
			zipInputStream = new ZipInputStream(new BufferedInputStream(
					new FileInputStream(zipPath)));
			zipEntry = zipInputStream.getNextEntry();
			if (zipEntry == null) {
				return isSucess;
			}
			while (zipEntry != null) {
				szName = zipEntry.getName();
				File myOutFile = new File(unZipPath + szName);
				String outPath = myOutFile.getCanonicalPath();
				// The second test admits an entry that resolves to the folder itself, whose
				// canonical path lacks the trailing separator.
				if (!outPath.startsWith(basePath)
						&& !(outPath + File.separator).equals(basePath)) {
					zipInputStream.closeEntry();
					zipEntry = zipInputStream.getNextEntry();
					continue;
				}
				if (zipEntry.isDirectory()) {
					myOutFile.mkdirs();
				} else {
					File fileParent = myOutFile.getParentFile();
					if (!fileParent.exists()) {
						fileParent.mkdirs();
					}
					fout = new FileOutputStream(myOutFile);
					while ((len = zipInputStream.read(buffer)) > 0) {
						fout.write(buffer, 0, len);
					}
					fout.flush();
					fout.close();
				}
				zipInputStream.closeEntry();
				zipEntry = zipInputStream.getNextEntry();
			}
			isSucess = true;
			return isSucess;
		} catch (Exception ex) {
			isSucess = false;
			return isSucess;
		} finally {
			try {
				if (zipInputStream != null) {
					zipInputStream.close();
				}
				// Closes the stream of a file left half-written when an exception interrupts the
				// copy loop.
				if (fout != null) {
					fout.close();
				}
			} catch (Exception e) {
			}
			// Rename the archive and delete it
			File zipFileTemp = new File(zipPath + ".temp");
			File sourceFile = new File(zipPath);
			sourceFile.renameTo(zipFileTemp);
			zipFileTemp.delete();
		}
	}

	/* true when the path, once resolved, is the folder or lies inside it */
	public static boolean isInFolder(String folder, File target) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = target.getCanonicalPath();
			// Requiring a separator after base stops "/a/b" from matching "/a/bc".
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	public static String buildUrl(String url, JSONObject jsonParameters) {
		Iterator<String> it = jsonParameters.keys();
		String queryString = "";
		while (it.hasNext()) {
			String key = it.next();
			String value = "";
			try {
				value = URLEncoder.encode("" + jsonParameters.get(key), "UTF-8");
			} catch (Exception e) {
				value = "";
			}
			queryString += key + "=" + value + "&";
		}
		if (!url.endsWith("?")) {
			url += url.indexOf('?') < 0 ? "?" : "&";
		}
		url += queryString;
		return url;
	}

	/**
	 * Returns the first value of paramKey found right after "?" or "&", so "b" does not match
	 * "ab=". The value runs up to the next "&" or "?" and is not URL-decoded. For example,
	 * "x?a=1&b=2" with "b" gives "2", and an absent key gives "".
	 */
	public static String getQueryParam(String paramKey, String url) {
		String paramValue = "";
		try {
			Pattern patternTime = Pattern.compile("(\\?|&)" + paramKey
					+ "=([^&?]*)");
			Matcher matcherTime = patternTime.matcher(url);
			if (matcherTime.find()) {
				String[] params = matcherTime.group().split("=", 2);
				if (params.length > 1) {
					paramValue = params[1] + "";
				}
			}
		} catch (Exception e) {
		}
		return paramValue;
	}
}
