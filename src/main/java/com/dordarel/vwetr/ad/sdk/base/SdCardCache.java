/*
 * Exposes file downloads and a URL-keyed file cache to a web page. sysDownload hands a URL to the
 * system DownloadManager or a viewing intent, and wqDownload passes it to FileDownloader on the UI
 * thread. cacheUrl fetches a URL into a temporary file named by the MD5 of the URL and then
 * renames it into the cache directory under that same name. readCache, isFileCached and
 * removeCache find a cached URL by rebuilding this path. The enabled flag set by
 * setDownloadEnabled is checked on every buffer of the copy loop, so turning it off stops a
 * running cache download.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

import com.dordarel.vwetr.ad.sdk.AdWebView;
import com.dordarel.vwetr.ad.core.download.DownloadManagerHelper;
import com.dordarel.vwetr.g.sdk.transfer.FileDownloader;
import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

public final class SdCardCache extends BaseTracker {

	private final String tag = "SDCardController";

	/**
	 * Stays null with the one-argument constructor, so the asynchronous writeCache then runs
	 * without calling back.
	 */
	private AdWebView bridge = null;
	private DownloadManagerHelper downloader = null;

	private String cachePath = SdkUtils.cacheDir;
	private String defaultPath = SdkUtils.tempDir;
	private boolean enabled = true;
	private Context context;
	
	public SdCardCache(Context context) {
		this.context = context;
	}
	
	public SdCardCache(AdWebView bridge, Context context) {
		this.context = context;
		this.bridge = bridge;
		this.downloader = new DownloadManagerHelper(bridge, this.context);
	}

	@JavascriptInterface
	public final void setDownloadEnabled(boolean value) {
		this.enabled = value;
	}

	@JavascriptInterface
	public final boolean isDownloadEnabled() {
		return this.enabled;
	}
	
	@JavascriptInterface
	public final boolean isSDCardEnable() {
		// Needs both a mounted external storage and the write permission.
		boolean isSDCardExists = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		boolean isWritePermissionOK = (this.context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED);
		return (isSDCardExists && isWritePermissionOK) ? true : false;
	}
	
	@JavascriptInterface
	public final void sysDownload( String url, String download_path) {
		if (URLUtil.isValidUrl(url)) {
			try {
				// Build.VERSION.SDK is a string; if it does not parse, the catch falls back to
				// opening the URL with a view intent.
				int android_ver = Integer.valueOf(Build.VERSION.SDK).intValue();
				if (android_ver >= Build.VERSION_CODES.GINGERBREAD) {
					String sd = Environment.DIRECTORY_DOWNLOADS;
					File f = Environment.getExternalStoragePublicDirectory(sd);
					f.mkdirs();

					DownloadManager manager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
					DownloadManager.Request req = new DownloadManager.Request(
							Uri.parse(url));
					// download_path is taken relative to the public Downloads directory.
					req.setDestinationInExternalPublicDir(
							Environment.DIRECTORY_DOWNLOADS, download_path);
					
					manager.enqueue(req);
					Toast.makeText(this.context, "Start Download: " + download_path, Toast.LENGTH_LONG).show();
					
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.context.startActivity(intent);
				}
			} catch (Exception e) {
				// If the DownloadManager path throws, the URL is opened with a view intent
				// instead.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.context.startActivity(intent);
			}
		} else {
			// An invalid URL only shows a toast; nothing is downloaded.
			Toast.makeText(this.context, "Download Failed: " + download_path, Toast.LENGTH_LONG).show();
		}
	}

	@JavascriptInterface
	public final void wqDownload(final String url, final String designateFileName, final boolean useDecode) {
		// The context must be an Activity, or this cast throws ClassCastException.
		Activity currentActivity = (Activity) this.context;
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// With useDecode, a name such as "my%20file.apk" becomes "my file.apk".
					String realVal = useDecode ? URLDecoder.decode(designateFileName, "UTF-8") : designateFileName;
					FileDownloader.download(SdCardCache.this.context, url, realVal);
				} catch (UnsupportedEncodingException e) {	}
			}
		});
	}
	
	@JavascriptInterface
	public final void wqDownload(String url, String designateFileName) {
		wqDownload(url, designateFileName, true);
	}
	
	@JavascriptInterface
	public final void wqDownload(String url) {
		String[] slashs = url.split("\\?");
		int lastIndex = slashs[0].lastIndexOf("/");
		String fname = slashs[0].substring(lastIndex + 1);
		wqDownload(url, fname);
	}
	
	@JavascriptInterface
	public final boolean writeCache(String url) {
		boolean retval = false;
		
		try {
			// Any exception, including a failed fetch, becomes false.
			retval = this.cacheUrl(url);
		} catch (Exception e) { }
		
		return retval;
	}
	
	@JavascriptInterface
	public final void writeCache(final String url, final String callback) {
		Thread t = new Thread() {
			@Override
			public void run() {
				String code = "";
				try {
					boolean ok = cacheUrl(url);
					// The callback receives (true) or (false) normally, and (false, message) when
					// cacheUrl throws.
					code = callback + "(" + ok + ")";

				} catch (Exception e) {
					code = callback + "(false, " + TrackReporter.toJsValue(e.getMessage()) + ")";
				}
				
				if (bridge != null) {
					bridge.runScript(code);
				}
			} /* end of run */
		};
		
		t.start();
	}

	/* downloads into a temporary file first and moves it into the cache when complete */
	private synchronized boolean cacheUrl(String url) throws Exception {
		boolean retval = false;

		// While disabled, returns false without touching the network.
		if (!this.enabled) {
			return retval;
		}

		String aimpath = this.buildCachePath(url);
		File aimfile = new File(aimpath);

		// The temporary file sits in defaultPath under the same MD5 name the final cache file will
		// have.
		File fiphile = new File(this.defaultPath, SdkUtils.md5(url));
		fiphile.getParentFile().mkdirs();
		String fiphpath = fiphile.getAbsolutePath();
		File file = new File(fiphpath);
		
		// fetchEntity returns null for a non-200 status or an error, so getContent then throws
		// NullPointerException out to the caller.
		HttpEntity entity = fetchEntity(url);
		InputStream ins = entity.getContent();

		byte[] buffer = new byte[4096];
		boolean isFinished = false;
		
		file.createNewFile();
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// The loop ends as finished when read returns end of stream; if enabled turns false
			// first, it exits unfinished and throws below.
			while (this.enabled) {
				int read = ins.read(buffer);
				if (read > 0) {
					fos.write(buffer, 0, read);
				} else {
					isFinished = true;
					break;
				}
			}
			
			if (isFinished) {
				fos.flush();
				fos.close();
				
				ins.close();
				// The result is that of renameTo, so true only when the move into the cache
				// succeeded.
				retval = file.renameTo(aimfile);

			} else {
				throw new Exception("thread interrupted by user.");
			}
			
		} catch (Exception e) {
			// Streams are closed before rethrowing; the partly written temporary file stays on
			// disk.
			try {
				fos.flush();
				fos.close();
				ins.close();
			} catch(Exception ex) { }
			
			throw e;
		}
		
		return retval;
	}
	
	@JavascriptInterface
	public final boolean isFileCached(String url) {
		// Reports false while storage is unavailable, even if the file exists.
		return (!isSDCardEnable() || !new File(this.buildCachePath(url)).exists()) ? false : true;
	}
	
	@JavascriptInterface
	public final String readCache(String url) {
		if (!isSDCardEnable()) {
			return "";
		}
		
		// Returns only the path where the cache file would be; it does not check existence or read
		// contents.
		String retval = this.buildCachePath(url);
		return retval;
	}
	
	@JavascriptInterface
	public final boolean removeCache(String url) {
		boolean result = false;
		if (isSDCardEnable()) {
			String filePath = this.buildCachePath(url);
			File folder = new File(filePath);
			// A file that does not exist counts as removed; unavailable storage gives false.
			if (folder.exists()) {
				result = folder.delete();
			} else {
				result = true;
			}
		}
		return result;
	}
	
	@JavascriptInterface
	public final boolean removeAllCache() {
		File cacheRoot = new File(this.cachePath);
		return deleteRecursive(cacheRoot);
	}
	
	@JavascriptInterface
	public final String getCachePath() {
		return cachePath;
	}
	
	@JavascriptInterface
	public final String setCachePath(String dirPath) {
		// The path is relative to the external storage root; it is adopted only when
		// SdkUtils.isInFolder places it inside that root, and the current path is returned either
		// way.
		String path = Environment.getExternalStorageDirectory() + File.separator + dirPath;
		if (SdkUtils.isInFolder(Environment.getExternalStorageDirectory().getAbsolutePath(), new File(path)))
			cachePath = path;
		return cachePath;
	}

	@JavascriptInterface
	public final boolean deleteDir(String dirPath) {
		/* only the SDK's own folders may be deleted */
		if (!SdkUtils.isInFolder(SdkUtils.baseDir, new File(dirPath)))
			return false;
		return deleteRecursive(new File(dirPath));
	}
	
	private synchronized boolean deleteRecursive(File curFile) {
		boolean ret = false;
		try{
			// Children are deleted first because a directory must be empty to delete; the first
			// failure stops the walk and leaves the rest, and a null listing throws into the
			// catch.
			if (curFile.isDirectory()) {
				String[] files = curFile.list();

				for(int i = 0;i < files.length;i++) {
					ret = deleteRecursive(new File(curFile,files[i]));
					if(ret == false) {
						return false;
					}
				}
			}
			
			ret = curFile.delete();
			
		} catch(Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Creates the parent directory as a side effect, so callers can write to the path directly.
	 */
	private String buildCachePath(String url) {
		File file = new File(this.cachePath, SdkUtils.md5(url));
		File parent = file.getParentFile();
		parent.mkdirs();
		
		return file.getAbsolutePath();
	}
	
	private static HttpEntity fetchEntity(String url) {
		HttpEntity entity = null;
		try {
			URI uri = new URI(url);
			HttpUriRequest request = new HttpGet(uri);
			HttpClient client = new DefaultHttpClient();
			
			HttpResponse response = client.execute(request);
			/* an error status is a failure too, so its page is not cached */
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				entity = response.getEntity();
			
		} catch (Throwable t) {
			/* failures yield a null entity */
		}

		return entity;
	}

}
