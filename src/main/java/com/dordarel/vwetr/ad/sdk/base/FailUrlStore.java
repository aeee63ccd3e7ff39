/*
 * Keeps a list of URLs whose GET requests failed so they can be sent again later, and exposes it
 * to a web page through @JavascriptInterface methods. The list is stored as a serialized ArrayList
 * in a file under the app's files directory. Every public method reloads the whole list from disk,
 * changes it and writes it back, so no copy is held in memory between calls. loadList and saveList
 * both lock on the shared filename constant, so instances in one process never interleave a read
 * with a write. sendingInfo sends a URL and stores it on failure; on success it retries every
 * stored URL and drops each one that now goes through.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import com.dordarel.vwetr.g.sdk.transfer.HttpClientUtil;

public final class FailUrlStore extends BaseTracker {
	
	public static final String WQ_FAILURL_FILENAME = "WQFailUrlFile.cache";

	/**
	 * When a loaded list holds more than maxSize entries, the first trimCount are dropped, so 201
	 * stored URLs come back as 181. Trimming happens only on load and reaches the file only when
	 * the caller saves.
	 */
	private final int maxSize = 200;
	private final int trimCount = 20;

	private Context context;
	
	private File file;
	
	public FailUrlStore(Context context) {
		this.context = context;
		this.file = new File(context.getFilesDir(), WQ_FAILURL_FILENAME);
	}
	
	@JavascriptInterface
	public final void removeFailUrl(String url) {
		// ArrayList.remove(Object) drops only the first equal entry, so a URL saved twice needs
		// two removals.
		ArrayList<String> urllist = this.loadList();
		urllist.remove(url);
		
		this.saveList(urllist);
	}
	
	@JavascriptInterface
	public final void removeAllFailUrls() {
		ArrayList<String> rtarr = new ArrayList<String>();
		this.saveList(rtarr);
	}
	
	@JavascriptInterface
	public final void saveFailUrl(String url) {
		// Strings that URLUtil does not accept as URLs are dropped without any error.
		if (URLUtil.isValidUrl(url)) {
			
			ArrayList<String> urllist = this.loadList();
			urllist.add(url);
			
			this.saveList(urllist);
		}
	}
	
	@JavascriptInterface
	public final int getFailUrlCount(int resolution) {
		return this.loadList().size();
	}
	
	@JavascriptInterface
	public final String getFailUrlsString() {
		ArrayList<String> urllist = this.loadList();
		
		StringBuilder sb = new StringBuilder();
		for (String url : urllist) {
			// Each URL is followed by a newline, so a non-empty result ends with "\n" and an empty
			// list gives "".
			sb.append(url + "\n");
		}

		return sb.toString();
	}
	
	@JavascriptInterface
	public final void resendFailInfos() {
		// The loop walks this loaded copy, while removeFailUrl reloads and rewrites the file for
		// each success, so the copy is never modified during iteration.
		ArrayList<String> urllist = this.loadList();
		
		for (String url : urllist) {
			boolean isSuccessful = sendUrl(url);
			if (isSuccessful) {
				removeFailUrl(url);
			}
		}
	}
	
	@JavascriptInterface
	public final void sendingInfo( String url) {
		boolean isSuccessful = sendUrl(url);
		if (!isSuccessful) {
			saveFailUrl(url);
		} else {
			resendFailInfos();
		}
	}
	
	/* private routine */
	private boolean sendUrl(String url) {
		// A send counts as successful only when httpGet returns without throwing; the response
		// body is discarded.
		boolean retval = false;
		
		try {
			HttpClientUtil.httpGet(url);
			
			retval = true;
		} catch (Exception e) { }
		
		return retval;
	}
	
	private ArrayList<String> loadList() {
		ArrayList<String> retval = new ArrayList<String>();
		
		// Locking on the string constant gives every instance in the process the same lock.
		synchronized(WQ_FAILURL_FILENAME) {
			
			ObjectInputStream ois = null;
			try {

				// A missing file, an unreadable stream or an object of another type all yield an
				// empty list.
				if (this.file.exists()) {
					ois = new ObjectInputStream(new FileInputStream(this.file));
					
					Object obj = ois.readObject();
					if (obj != null && obj instanceof ArrayList<?>) {
						retval = (ArrayList<String>) obj;

						/* drop the oldest entries once the list grows too long */
						if (retval.size() > this.maxSize) {
							for (int ind = 0; ind < this.trimCount; ind++) {
								retval.remove(0);
							}
						}
					}
				}
				
			} catch (Exception e) {
				/* do nothing */
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
				} catch (Exception e) { }
			}
			
		} /* end of synchronized */
		
		return retval;
	}

	private void saveList(ArrayList<String> vlist) {
		synchronized(WQ_FAILURL_FILENAME) {
			
			ObjectOutputStream oos = null;
			try {
				File dir = this.file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				// Passing false truncates the file, so the saved list replaces the old one.
				oos = new ObjectOutputStream(new FileOutputStream(this.file, false));
				oos.writeObject(vlist);
				oos.flush();
			} catch (Exception e) {
				/* do nothing */
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}				
				} catch (Exception e) { }
			}
			
		} /* end of synchronized */
	}

}
