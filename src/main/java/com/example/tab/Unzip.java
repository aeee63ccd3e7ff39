/*
 * Lists the entries of a zip or rar archive named by the hosting activity's intent extras, and
 * lets the user filter and open them. onCreateView shows a modal loading dialog and starts a
 * background thread that fills the shared list field through getZipFileName. That thread then
 * posts message 1 to the handler, which binds list to the ListView and dismisses the dialog.
 * Typing in the search box rebuilds the adapter from the entries whose name contains the typed
 * text. Clicking an entry while the isdecompress preference is true opens it with an ACTION_VIEW
 * intent whose MIME type is chosen by extension.
 */
package com.example.tab;

import SoltaRia.helper_SharedPreferences;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import ws.galvatro.zx0jl.R;

public class Unzip extends SherlockFragment {
	EditText search_edittext ;
	ListView zip_content ;
	/**
	 * Full, unfiltered entry list; it is written by the loader thread and read by the handler and
	 * the search watcher, which filter from it rather than from the adapter.
	 */
	List<HashMap<String, Object>> list ;
	SimpleAdapter sa ;
	Context context;
	/**
	 * Reread from shared preferences on every click, so a change made elsewhere takes effect
	 * without recreating the fragment.
	 */
	boolean isdecompress;
	ProgressDialog _loadingDialog = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main, container, false);
		context = getActivity();
		
		_loadingDialog= new ProgressDialog(context);
		_loadingDialog.setMessage(getResources().getString(R.string.loading));
		// Neither back nor an outside touch closes the dialog, so it stays up until the handler
		// dismisses it after loading.
		_loadingDialog.setCancelable(false);
		_loadingDialog.setCanceledOnTouchOutside(false);
		_loadingDialog.show();
		
		search_edittext = (EditText) view.findViewById(R.id.search_edittext);
		zip_content = (ListView) view.findViewById(R.id.zip_content);
		search_edittext.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {
				String search = search_edittext.getText().toString();
				List<HashMap<String, Object>> new_list = new ArrayList<HashMap<String,Object>>();
				for(int i = 0 ; i < list.size() ; i++){
					// Case-sensitive substring test: searching "png" keeps "a/b.png" but not
					// "B.PNG", and an empty search keeps every entry, restoring the full list.
					if(list.get(i).get("file_name").toString().indexOf(search) != -1){
						new_list.add(list.get(i));
					}
				}
				// A new adapter over the filtered copy is built on each edit, so list itself is
				// never changed by filtering.
				sa = new SimpleAdapter(context, new_list, R.layout.show_zip_list, 
						new String[]{"file_img","file_name"}, new int[]{R.id.file_img,R.id.file_name});
				zip_content.setAdapter(sa);
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
			
			Intent intent = getActivity().getIntent();
			// The archive path and its type come from the activity's intent; getZipFileName only
			// reads "zip" and "rar", and any other type gives an empty list.
			final String file_path = intent.getStringExtra("file_path");
			final String file_type = intent.getStringExtra("file_type");
				new Thread(){
					public void run(){
						// Load failures are swallowed and leave an empty list, but the message is
						// still sent, so the dialog is always dismissed.
						try{
						list = getZipFileName(file_path,file_type);	
						} catch (Exception e){
							list = new ArrayList<HashMap<String, Object>>();
						}
						// The result is handed over by message so the adapter is set and the
						// dialog dismissed on the thread that owns the handler rather than on this
						// worker.
						Message msg_listData = new Message();
				    	msg_listData.what = 1;
				    	handlers.sendMessage(msg_listData);
					}
				}.start();
			
			zip_content.setOnItemClickListener(new OnItemClickListener(){

				public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
					isdecompress = helper_SharedPreferences.get_bool_sp("isdecompress", context);
					if(isdecompress == true){
						Object ob = adapter.getItemAtPosition(position);
						Map map = (Map) ob;
						// dot stays -1 when the name has no '.', so "readme" gives the whole name as
						// extension. With several dots only the last counts: "a.tar.gz" gives "gz".
						int dot = -1;
						String file_name = map.get("file_name").toString();
						// position of the last '.' in the name
						for(int i = 0 ; i < file_name.length() ; i++){
							if(file_name.charAt(i) == '.'){
								dot = i;
							}
						}
						// The extension is taken from just after the last dot: "photo.JPG" has dot
						// 5 and gives "JPG", which then matches "jpg" case-insensitively below.
						String extension = file_name.substring(dot+1, file_name.length());
							
						if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("bmp") || extension.equalsIgnoreCase("png") || 
							extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("jpeg")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "image/*");
			    			startActivity(it);
							return;
						}else if(extension.equalsIgnoreCase("wma") || extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("rmvb") || 
								 extension.equalsIgnoreCase("wmv") || extension.equalsIgnoreCase("wav") || extension.equalsIgnoreCase("aif") ||
								 extension.equalsIgnoreCase("mid") || extension.equalsIgnoreCase("rm")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "audio/*");
			    			startActivity(it);
							return;
						}else if(extension.equalsIgnoreCase("apk")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "application/*");
			    			startActivity(it);
							return;
						}else if(extension.equalsIgnoreCase("txt")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "text/*");
			    			startActivity(it);
							return;	
						}else if(extension.equalsIgnoreCase("avi") || extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("flv") || 
								 extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg")|| extension.equalsIgnoreCase("3gp")||
								 extension.equalsIgnoreCase("mp4")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "video/*");
			    			startActivity(it);
							return;
						}else if(extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")){
							Intent it = new Intent(Intent.ACTION_VIEW);
			    			it.setDataAndType(Uri.parse("file://" + Tab_Show_Directory.tab_current_directory.getText().toString() + map.get("file_name").toString())
			    			, "text/html");
			    			startActivity(it);
							return;
						}else{
							Toast.makeText(v.getContext(), R.string.cannot_open,
									Toast.LENGTH_SHORT).show();
							return;
						}
					}else{
						// With isdecompress false, no entry is opened.
						Toast.makeText(v.getContext(), R.string.havenot,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		return view;
	}
	
	/**
	 * Only what == 1 is handled; it binds the unfiltered list, so text already in the search box
	 * is not applied until the next edit.
	 */
	private Handler handlers = new Handler() {
    	public void handleMessage(Message msg){
            switch(msg.what){
	            case 1:
	            	sa = new SimpleAdapter(context, list, R.layout.show_zip_list, 
							new String[]{"file_img","file_name"}, new int[]{R.id.file_img,R.id.file_name});
					zip_content.setAdapter(sa);
					_loadingDialog.dismiss();
					break;
            }
	    }
    };
	
	/**
	 * Builds one map per entry with the keys file_img (a drawable id) and file_name. Directories
	 * get the folder icon, while files go to getFileName to pick an icon by suffix. I/O errors in
	 * the zip branch propagate to the caller, whereas the rar branch catches its exceptions and
	 * returns the entries read so far.
	 */
	public List<HashMap<String, Object>> getZipFileName(String archive,
			String file_type) throws IOException {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (file_type.equals("zip")) {
				String gibberish = "";
				// This first pass opens the archive as UTF-8 only to gather every entry name into
				// one string for the encoding check.
				ZipFile zf = new ZipFile(archive, "UTF-8");
				Enumeration e = zf.getEntries();
				while (e.hasMoreElements()) {
					ZipEntry ze2 = (ZipEntry) e.nextElement();
					String entryName = ze2.getName();
					gibberish += entryName;
				}
				zf.close();
				// If decoding as UTF-8 produced a replacement character, the archive is reopened
				// as GBK; otherwise it is reopened as UTF-8. Either way, the second pass builds
				// the list.
				if (isMessyCode(gibberish)) {
					zf = new ZipFile(archive, "GBK");
					e = zf.getEntries();
				} else {
					zf = new ZipFile(archive, "UTF-8");
					e = zf.getEntries();
				}
				while (e.hasMoreElements()) {
					ZipEntry ze2 = (ZipEntry) e.nextElement();
					String entryName = ze2.getName();
					HashMap<String, Object> item = new HashMap<String, Object>();
					if (ze2.isDirectory()) {
						item.put("file_img", R.drawable.file);
						item.put("file_name", entryName);
						list.add(item);
					} else {
						getFileName(entryName, item, list);
					}
				}
				zf.close();
			}else if(file_type.equals("rar")){
				try{
					File file = new File(archive);
					Archive archives = new Archive(file);
					FileHeader fh = archives.nextFileHeader();
					while (fh != null) {
						String entryName = "";
						// The wide name is preferred, and the plain name is used only when the
						// wide one is empty.
						if (fh.getFileNameW().length() == 0) {
							entryName = fh.getFileNameString();
						} else {
							entryName = fh.getFileNameW();
						}
						HashMap<String, Object> item = new HashMap<String, Object>();
						if (fh.isDirectory()) {
							item.put("file_img", R.drawable.file);
							item.put("file_name", entryName);
							list.add(item);
							// The next header is fetched in both branches; without it the loop
							// would repeat the same entry forever.
							fh = archives.nextFileHeader();
						} else {
							getFileName(entryName, item, list);
							fh = archives.nextFileHeader();
						}
					}
					archives.close();
				}catch(Exception e){
					
				}
			}
			return list;
		}
	
		/**
		 * Sets item's icon from the name's suffix, tested case-insensitively in the order below,
		 * then appends item to list and returns that same list. Names of three characters or fewer
		 * skip every test and get the cannot icon, so "x.7z" (length 4) gets the zip icon but
		 * ".7z" (length 3) does not.
		 */
		public List<HashMap<String, Object>> getFileName(String entryName, HashMap<String, Object> item,List<HashMap<String, Object>> list){
			if(entryName.length() > 3){
				if(entryName.toLowerCase().endsWith(".zip") || entryName.toLowerCase().endsWith(".rar") || entryName.toLowerCase().endsWith(".gzip") || entryName.toLowerCase().endsWith(".7z")){
					
					//zip rar压缩文件
					item.put("file_img", R.drawable.zip);
					item.put("file_name", entryName);
					list.add(item);
					
				}else if(entryName.toLowerCase().endsWith(".jpg") || entryName.toLowerCase().endsWith(".bmp") || entryName.toLowerCase().endsWith(".png") || 
						entryName.toLowerCase().endsWith(".gif") || entryName.toLowerCase().endsWith(".jpeg")){
					

					//图片文件
					item.put("file_img", R.drawable.image);
					item.put("file_name", entryName);
					list.add(item);
					
				}else if(entryName.toLowerCase().endsWith(".mp3") || entryName.toLowerCase().endsWith(".wma") || entryName.toLowerCase().endsWith(".wav") || 
						entryName.toLowerCase().endsWith(".aif") || entryName.toLowerCase().endsWith(".mid")){
					
					//音乐文件
					item.put("file_img", R.drawable.music);
					item.put("file_name", entryName);
					list.add(item);
					
				}else if(entryName.toLowerCase().endsWith(".mp4") || entryName.toLowerCase().endsWith(".avi") || entryName.toLowerCase().endsWith(".rmvb") || 
						entryName.toLowerCase().endsWith(".rm") || entryName.toLowerCase().endsWith(".mpeg")|| entryName.toLowerCase().endsWith(".mpg")||
						entryName.toLowerCase().endsWith(".mov") || entryName.toLowerCase().endsWith(".wmv") || entryName.toLowerCase().endsWith(".flv")){
					
					//视频文件
					item.put("file_img", R.drawable.video);
					item.put("file_name", entryName);
					list.add(item);
					
				}else if(entryName.toLowerCase().endsWith(".html") || entryName.toLowerCase().endsWith(".htm")){
					
					//html文件
					item.put("file_img", R.drawable.html);
					item.put("file_name", entryName);
					list.add(item);
				}else if(entryName.toLowerCase().endsWith(".txt")){
					
					//txt文件
					item.put("file_img", R.drawable.txt);
					item.put("file_name", entryName);
					list.add(item);
					
				}else if(entryName.toLowerCase().endsWith(".apk")){
					
					//apk文件
					item.put("file_img", R.drawable.android);
					item.put("file_name", entryName);
					list.add(item);
				}else{
					
					//无法识别的文件
					item.put("file_img", R.drawable.cannot);
					item.put("file_name", entryName);
					list.add(item);
				}
			}else {
				// Short names such as "a.z" land here with the cannot icon.
				item.put("file_img", R.drawable.cannot);
				item.put("file_name", entryName);
				list.add(item);
			}
			return list;
		}

	/**
	 * Returns true as soon as any character is 65533, the Unicode replacement character that
	 * decoders put in place of bytes they cannot map. An empty string has no characters and gives
	 * false, so an archive with no named entries stays on UTF-8.
	 */
	public static boolean isMessyCode(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if ((int) c == 65533) {
				return true;
			}
		}
		return false;
	}
}
