/*
 * Browses external storage as a list of rows, each a map holding an image, a name and, for files,
 * a size, and acts on them through a context menu for delete, copy, cut, rename and paste, plus a
 * button that makes a new folder. Folder reads, deletes and pastes run on plain threads that send
 * a numbered Message to the handlers field, whose handleMessage rebuilds the SimpleAdapter on the
 * UI thread. The shown folder's path is held both in current_directory's text and in sd_card, each
 * ending in a slash, and every item path is built by appending a row name to that text. Copy or
 * cut records the source in shared preferences under paste_path and paste_name, with a per-path
 * _iscut flag that paste reads later; onCreate clears both keys.
 */
package com.example.filemanage;

import SoltaRia.helper_SharedPreferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tab.ShowZipTab;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.galvatro.zx0jl.MyActivity;
import ws.galvatro.zx0jl.PublicWay;
import ws.galvatro.zx0jl.R;

/**
 * Registers itself in PublicWay.activityList, so confirming in the back dialog or in the
 * missing-storage dialog finishes it together with every other listed activity.
 */
public class File_Manage extends MyActivity{
	
	/**
	 * sd_card is the folder whose rows are shown and reloaded, base is the root fixed at startup
	 * where the back row hides, and see_file_path is an optional start folder from the intent; the
	 * paths end with a slash.
	 */
	String sd_card,base,see_file_path;
	/**
	 * list holds the rows from the last background load, read by handler cases 2 and 3;
	 * current_list is what the adapter shows, so search, rename and delete change it in place.
	 */
	List<HashMap<String, Object>> list,current_list;
	ListView file_manage_list;
	SimpleAdapter sa;
	LinearLayout return_back;
	EditText search_edit;
	ImageButton add_folder;
	TextView current_directory;
	/**
	 * Replaced by a new dialog for each long task; the handler cases dismiss whichever instance
	 * the field holds when their message arrives.
	 */
	ProgressDialog _loadingDialog = null;
	Context context;
	/**
	 * Row index of the last long-pressed item, set when the context menu opens and read in
	 * onContextItemSelected.
	 */
	int position=0;
	/**
	 * Total byte size of the paste source, compared with free space before a paste starts.
	 */
	Long compress_size;
	   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manage); 
        initview();
        
        context=this;
        PublicWay.activityList.add(this);
        
        Intent intent=getIntent();
        sd_card=intent.getStringExtra("sd_card");
        see_file_path=intent.getStringExtra("see_file_path");

        _loadingDialog = new ProgressDialog(context);
        _loadingDialog.setMessage(getResources().getString(R.string.loading));
        _loadingDialog.setCancelable(false);
        _loadingDialog.setCanceledOnTouchOutside(false);
        _loadingDialog.show();
        // Clearing both keys means no Paste entry appears until something is copied or cut in this
        // activity.
        helper_SharedPreferences.clear_sharePref("paste_path", context);
    	helper_SharedPreferences.clear_sharePref("paste_name", context);
    	
    	add_folder=(ImageButton)findViewById(R.id.add_folder);
        add_folder.setOnClickListener(new View.OnClickListener() {
 	 	    @Override
 	 	    public void onClick(View v) {
 	 	    	add_folder.setBackgroundResource(R.drawable.add_click);
 	 	    	// The short sleep lets the pressed image show; message 7 then restores it and
 	 	    	// opens the new-folder dialog on the UI thread.
 	 	    	new Thread(){
					public void run() {
		 	 	    	try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						msg_listData.what=7;
						handlers.sendMessage(msg_listData);
					}
		 		}.start();
 	 	    }
 	 	});
        
        file_manage_list=(ListView)findViewById(R.id.file_manage_list);
        return_back=(LinearLayout)findViewById(R.id.return_back);
        search_edit=(EditText)findViewById(R.id.search_edittext);
	    current_directory =(TextView)findViewById(R.id.current_directory);
	    
	    // With no sd_card extra the root becomes the external storage directory plus a slash, so
	    // names appended to it form valid paths.
	    sd_card=(sd_card==null)?((Environment.getExternalStorageDirectory() + "/")):sd_card;
	    base=sd_card;
	    
	    // Hidden at start; opening a folder and some handler cases make it visible once the view
	    // is below the root.
	    return_back.setVisibility(View.GONE);
        return_back.setOnClickListener(new View.OnClickListener() {
     	 	    @Override
     	 	    public void onClick(View v) {
     	 	    	return_back.setBackgroundColor(Color.rgb(239, 250, 92));
     	 	    	// Message 1 moves one level up after the highlight has shown for 300 ms.
     	 	    	new Thread(){
    					public void run() {
    						try {
    							Thread.sleep(300);
    						} catch (InterruptedException e) {
    							e.printStackTrace();
    						}
    						Message msg_listData = new Message();
    						msg_listData.what=1;
    						handlers.sendMessage(msg_listData);
    					}
    		 		}.start();
     	 	    }
     	 });
        
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
	        new Thread(){
	 	    	public void run() {
	 	    		// getAll runs off the UI thread; when see_file_path is given it is opened
	 	    		// instead of the root.
	 	    		list=getAll(see_file_path==null?sd_card:see_file_path);
	 	    		current_list=list;
	 	    		Message msg_listData = new Message();
	 	    		msg_listData.what=2;
	 	    		handlers.sendMessage(msg_listData);
	 	 	    }
	 	    }.start();
	 	    file_manage_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 		public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3 ) {
		 			Object ob=adapter.getItemAtPosition(position);
					String temp_name=((Map)ob).get("file_name").toString();
					// The row name plus a trailing slash is joined to the shown path, e.g.
					// "/sdcard/" and "Music" give "/sdcard/Music/"; java.io.File drops the
					// trailing slash, so the same path also works when the row is a file.
					String file_name=current_directory.getText().toString()+temp_name+"/";
					File file=new File(file_name);
					if(file.isDirectory()){
						// sd_card is set before the thread starts so both the thread and handler
						// case 3 see the new folder.
						sd_card=file_name;
						_loadingDialog = new ProgressDialog(context);
			 	        _loadingDialog.setMessage(getResources().getString(R.string.loading));
			 	        _loadingDialog.setCancelable(false);
			 	        _loadingDialog.setCanceledOnTouchOutside(false);
			 	        _loadingDialog.show();
						new Thread(){
				 	    	public void run() {
				 	    		list=getAll(sd_card);
				 	    		current_list=list;
				 	    		Message msg_listData = new Message();
				 	    		msg_listData.what=3;
				 	    		handlers.sendMessage(msg_listData);
				 	 	    }
				 	    }.start();
					}else{
						// A file is opened or handed off by its extension; with isChoose true
						// getName never adds a row for a file, so the null list is not touched.
						getName(file, null, true);
					}
		 		}
		 	});
	 	    file_manage_list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu con, View v,ContextMenu.ContextMenuInfo menuInfo) {
				        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				        // The pressed row index is saved for onContextItemSelected, which looks
				        // the row up again in the current adapter.
				        position=info.position;
						// Item ids 1 to 5 are the cases switched on in onContextItemSelected; id 6
						// has no case there and only closes the menu.
						con.add(1, 1, 1, R.string.delete);
						con.add(2, 2, 2, R.string.copy);
						con.add(3, 3, 3, R.string.cut);
						con.add(4, 4, 4, R.string.rename);
						// Paste is offered only after a copy or cut has stored a non-empty
						// paste_path.
						if(helper_SharedPreferences.get_str_sp("paste_path", context).length()!=0) con.add(5, 5, 5, R.string.paste);
						con.add(6, 6, 6, R.string.cancel);
					}
			});
	 	    search_edit.addTextChangedListener(new TextWatcher() {
				    // Rereads sd_card from disk on the UI thread at each edit and keeps the rows
				    // whose lowercased name contains the lowercased text; an empty query keeps
				    // every row, since indexOf of an empty string is 0. current_list then points
				    // to the filtered rows, so rename and delete act on them.
				    public void afterTextChanged(Editable edit) {
				        String file=search_edit.getText().toString().toLowerCase();
				        List<HashMap<String, Object>> list=getAll(sd_card);
				        List<HashMap<String, Object>> remove_list=new ArrayList<HashMap<String, Object>>();
				        current_list=remove_list;
				        for(int i=0;i<list.size();i++){
				        	if(list.get(i).get("file_name").toString().toLowerCase().indexOf(file)!=-1){
				        		remove_list.add(list.get(i));
				        	}
				        }
						sa=new SimpleAdapter(context, remove_list,
				 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
				 		file_manage_list.setAdapter(sa);
				    }
				    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				    }
				    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				    }
	 	    });
	    }else{
		 	// Without mounted external storage no list listeners are set, and OK finishes each
		 	// activity in PublicWay.activityList.
		 	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.no_sd);
	        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog,int which) {
		             dialog.cancel();
		             for (int i = 0; i < PublicWay.activityList.size(); i++) {
	           			 if (null != PublicWay.activityList.get(i)) {
	           				 PublicWay.activityList.get(i).finish();
	           			 }
	           		 }
		         }
	        });
	        AlertDialog dialog=builder.create();
	       	dialog.show();
	 	}
    }
    
    /**
     * Decides the archive type from the file's first three bytes rather than its name: the hex
     * header is looked up in the two-entry map, and a hit gives iszip true with type "zip" or
     * "rar"; a miss or a null header gives iszip false with no type key, which getName tests
     * before it reads type.
     */
    public  HashMap<String, Object> isZIP(String filePath) {
    	HashMap<String, Object> item=new HashMap<String, Object>();
    	HashMap<String, String> mFileTypes = new HashMap<String, String>();
    	mFileTypes.put("504B03", "zip");
    	mFileTypes.put("526172", "rar");
    	String type=mFileTypes.get(getFileHeader(filePath)); 
    	if (type != null) { 
    	    item.put("iszip", true);
    	    item.put("type", type);
    	}else{
    		item.put("iszip", false);
    	}
    	return item; 
    }
    
    /**
     * Reads up to three bytes into a new array and hex-encodes them; positions the read does not
     * fill stay zero, and if the file cannot be opened the result stays null.
     */
    public  String getFileHeader(String filePath) {
        FileInputStream is = null;
        String value = null;
        try {
            is = new FileInputStream(filePath);
            byte[] b = new byte[3];
            is.read(b, 0, b.length);
            value = bytesToHexString(b);
        } catch (Exception e) {
        	return value;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                	return value;
                }
            }
        }
        return value;
    }
     
    /**
     * Masks each byte with 0xFF so negative bytes print as two hex digits, and pads single digits
     * with a 0: the bytes {0x0A, -1} give "0AFF"; null or empty input returns null.
     */
    private String bytesToHexString(byte[] src) { 
        StringBuilder builder = new StringBuilder();         
        if (src == null || src.length <= 0) { 
            return null; 
        } 
        String hv; 
        for (int i = 0; i < src.length; i++) { 
            // 以十六进制（基数 16）无符号整数形式返回一个整数参数的字符串表示形式，并转换为大写   
            hv = Integer.toHexString(src[i] & 0xFF).toUpperCase(); 
            if (hv.length() < 2) { 
                builder.append(0); 
            } 
            builder.append(hv); 
        } 
        return builder.toString(); 
    }
	
	/**
	 * Serves two callers. With isChoose false it appends one row for currentFile to list (folders
	 * get only image and name, files also a size) and returns that list. With isChoose true it
	 * opens the file by extension through a VIEW intent, ShowZipTab, a dialog or a toast, and list
	 * comes back as passed. Extension tests run in order and ignore case, so "PHOTO.JPG" falls in
	 * the image group. Any exception is printed and the list is returned without a row for that
	 * file.
	 */
	public List<HashMap<String, Object>> getName(File currentFile,List<HashMap<String, Object>> list,boolean isChoose){
		try {
			String final_memory="",final_name_path="";
			// Built from the shown folder's text, which already ends in a slash, so no separator
			// is added.
			final_name_path=current_directory.getText().toString()+currentFile.getName();
			if(currentFile.isDirectory()){
				HashMap<String,Object> directory=new HashMap<String,Object>();
			    directory.put("file_img", R.drawable.file);
			    directory.put("file_name", currentFile.getName());
			    list.add(directory);
			}else{
				if(!isChoose){
					// The stream is opened only so that an unreadable file still drops out through
					// the catch.
					FileInputStream fis=new FileInputStream(currentFile);
					fis.close();
					long length=currentFile.length();
					// Sizes come from the file length. Example: 3,670,016 bytes gives memory_mb 3
					// and "3.50MB"; 512,000 bytes gives memory_mb 0 and "500.00KB".
					int memory_mb=(int) (length/(1024*1024));
					double double_mb=(double)length/(1024*1024);
					double double_kb=(double)length/(1024);
					DecimalFormat df=new DecimalFormat("#####0.00");
					String string_mb=df.format(double_mb);
					String string_kb=df.format(double_kb);
					if(memory_mb>0){
						final_memory=string_mb+"MB";
					}else{
						final_memory=string_kb+"KB";
					}
					// From 1024^3 bytes up the GB text replaces the MB text; e.g. 2,147,483,648
					// bytes gives 2 and "2.00GB".
					if(length/1024/1024/1024>0){
						final_memory=df.format(length/1024/1024/1024)+"GB";
					}
				}
				// Archive names are listed with the zip image; when one is chosen, the header
				// test, not the name, decides whether ShowZipTab opens.
				if(currentFile.getName().toLowerCase().endsWith(".zip") || currentFile.getName().toLowerCase().endsWith(".rar")  
    					|| currentFile.getName().toLowerCase().endsWith(".7z") || currentFile.getName().toLowerCase().endsWith(".gz") 					
    					|| currentFile.getName().toLowerCase().endsWith(".gzip") || currentFile.getName().toLowerCase().endsWith(".tar")){					
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.zip);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						// Checked against the file content, so a file with an archive name but
						// another header gets the no_zip dialog.
						HashMap<String, Object> iszip=isZIP(final_name_path);
						if((Boolean) iszip.get("iszip")){
							Intent intent = new Intent(context,ShowZipTab.class);
							if(sd_card!=null) intent.putExtra("sd_card", sd_card);
							intent.putExtra("file_path", final_name_path);
							intent.putExtra("file_type", iszip.get("type").toString());
							// isdecompress is reset to false before ShowZipTab starts; the extras
							// carry the archive path, its detected type and, when set, the current
							// folder.
							helper_SharedPreferences.set_bool_sp("isdecompress", false, context);
					        startActivity(intent);
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(R.string.no_zip);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog,int which) {
									 dialog.cancel();
								 }
							});
							AlertDialog dialog=builder.create();
							dialog.show();
						}
					}
				
				}else if(currentFile.getName().toLowerCase().endsWith(".jpg") || currentFile.getName().toLowerCase().endsWith(".jpeg")  
						|| currentFile.getName().toLowerCase().endsWith(".png")|| currentFile.getName().toLowerCase().endsWith(".bmp")
						|| currentFile.getName().toLowerCase().endsWith(".gif")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.image);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it2 =new Intent("android.intent.action.VIEW");
						it2.setDataAndType(Uri.parse("file://"+final_name_path),"image/*");
						startActivity(it2);
					}
				}else if(currentFile.getName().toLowerCase().endsWith(".mp4") || currentFile.getName().toLowerCase().endsWith(".avi")  
						|| currentFile.getName().toLowerCase().endsWith(".rmvb")|| currentFile.getName().toLowerCase().endsWith(".rm")
						|| currentFile.getName().toLowerCase().endsWith(".mpeg")|| currentFile.getName().toLowerCase().endsWith(".mpg")
						|| currentFile.getName().toLowerCase().endsWith(".mov")|| currentFile.getName().toLowerCase().endsWith(".wmv")
						|| currentFile.getName().toLowerCase().endsWith(".flv")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.video);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it3 =new Intent("android.intent.action.VIEW");
						it3.setDataAndType(Uri.parse("file://"+final_name_path),"video/*");
						startActivity(it3);
					}
				}else if(currentFile.getName().toLowerCase().endsWith(".mp3") || currentFile.getName().toLowerCase().endsWith(".wma")  
						|| currentFile.getName().toLowerCase().endsWith(".wav")|| currentFile.getName().toLowerCase().endsWith(".aif")
						|| currentFile.getName().toLowerCase().endsWith(".mid")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.music);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it4 =new Intent("android.intent.action.VIEW");
						it4.setDataAndType(Uri.parse("file://"+final_name_path),"audio/*");
						startActivity(it4);
					}
				}else if(currentFile.getName().toLowerCase().endsWith(".html") || currentFile.getName().toLowerCase().endsWith(".htm")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.html);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it =new Intent("android.intent.action.VIEW");
						it.setDataAndType(Uri.parse("file://"+final_name_path),"text/html");
						startActivity(it);
					}
				}else if(currentFile.getName().toLowerCase().endsWith(".txt")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.txt);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it =new Intent("android.intent.action.VIEW");
						it.setDataAndType(Uri.parse("file://"+final_name_path),"text/*");
						startActivity(it);
					}
				}else if(currentFile.getName().toLowerCase().endsWith(".apk")){
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.android);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Intent it =new Intent("android.intent.action.VIEW");
						it.setDataAndType(Uri.parse("file://"+final_name_path),"application/*");
						startActivity(it);
					}
				}else{
					// Files with any other extension get the cannot image in the list and only a
					// toast when chosen.
					if(!isChoose){
						HashMap<String,Object> directory=new HashMap<String,Object>();
						directory.put("file_img", R.drawable.cannot);
						directory.put("file_name", currentFile.getName());
						directory.put("file_size", final_memory);
						list.add(directory);
					}else{
						Toast.makeText(context, R.string.cannot_open, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Builds one row per entry of path, in the order listFiles returns them, by passing the same
	 * list through getName for each entry; entries that getName fails on are left out.
	 */
	public List<HashMap<String, Object>> getAll(String path){
		List<HashMap<String, Object>> list=new ArrayList<HashMap<String, Object>>();
		File file=new File(path);
		// listFiles() returns null when the path is not a readable directory; that gives no rows.
		File[] files=file.listFiles();
		if(files!=null) for(File currentFile:files){
			list=getName(currentFile,list,false);
		}
		return list;
	}
	
	@Override
	public void onBackPressed() {
		// Back never just leaves this screen; confirming finishes every activity held in
		// PublicWay.activityList, this one included.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.close);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				for (int i = 0; i < PublicWay.activityList.size(); i++) {
					if (null != PublicWay.activityList.get(i)) {
						PublicWay.activityList.get(i).finish();
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object>items=(HashMap<String, Object>) file_manage_list.getAdapter().getItem(position);
    	final String file_name=items.get("file_name").toString();
    	final String file_path=current_directory.getText().toString()+file_name;
    	switch (item.getItemId()) {
		 	case 1:{
		 		// Delete runs on a thread through deleteFoder; message 5 then drops the row by
		 		// name instead of rereading the folder.
		 		final File file=new File(file_path);
		 		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	 			builder.setMessage(R.string.delete_confirm);
	 			
	 			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	 				 public void onClick(DialogInterface dialog,int which) {
	 					 dialog.cancel();
	 				 }
	 			});
	 			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 				 public void onClick(DialogInterface dialog,int which) {
	 					 dialog.cancel();
	 					_loadingDialog = new ProgressDialog(context);
	 					_loadingDialog.setMessage(getResources().getString(R.string.doing));
	 					_loadingDialog.setCancelable(false);
	 					_loadingDialog.setCanceledOnTouchOutside(false);
	 					_loadingDialog.show();
	 					new Thread(){
	 						public void run() {
	 							deleteFoder(file);
	 							Message msg_listData = new Message();
	 							msg_listData.what=5;
	 							msg_listData.obj=file_name;
	 							handlers.sendMessage(msg_listData);
	 						}
	 					}.start();
	 				 }
	 			});
	 			AlertDialog dialog=builder.create();
	 		    dialog.show();
		 		break;
		 	}case 2:{
			 	// Copy stores the source and clears any cut flag left for the same path, so a
			 	// later paste keeps the source.
			 	helper_SharedPreferences.set_str_sp("paste_path", file_path, context);
				helper_SharedPreferences.set_str_sp("paste_name", file_name, context);
			 	if(helper_SharedPreferences.get_str_sp(file_path+"_iscut", context).length()>0){
			 		helper_SharedPreferences.clear_sharePref(file_path+"_iscut", context);
			 	}
			 	Toast.makeText(context, R.string.copy_finished, Toast.LENGTH_SHORT).show();
				break;
		 	}case 3:{
		 		helper_SharedPreferences.set_str_sp("paste_path", file_path, context);
		 		helper_SharedPreferences.set_str_sp("paste_name", file_name, context);
		 		// The cut flag is keyed by the source path; paste reads it through paste_path, and
		 		// Paste_File deletes sources only when it equals "1".
		 		helper_SharedPreferences.set_str_sp(file_path+"_iscut","1", context);
		 		Toast.makeText(context, R.string.cut_finished, Toast.LENGTH_SHORT).show();
		 		break;
		 	}case 4:{
		 		// Every row named file_name is taken out of current_list. Show_Rename adds the
		 		// row back, under the new name only if the rename succeeds.
		 		File file_rename=new File(file_path);
		 		HashMap<String, Object> item_rename=new HashMap<String, Object>();
		 		for(int i=0;i<current_list.size();i++){
				    if(current_list.get(i).get("file_name").toString().equals(file_name)){
				    	item_rename=current_list.get(i);
				    	current_list.remove(i);
				    }
				}
		 		Show_Rename(file_name,file_rename,item_rename);
		 		break;
		 	}case 5:{
		 		// The clipboard values are read here on the UI thread and handed to the paste
		 		// thread as finals.
		 		final String paste_path=helper_SharedPreferences.get_str_sp("paste_path", context);
		 		final String paste_name=helper_SharedPreferences.get_str_sp("paste_name", context);
		 		final String is_cut=helper_SharedPreferences.get_str_sp(paste_path+"_iscut", context);
		 		_loadingDialog = new ProgressDialog(context);
	 			_loadingDialog.setMessage(getResources().getString(R.string.doing));
	 			_loadingDialog.setCancelable(false);
	 			_loadingDialog.setCanceledOnTouchOutside(false);
	 			_loadingDialog.show();
	 			File file2=new File(paste_path);
	 			// The whole source size, summed through subfolders, is measured on the UI thread
	 			// before the space check.
	 			compress_size=getFile_Size(file2);
	 			// Free space is measured on base, the root, as available blocks times block size.
	 			StatFs statfs = new StatFs(base);
	 			long avail = statfs.getAvailableBlocks();
	 			long block = statfs.getBlockSize();
				long final_avail= avail * block;
	 			if(compress_size>final_avail){
	 				_loadingDialog.dismiss();
	 				// The shortfall shown includes a 5 MB margin: a 20 MB source with 16 MB free
	 				// gives 20 - (16 - 5) = 9, shown as "9MB"; when the MB figure is 0 the KB
	 				// figure is used.
	 				int memory_mb=(int) ((compress_size-(final_avail-5*1024*1024))/(1024*1024));
		 			int memory_kb=(int) ((compress_size-(final_avail-5*1024*1024))/(1024));
		 			AlertDialog.Builder builder=new AlertDialog.Builder(context);
	 				builder.setMessage(getResources().getString(R.string.neet_memory)+
	 						(memory_mb==0?(memory_kb+"KB"):(memory_mb+"MB")));
	 				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	 					 public void onClick(DialogInterface dialog,int which) {
	 						 dialog.cancel();
	 					 }
	 				});
	 				AlertDialog dialog=builder.create();
	 				dialog.show();
				}else{
					new Thread(){
		 				public void run() {
		 					// Paste_File writes into the folder shown in current_directory;
		 					// message 4 rereads that folder afterwards.
		 					Paste_File(paste_name,paste_path,is_cut);
		 					Message msg_listData = new Message();
		 					msg_listData.what=4;
		 					handlers.sendMessage(msg_listData);
		 				}
		 			}.start();
				}
		 		break;
		 	}
    	}
    	// Returns the superclass result so every id, handled or not, also takes the default path.
    	return super.onContextItemSelected(item);
	}
	
	/**
	 * Sums sizes with FileInputStream.available() for a regular file and LoopFile for a folder; an
	 * exception leaves the total where it stopped, so a missing file gives 0.
	 */
	public Long getFile_Size(File file){
		Long file_size=0l;
		try {
			if(file.isDirectory()){
				file_size=LoopFile(file, file_size);
			}else{
				FileInputStream fis=new FileInputStream(file);
				file_size=file_size+fis.available();
				fis.close();
			}
		} catch (Exception e) {
		}
		return file_size;
	}
	
	/**
	 * Walks the tree depth-first, passing the running total into each recursive call and taking
	 * back its result; if a listing is null the catch ends this folder and returns the sum reached
	 * so far.
	 */
	public Long LoopFile(File file,Long file_size){
		try {
			for(File current:file.listFiles()){
				if(current.isDirectory()){
					file_size=LoopFile(current,file_size);
				}else{
					FileInputStream fis=new FileInputStream(current);
					file_size=file_size+fis.available();
					fis.close();
				}
			}
		} catch (Exception e) {
		}
		return file_size;
	}
	
	/**
	 * Copies paste_path into the shown folder as file_name, recursing into folders with names
	 * extended by "/child" so nested items land under the new folder. A failed file copy returns
	 * before the cut deletion, so that source is kept.
	 */
	public void Paste_File(String file_name,String paste_path,String is_cut){
		String directory=current_directory.getText().toString();
	 	String paste_name=directory+file_name;
        Time time=new Time();
        time.setToNow();    
        // Taken once per call, so each recursive call appends its own time when its target name
        // already exists.
        Long ll_now=time.toMillis(true);
        File file=new File(paste_path);
        if(file.isDirectory()){
        	// Listed before the target is made, so pasting a folder into itself does not copy the copy.
        	File[] children=file.listFiles();
        	File paste_file=new File(paste_name);
        	if(paste_file.exists()){
        		// On a clash the tree goes into a new folder named with the time and the copy label.
        		file_name=file_name+String.valueOf(ll_now)+getResources().getString(R.string.copy);
        		new File(directory+file_name).mkdir();
        	}else{
        		paste_file.mkdir();
        	}
        	for(File current:children){
        		// Children keep their own names under the folder chosen above, e.g. "pics" then
        		// "pics/a.jpg", and the recursive call joins that to the shown folder.
        		String new_file_name=file_name+"/"+current.getName();
        		String new_paste_path=paste_path+"/"+current.getName();
        		Paste_File(new_file_name,new_paste_path,is_cut);
        	}
        }else{
        	File paste_file=new File(paste_name);
        	if(paste_file.exists()){
				paste_name=paste_name+String.valueOf(ll_now)+getResources().getString(R.string.copy);
				// The bytes are copied 1024 at a time until read returns -1, into the renamed
				// target here and into the plain target in the branch below.
				try {
					 FileInputStream target=new FileInputStream(paste_path);
					 BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(paste_name));
					 BufferedInputStream bi=new BufferedInputStream(target);
					 int count,BUFFER_SIZE=1024;
				     byte[] buff=new byte[BUFFER_SIZE];
				     while (true) {  
				     	count = bi.read(buff);
				     if (count == -1)  break;  
				     	bos.write(buff, 0, count);  
				     }
				     bi.close();
				     bos.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
        	}else{
        		try {
					 FileInputStream target=new FileInputStream(paste_path);
					 BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(paste_name));
					 BufferedInputStream bi=new BufferedInputStream(target);
					 int count,BUFFER_SIZE=1024;
				     byte[] buff=new byte[BUFFER_SIZE];
				     while (true) {  
				     	count = bi.read(buff);
				     if (count == -1)  break;  
				     	bos.write(buff, 0, count);  
				     }
				     bi.close();
				     bos.close();
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
        	}
        }
		// Recursion passes is_cut down, so with a cut each file is removed after a copy that worked,
		// and each folder after its children, only once it is empty.
		if(is_cut!=null&&is_cut.equals("1")){
			file.delete();
		}
	}
	
	/**
	 * Shows an editor holding the old name and checks it on OK: empty text, any of the nine listed
	 * characters, or an existing target leave the dialog open with an error on the field.
	 * Otherwise it renames on disk, adds a row that copies the old image and size, and rebuilds
	 * the adapter over current_list.
	 */
	public void Show_Rename(String new_name,final File new_file,final HashMap<String, Object> item_rename){
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.part_rename_dialog, null);
		final EditText rename_edittext=(EditText)view.findViewById(R.id.rename_edittext);
        rename_edittext.setText(new_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);	
        builder.setCancelable(false);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				try { 
					// Setting mShowing back to true before dismiss undoes an earlier false from a
					// refused OK, so the dismiss closes the dialog.
					Field field = dialog.getClass() 
					.getSuperclass().getDeclaredField( 
							"mShowing"); 
						field.setAccessible(true); 
						field.set(dialog, true); 
					} catch (Exception e) { 
						
					} 
				dialog.dismiss();
			}
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String rename_path=rename_edittext.getText().toString();
				if (null!=rename_path&&rename_path.length()!=0){
					String temp_directory=current_directory.getText().toString();
					String final_path=temp_directory+rename_path+"/";
					// Each entry is tested with contains, so names such as "a:b" or "x/y" are
					// refused.
					String[] illegal={"?","/","\\","<",">",":","*","|","'"};
					boolean has_illeagl=false;
					for(int i=0;i<illegal.length;i++){
						if(rename_path.contains(illegal[i])){
							has_illeagl=true;
						}
					}
					if(has_illeagl){
						rename_edittext.setError(getResources().getString(R.string.illegal));
						// mShowing=false keeps the dialog open after the button click
						try { 
			                Field field = dialog.getClass() 
			                .getSuperclass().getDeclaredField( 
			                "mShowing"); 
			                field.setAccessible(true); 
			                field.set(dialog, false); 
			            } catch (Exception e) { 
			            } 
					}else{
						// The target is the shown folder plus the new name; an existing file or
						// folder of that name blocks the rename.
						File file=new File(final_path);
			            if(file.exists()){
					                rename_edittext.setError(getResources().getString(R.string.folder_exists));
					                try { 
					                    Field field = dialog.getClass() 
					                    .getSuperclass().getDeclaredField( 
					                    "mShowing"); 
					                    field.setAccessible(true); 
					                    field.set(dialog, false); 
					                } catch (Exception e) { 
					                } 
						}else{
							// The renamed row is added to the end of current_list, so it moves to
							// the bottom of the list until the next reload. A failed rename keeps the old name.
							boolean renamed=new_file.renameTo(file);
							HashMap<String, Object> new_item=new HashMap<String, Object>();
							new_item.put("file_img", item_rename.get("file_img"));
							new_item.put("file_size", item_rename.get("file_size"));
							new_item.put("file_name", renamed?rename_path:new_file.getName());
							current_list.add(new_item);
							sa=new SimpleAdapter(context, current_list,
						 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
					 		file_manage_list.setAdapter(sa);
						    try { 
						         Field field = dialog.getClass() 
						         .getSuperclass().getDeclaredField( 
						         "mShowing"); 
						         field.setAccessible(true); 
						         field.set(dialog, true); 
						    } catch (Exception e) { 
						    } 
						    dialog.dismiss();
						}
					}
				}else{
					rename_edittext.setError(getResources().getString(R.string.empty_check));
		            try { 
		                Field field = dialog.getClass() 
		                .getSuperclass().getDeclaredField( 
		                "mShowing"); 
		                field.setAccessible(true); 
		                field.set(dialog, false); 
		            } catch (Exception e) { 
		            } 
				}
			}
		});
        builder.show();
	}
	
	/**
	 * Deletes children depth-first before the folder itself, since File.delete removes only empty
	 * folders. Returns true when the file never existed or its own delete succeeds and false when
	 * that last delete fails; the results of the child deletes are not checked.
	 */
	public boolean deleteFoder(File file){ 
        boolean isSuccess = true; 
        if(file.exists()){ 
                if(file.isFile()){ 
                        file.delete(); 
                }else if(file.isDirectory()){ 
                        File[] files = file.listFiles(); 
                        if(files != null){
                                for(File f : files){ 
                                        deleteFoder(f); 
                                } 
                        } 
                } 
                isSuccess = file.delete(); 
                if(!isSuccess){
                        return false; 
                } 
        } 
        return true; 
	}
	
	/**
	 * Prefills a default folder name and checks it the same way as Show_Rename; on success it
	 * creates the folder, makes it the shown folder and lists it with the show_zip_list row
	 * layout, which binds only image and name.
	 */
	public void Show_Add_Folder(){
		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.part_add_folder_dialog, null);
		final EditText new_folder=(EditText)view.findViewById(R.id.new_folder_edittext);
		new_folder.setText(getResources().getString(R.string.folder_label));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);	
        builder.setCancelable(false);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				try { 
		            Field field = dialog.getClass() 
		            .getSuperclass().getDeclaredField( 
		            "mShowing"); 
		            field.setAccessible(true); 
		            field.set(dialog, true); 
		        } catch (Exception e) { 
		        } 
				dialog.dismiss();
			}
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String folder_path=new_folder.getText().toString();
				if (null!=folder_path&&folder_path.length()!=0){
					String temp_directory=current_directory.getText().toString();
					String final_path=temp_directory+folder_path+"/";
					String[] illegal={"?","/","\\","<",">",":","*","|","'"};
					boolean has_illeagl=false;
					for(int i=0;i<illegal.length;i++){
						if(folder_path.contains(illegal[i])){
							has_illeagl=true;
						}
					}
					if(has_illeagl){
						new_folder.setError(getResources().getString(R.string.illegal));
						// mShowing=false keeps the dialog open after the button click
						try { 
			                Field field = dialog.getClass() 
			                .getSuperclass().getDeclaredField( 
			                "mShowing"); 
			                field.setAccessible(true); 
			                field.set(dialog, false); 
			            } catch (Exception e) { 
			            } 
					}else{
						File file=new File(final_path);
			            if(file.exists()){
					                new_folder.setError(getResources().getString(R.string.folder_exists));
					                try { 
					                Field field = dialog.getClass() 
					                .getSuperclass().getDeclaredField( 
					                "mShowing"); 
					                field.setAccessible(true); 
					                field.set(dialog, false); 
					                } catch (Exception e) { 
					                } 
					                
						}else{
							// After mkdir the new, empty folder becomes sd_card and the shown
							// path, so the back row leads to its parent.
							file.mkdir();
							List<HashMap<String, Object>> list=getAll(final_path);
							current_list=list;
							sd_card=final_path;
							sa=new SimpleAdapter(context, list,
					 				R.layout.show_zip_list, new String[]{"file_img","file_name"}, new int[]{R.id.file_img,R.id.file_name});
					 		file_manage_list.setAdapter(sa);
					 		current_directory.setText(final_path);
					 		return_back.setVisibility(View.VISIBLE);
					 		try { 
						            Field field = dialog.getClass() 
						            .getSuperclass().getDeclaredField( 
						            "mShowing"); 
						            field.setAccessible(true); 
						            field.set(dialog, true); 
						        } catch (Exception e) { 
						        } 
						    dialog.dismiss();
						}
					}
				}else{
					new_folder.setError(getResources().getString(R.string.empty_check));
		            try { 
		                Field field = dialog.getClass() 
		                .getSuperclass().getDeclaredField( 
		                "mShowing"); 
		                field.setAccessible(true); 
		                field.set(dialog, false); 
		            } catch (Exception e) { 
		            } 
				}
			}
        });
        builder.show();
	}
	
	/**
	 * Created as a field, so it is bound to the looper of the thread that builds the activity, the
	 * UI thread; background threads send it numbered messages and the views are changed only here.
	 */
	private Handler handlers=new Handler(){
        public void handleMessage(Message msg){
        	switch (msg.what) {
			// Goes one level up: finds the last slash that is not the final character and cuts
			// after it, e.g. "/sdcard/a/" gives code 7 and sd_card "/sdcard/". Clearing the search
			// text first fires the search watcher once with an empty query.
			case 1:{
				search_edit.setText("");
				return_back.setBackgroundColor(Color.WHITE);
				String temp_directory=current_directory.getText().toString();
				int code=0;
				for(int i=0;i<temp_directory.length();i++){
					if(temp_directory.charAt(i)=='/' && i!=temp_directory.length()-1){
						code=i;
					}
				}
				sd_card=temp_directory.substring(0, code+1);
				// At the root nothing is reloaded and sd_card stays the root.
				if(!temp_directory.equalsIgnoreCase(base)){
					List<HashMap<String, Object>> list=getAll(sd_card);
					current_list=list;
					sa=new SimpleAdapter(context, list,
			 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
			 		file_manage_list.setAdapter(sa);
			 		current_directory.setText(sd_card);
				}else{
					sd_card=temp_directory;
					return_back.setVisibility(View.GONE);
				}
				// Reaching base through either branch hides the back row.
				if(sd_card.equalsIgnoreCase(base)){
					return_back.setVisibility(View.GONE);
				}
        		break;
			}case 2:{
				// Finishes the first load: shows the start folder, shows the back row when
				// see_file_path differs from sd_card, then makes see_file_path the current sd_card
				// for later reloads.
				current_directory.setText(see_file_path==null?sd_card:see_file_path);
				_loadingDialog.dismiss();
				sa=new SimpleAdapter(context, list,
		 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
		 		file_manage_list.setAdapter(sa);
				if(see_file_path!=null){
		 			if(!see_file_path.equals(sd_card)){
		 				return_back.setVisibility(View.VISIBLE);
		 			}
		 			sd_card=see_file_path;
		 		}
        		break; 
			}case 3:{
				// Finishes a folder open: the rows from the thread are shown, the path label moves
				// to sd_card and the back row appears.
				_loadingDialog.dismiss();
				sa=new SimpleAdapter(context, list,
		 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
		 		file_manage_list.setAdapter(sa);
				current_directory.setText(sd_card);
		 		return_back.setVisibility(View.VISIBLE);
        		break;
			}case 4:{
				// After a paste, rereads the shown folder so the pasted items and any removed cut
				// source show; the loading dialog closes last.
				String temp=current_directory.getText().toString();
				List<HashMap<String, Object>> list=getAll(temp);
				current_list=list;
				sa=new SimpleAdapter(context, list,
		 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
		 		file_manage_list.setAdapter(sa);
		 		_loadingDialog.dismiss();
        		break;
			}case 5:{
				String file_name=(String) msg.obj;
		 		// Removes every row with the deleted name from current_list, the rows the adapter
		 		// shows.
		 		for(int i=0;i<current_list.size();i++){
				    if(current_list.get(i).get("file_name").toString().equals(file_name)){
				    	current_list.remove(i);
				    }
				}
		 		sa=new SimpleAdapter(context, current_list,
		 				R.layout.file_manage_list, new String[]{"file_img","file_name","file_size"}, new int[]{R.id.file_img,R.id.file_name,R.id.file_size});
		 		file_manage_list.setAdapter(sa);
		 		_loadingDialog.dismiss();
        		break;
			}case 7:{
				// Restores the add button's normal image after the 200 ms pressed look, then opens
				// the new-folder dialog.
				add_folder.setBackgroundResource(R.drawable.add);
				Show_Add_Folder();
        		break;
        	}
			}
        }
    };
}
