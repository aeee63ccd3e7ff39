/*
 * Stores string key/value pairs for a web page as a serialized HashMap in a file under
 * SdkUtils.baseDir, with the file name chosen by the caller. Each call reads the whole map from
 * disk, changes it and writes it back, so no copy is kept in memory. loadMap and saveMap both lock
 * on the LIMITVIEW_FILENAME constant, so all instances share one lock whichever file they use.
 */
package com.dordarel.vwetr.ad.sdk.base;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import com.dordarel.vwetr.g.sdk.transfer.SdkUtils;

public final class FileMapStore extends BaseTracker {
	
	public static final String LIMITVIEW_FILENAME = "view.config";
	public static final String ADURLTIME_FILENAME = "time.store";

	private Context context;
	
	private File file;
	
	public FileMapStore(Context context, String filename) {
		this.context = context;
		this.file = new File(SdkUtils.baseDir, filename);
	}
	
	@JavascriptInterface
	public final boolean contains(String key) {
		return this.loadMap().containsKey(key);
	}
	
	@JavascriptInterface
	public final void setItem(String key, String value) {
		HashMap<String, String> vmap = this.loadMap();
		vmap.put(key, value);
		this.saveMap(vmap);
	}
	
	@JavascriptInterface
	public final String getItem(String key) {
		// A missing key returns "" rather than null.
		String retval = "";
		
		HashMap<String, String> vmap = this.loadMap();
		if (vmap.containsKey(key)) {
			retval = vmap.get(key);
		}
		
		return retval;
	}
	
	@JavascriptInterface
	public final void removeItem(String key) {
		HashMap<String, String> vmap = this.loadMap();
		vmap.remove(key);
		this.saveMap(vmap);
	}
	
	@JavascriptInterface
	public final String getAllItems() {
		HashMap<String, String> vmap = this.loadMap();
		
		// JSONObject copies the map entries, so an empty map becomes "{}".
		JSONObject object = new JSONObject(vmap);
		return object.toString();
	}
	
	@JavascriptInterface
	public final boolean clear() {
		// Deletes the file instead of saving an empty map; false means it did not exist or could
		// not be deleted, and later loads then return an empty map.
		return this.file.delete();
	}

	@JavascriptInterface
	public final int size() {
		return this.loadMap().size();
	}
	
	private HashMap<String, String> loadMap() {
		HashMap<String, String> retval = new HashMap<String, String>();
		
		synchronized(LIMITVIEW_FILENAME) {
			
			ObjectInputStream ois = null;
			try {
				// A missing file, a corrupt stream or an object that is not a HashMap throws here,
				// and the catch leaves the empty map as the result.
				ois = new ObjectInputStream(new FileInputStream(this.file));
				retval = (HashMap<String, String>) ois.readObject();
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

	private boolean saveMap(HashMap<String, String> map) {
		boolean retval = false;
		
		synchronized(LIMITVIEW_FILENAME) {
			
			ObjectOutputStream oos = null;
			try {
				// Parent directories are created before the first write.
				if(!this.file.exists()) {
					this.file.getParentFile().mkdirs();
				    this.file.createNewFile();
				}
				
				// Opening without append truncates the file, so the map fully replaces earlier
				// contents.
				oos = new ObjectOutputStream(new FileOutputStream(this.file));
				oos.writeObject(map);
				oos.flush();
				retval = true;
			} catch (Exception e) {
				retval = false;
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
				} catch (Exception e) { }
			}
			
		} /* end of synchronized */
		
		return retval;
	}
	
}
