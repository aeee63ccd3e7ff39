/*
 * Lets the user pick a destination folder on external storage and packs a list of files and
 * folders, passed in by the launching Intent, into one zip-format archive there. The folder list,
 * search filter, back navigation and new-folder dialog all rebuild the ListView adapter from
 * getAll, keyed by the current path in sd_card. Background threads do listing, size counting and
 * compression, and post numbered messages to the handlers Handler, which does all widget changes.
 * Compression first sums the input sizes, compares them with free space, then runs zipDIR, whose
 * per-buffer byte counts drive the progress bar.
 */
package com.example.createzip;

import SoltaRia.helper_SharedPreferences;
import SoltaRia.my_grad_progressbar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.filemanage.File_Manage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import ws.galvatro.zx0jl.MyActivity;
import ws.galvatro.zx0jl.PublicWay;
import ws.galvatro.zx0jl.R;

public class Choose_Folder extends MyActivity {
	Context context;
	SimpleAdapter sa;
	TextView tab_current_directory;
	EditText search_edit,compress_name;
	ImageButton add_folder;
	CheckBox compress_checkbox_zip,compress_checkbox_rar;
	Button compress_button;
	LinearLayout tab_return_back;
	ListView tab_show_directory_list;
	my_grad_progressbar progress;
	/**
	 * sd_card is the directory now listed, built with a trailing slash as each level is entered;
	 * base is the starting directory, where back navigation stops and whose file system is asked
	 * for free space.
	 */
	String sd_card,base;
	/**
	 * ll_now is the creation time in milliseconds, used as the default archive name; compress_size
	 * holds the total input size from getFile_Size and is the divisor for progress percentages.
	 */
	Long ll_now,compress_size;
	/**
	 * Absolute paths of the files and folders to pack, replaced in onCreate by the Intent's
	 * "compress_file" extra.
	 */
	ArrayList<String> compress_file=new ArrayList<String>();
	ProgressDialog _loadingDialog = null;
	ProgressDialog getsize = null; 
	/**
	 * Only appended to the archive name as its suffix; zipDIR writes the same zip stream whichever
	 * box is checked.
	 */
	String compress_type=".zip";
	/**
	 * Parent path of the folder now being packed by zipDIR, cut from each entry path by
	 * LoopFile_zip so entry names start with that folder's own name.
	 */
	String zip_parent;
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.choose_folder);
	        initview();
	        context=this;
	        PublicWay.activityList.add(this);
	        // Stays up until the background listing posts message 5 (shown) or 6 (no storage),
	        // both of which dismiss it.
	        _loadingDialog = new ProgressDialog(context);
	        _loadingDialog.setMessage(getResources().getString(R.string.loading));
	        _loadingDialog.setCancelable(false);
	        _loadingDialog.setCanceledOnTouchOutside(false);
	        _loadingDialog.show();
	        // Created here but shown only when compression starts, and dismissed by message 3 once
	        // the total size is known.
	        getsize = new ProgressDialog(context);
	        getsize.setMessage(getResources().getString(R.string.calculated));
	        getsize.setCancelable(false);
	        getsize.setCanceledOnTouchOutside(false);
	        Intent intent=getIntent();
	        sd_card=intent.getStringExtra("sd_card");
	        // With no "sd_card" extra, listing starts at the external storage root plus "/", so
	        // later names can be appended directly.
	        sd_card = sd_card==null?Environment.getExternalStorageDirectory()+"/":sd_card;
	        compress_file=intent.getStringArrayListExtra("compress_file");
	        // Copied before any navigation changes sd_card, so base keeps the starting point for
	        // the back button and StatFs.
	        base=sd_card;
	        Time now = new Time();
        	now.setToNow();
        	ll_now=now.toMillis(true);				
	        tab_current_directory=(TextView) findViewById(R.id.tab_current_directory);
			add_folder=(ImageButton) findViewById(R.id.add_folder);
			search_edit=(EditText) findViewById(R.id.search_edittext);
			compress_name=(EditText) findViewById(R.id.compress_name);
			compress_checkbox_zip=(CheckBox) findViewById(R.id.compress_checkbox_zip);
			compress_checkbox_rar=(CheckBox) findViewById(R.id.compress_checkbox_rar);
			tab_return_back = (LinearLayout) findViewById(R.id.tab_return_back);
			compress_button=(Button) findViewById(R.id.compress_button);
			tab_show_directory_list=(ListView) findViewById(R.id.tab_show_directory_list);
			progress=(my_grad_progressbar) findViewById(R.id.compress_progress);
			progress.setVisibility(View.GONE);
			// Default archive name is the millisecond timestamp, which check_column accepts since
			// it is non-empty and has only digits.
			compress_name.setText(String.valueOf(ll_now));
			compress_checkbox_zip.setChecked(true);
			// The two checkboxes act as a radio pair: clicking one unchecks the other, forces
			// itself checked so a second click cannot clear it, and sets compress_type.
			compress_checkbox_zip.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(compress_checkbox_rar.isChecked()==true){
						compress_checkbox_rar.setChecked(false);
					}
					compress_checkbox_zip.setChecked(true);
					compress_type=".zip";
				}
			});
			compress_checkbox_rar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(compress_checkbox_zip.isChecked()==true){
						compress_checkbox_zip.setChecked(false);
					}
					compress_checkbox_rar.setChecked(true);
					compress_type=".rar";
				}
			});			
			// Shows the pressed image, waits 200 ms off the UI thread, then message 1 restores the
			// image and opens the new-folder dialog on the UI thread.
			add_folder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					add_folder.setBackgroundResource(R.drawable.add_click);
					new Thread() {
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message msg_listData = new Message();
							msg_listData.what = 1;
							handlers.sendMessage(msg_listData);
						}
					}.start();
				}
			});
			search_edit.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before,int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
				// Re-lists sd_card on every edit and keeps names containing the lower-cased text;
				// an empty text matches every name because indexOf("") is 0.
				public void afterTextChanged(Editable edit) {
					String file=search_edit.getText().toString().toLowerCase();
					List<HashMap<String, Object>> list=getAll(sd_card);
					List<HashMap<String, Object>> remove_list=new ArrayList<HashMap<String, Object>>();
					for(int i=0;i<list.size();i++){
						if(list.get(i).get("file_name").toString().toLowerCase().indexOf(file)!=-1){
							remove_list.add(list.get(i));
						}
					}	
					sa=new SimpleAdapter(context,remove_list,R.layout.show_zip_list,new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});										
					tab_show_directory_list.setAdapter(sa);
				}
			});						
			// Hidden at the start because the first listing is base itself; the pressed color is
			// reset by message 2 after a 300 ms delay.
			tab_return_back.setVisibility(View.GONE);
			tab_return_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tab_return_back.setBackgroundColor(Color.rgb(239,250,92));
					new Thread() {
						public void run() {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Message msg_listData = new Message();
							msg_listData.what = 2;
							handlers.sendMessage(msg_listData);
						}
					}.start();
				}
			});
			// Lists the start directory off the UI thread; the adapter is built here, but setting
			// it on the ListView waits for message 5.
			new Thread(){
				public void run(){										
					List<HashMap<String, Object>> list=getAll(sd_card);
					if (Environment.getExternalStorageState().equals(  
		                    Environment.MEDIA_MOUNTED)) {					
						sa=new SimpleAdapter(context,list,R.layout.show_zip_list,new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
						Message msg_listData = new Message();
						msg_listData.what = 5;
						handlers.sendMessage(msg_listData);
					}
					else{
						Message msg_listData = new Message();
						msg_listData.what = 6;
						handlers.sendMessage(msg_listData);
					}
				}
			}.start();
			tab_show_directory_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> adapter, View v, int position,long id) {
					// Navigation is refused once the button reads compressing or finished, so the
					// displayed directory, which is the target folder, cannot change mid-run.
					if(!compress_button.getText().toString().equals(getResources().getString(R.string.compress_finished))&&!compress_button.getText().toString().equals(getResources().getString(R.string.compressing))){
						Object ob = adapter.getItemAtPosition(position);
			            String tempName =((Map) ob).get("file_name").toString();
			            // For example, "/sdcard/" plus "Music" gives "/sdcard/Music/", which is
			            // listed and shown as the new current directory.
			            sd_card=sd_card+tempName+"/";
			        	List<HashMap<String, Object>> list=getAll(sd_card);
			        	sa=new SimpleAdapter(v.getContext(),list,R.layout.show_zip_list,new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
			        	tab_show_directory_list.setAdapter(sa);
			        	tab_current_directory.setText(sd_card);
			        	tab_return_back.setVisibility(View.VISIBLE);
					}
				}
			});
			compress_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// On valid input, size counting, the free-space check and compression all run
					// on one background thread in that order.
					if(check_column()){
						getsize.show();
						new Thread(){
							public void run(){
								// Stored in the field, because message 7 later divides by this
								// total to get percentages.
								compress_size=getFile_Size(compress_file);
								Message msg_listData = new Message();
		                		msg_listData.what = 3;
		                		handlers.sendMessage(msg_listData);
		                		// Free space is measured on base's file system, not on the
		                		// directory now shown.
		                		StatFs statfs = new StatFs(base);
		                		long avail=statfs.getAvailableBlocks();
		                		long block=statfs.getBlockSize();
		                		// Available bytes are the free block count times the block size,
		                		// both taken as long so the product does not overflow int.
		                		long final_avail=avail*block;
		                		if(compress_size>final_avail){
		                			// The shortfall keeps 5 MB in reserve: with 20 MB to pack and
		                			// 16 MB free it is 20 − (16 − 5) = 9 MB; below 1 MB the KB
		                			// figure is shown instead.
		                			final int memory_mb=(int) ((compress_size-(final_avail-5*1024*1024))/1048576);
		                			final int memory_kb=(int) ((compress_size-(final_avail-5*1024*1024))/1024);
		                			// dialogs must be created on the UI thread
		                			runOnUiThread(new Runnable() {
		                				public void run() {
		                					AlertDialog.Builder builder = new AlertDialog.Builder(context);
		                					builder.setMessage(getResources().getString(R.string.neet_memory)+(memory_mb==0?(memory_kb+"KB"):(memory_mb+"MB")));
		                					builder.setPositiveButton(R.string.ok,
		                							new android.content.DialogInterface.OnClickListener() {
		                								public void onClick(DialogInterface dialog, int which) {
		                									dialog.cancel();
		                								}
		                							});
		                					builder.create().show();
		                				}
		                			});
		                		}
		                		else{
		                			Message msg_listData2 = new Message();
			                		msg_listData2.what = 4;
			                		handlers.sendMessage(msg_listData2);
			                		// Message 4 locks the controls first; the archive path is the
			                		// displayed directory, which ends in "/", plus the name and
			                		// suffix.
			                		String compress=compress_name.getText().toString();
			                		zipDIR(compress_file, tab_current_directory.getText().toString()+compress+compress_type);
		                		}		                		
							}
						}.start();
					}
				}
			});
	    }
		/**
		 * Returns true only when the archive name is non-empty and free of the listed file-name
		 * characters; otherwise it puts an error on the field and returns false.
		 */
		public boolean check_column(){
			boolean check;
			boolean has_illeagl=false;
			String compress=compress_name.getText().toString();
			String [] illegal= { "?","/","\\","<",">",":","*","|", "'" };
			for(int i=0;i<illegal.length;i++){
				if(compress.contains(illegal[i])){
					has_illeagl=true;
				}
			}
			// Emptiness is checked before illegal characters, so an empty name shows only the
			// empty-field error.
			if(compress.length()==0 ){
				compress_name.setError(getResources().getString(R.string.empty_check));
				check=false;
			}
			else if(has_illeagl){
				compress_name.setError(getResources().getString(R.string.illegal));
				check=false;
			}
			else{
				check=true;
			}
			return check;		
		}
		/**
		 * Adds the size of each chosen file, or of every file under each chosen folder through
		 * LoopFile; a path that throws adds nothing, and the loop goes on to the next.
		 */
		public Long getFile_Size(ArrayList<String> compress_list){
			Long file_size=0L;
			for(int i=0;i<compress_list.size();i++){
				try{
					File file=new File(compress_list.get(i));
					if(file.isDirectory()){
						// LoopFile returns the running total with this folder's files added, so
						// the same Long is passed in and reassigned.
						file_size=LoopFile(file,file_size);
					}
					else{
						FileInputStream fis =new FileInputStream(file);
						// available() is used as the file length.
						file_size+=fis.available();
						fis.close();
					}
				}
				catch(Exception e){}
			}
			return file_size;
		}
		/**
		 * Walks the tree depth-first, adding each file's available() count to file_size and
		 * returning the new total.
		 */
		public Long LoopFile(File file,Long file_size){
			try{
				// If listFiles gives null, the loop throws, the catch swallows it, and the total
				// passed in is returned unchanged; a later failure returns whatever was summed
				// before it.
				File files[]=file.listFiles();
				for(File current:files){
					if(current.isDirectory()){
						file_size=LoopFile(current,file_size);
					}
					else{
						FileInputStream fis =new FileInputStream(current);
						file_size+=fis.available();
						fis.close();
					}
				}
			}
			catch(Exception e){}
			return file_size;						
		}
		/**
		 * Lists only subdirectories of the path, as image and name maps for the adapter. A path
		 * that cannot be listed gives null from listFiles, and so no rows.
		 */
		public List<HashMap<String, Object>> getAll(String path) {//get directories list
		    // Keys "file_img" and "file_name" match the from-array of every SimpleAdapter built in
		    // this class.
		    List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	        HashMap<String, Object> map = null;
	        File file = new File(path);
	        File[] files = file.listFiles();
	        if (files != null) for (File currentFile : files) {
	            if (currentFile.isDirectory()) {
	            	map=new HashMap<String, Object>();
	            	map.put("file_img",R.drawable.file);
	                map.put("file_name",currentFile.getName());
	                list.add(map);
	            } 
	        }
	        return list;
		}
		/**
		 * Built with the activity on the main thread, so every message sent by the worker threads
		 * is handled where widgets may be changed.
		 */
		private Handler handlers = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1://Create new Folder.
					add_folder.setBackgroundResource(R.drawable.add);
					Show_Add_Folder();
					break;
				case 2://return the upward directory.
					search_edit.setText("");
					tab_return_back.setBackgroundColor(Color.WHITE);
					String temp_directory=tab_current_directory.getText().toString();
					// code ends at the last slash that is not the final character:
					// "/mnt/sdcard/a/b/" has slashes at 0, 4, 11, 13 and 15, so code is 13 and the
					// parent is "/mnt/sdcard/a/".
					int code=0;																			
					for(int i=0;i<temp_directory.length();i++){
						if(temp_directory.charAt(i)=='/'&&i!=temp_directory.length()-1){
							code=i;
						}								
					}
					sd_card=temp_directory.substring(0, code+1);
					// At the starting directory the back control is only hidden; the listing and
					// sd_card are left unchanged.
					if(temp_directory.equalsIgnoreCase(base)){
						sd_card=temp_directory;
						tab_return_back.setVisibility(View.GONE);							
					}
					else{
						List<HashMap<String, Object>> list=getAll(sd_card);
						sa=new SimpleAdapter(context,list,R.layout.show_zip_list,new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});										
						tab_show_directory_list.setAdapter(sa);
						tab_current_directory.setText(sd_card);					
						if(sd_card.equalsIgnoreCase(base)){
							tab_return_back.setVisibility(View.GONE);
						}
					}
					break;
				case 3://close getsize dialog.
					getsize.dismiss();
					break;
				case 4://set the widget status.
		        	// Shows the progress bar and blocks the button, search, back, new-folder and
		        	// name controls while zipDIR runs.
		        	progress.setVisibility(View.VISIBLE);
		        	compress_button.setText(R.string.compressing);
		        	compress_button.setClickable(false);
		        	search_edit.setFocusable(false);
		        	tab_return_back.setClickable(false);
		        	add_folder.setClickable(false);
		        	compress_name.setClickable(false);
		        	break;
				case 5:
					tab_current_directory.setText(sd_card);
					// The adapter was built on the background thread; only attaching it happens
					// here.
					tab_show_directory_list.setAdapter(sa);
					_loadingDialog.dismiss();
					break;
				case 6://system no sd card
					_loadingDialog.dismiss();
					AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
	                builder2.setMessage(R.string.no_sd);
	                builder2.setPositiveButton(R.string.ok,
	                        new android.content.DialogInterface.OnClickListener() {

	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.cancel();
	                                // Closing the no-storage alert finishes every activity
	                                // recorded in PublicWay.activityList, not only this one.
	                                for (int i = 0; i < PublicWay.activityList.size(); i++) {
	                                    if (null != PublicWay.activityList.get(i)) {
	                                        PublicWay.activityList.get(i).finish();
	                                    }
	                                }
	                            }
	                        });
	                final AlertDialog dialog2 = builder2.create();
	                dialog2.show();
					break;
				case 7://compression progress
					// Bytes written so far times 100 over the total: 1024 of 4096 gives 25; the
					// button turns finished only when the count equals the total exactly.
					int progress_int=(int)((Long.parseLong(String.valueOf(msg.obj))*100)/(compress_size));
					progress.setProgress(progress_int);
					if(progress_int==100){
						compress_button.setText(R.string.compress_finished);
						String tip_view_file=helper_SharedPreferences.get_str_sp("tip_view_file", context);
						// The offer to open the archive's folder in File_Manage is made only when
						// the "tip_view_file" preference is "1"; its path comes from the displayed
						// directory.
						if(tip_view_file.trim().equalsIgnoreCase("1")){//whether to access the file.
							final Intent intent2=new Intent(context,File_Manage.class);
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
				            builder.setMessage(R.string.see_file);
				            builder.setNegativeButton(R.string.cancel,
				                    new android.content.DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {
				                            dialog.cancel();
				                        }
				                    });
				            builder.setPositiveButton(R.string.ok,
				                    new android.content.DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {
				                        	dialog.cancel();
				                        	intent2.putExtra("see_file_path",tab_current_directory.getText().toString());									
											startActivity(intent2);
				                        }
				                    });
				            final AlertDialog dialog = builder.create();
				            dialog.show();
						}
					}
					break;
				}
			}
		};
		/**
		 * Asks for a folder name and creates it under the displayed directory; on success the list
		 * moves into the new folder. The dialog can only be dismissed by its buttons.
		 */
		public void Show_Add_Folder(){//when click the add_folder button.to set a new folder.
			LayoutInflater factory = LayoutInflater.from(context);
	        final View view = factory.inflate(R.layout.part_add_folder_dialog, null);
	        final EditText new_folder=(EditText) view.findViewById(R.id.new_folder_edittext);
	        new_folder.setText(getResources().getString(R.string.folder_label));
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setCancelable(false);
	        builder.setView(view); 
	        builder.setNegativeButton(R.string.cancel,
	                new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        try {
	                            // Sets mShowing back to true before dismissing, so Cancel closes
	                            // the dialog even after an earlier failed OK left the flag false.
	                            Field field = dialog.getClass().getSuperclass()
	                                    .getDeclaredField("mShowing");
	                            field.setAccessible(true);
	                            field.set(dialog, true);
	                        } catch (Exception e) {
	                        }
	                        dialog.dismiss();                      
	                    }
	                });
	        builder.setPositiveButton(R.string.ok,
	                new android.content.DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	boolean has_illeagl=false;
	                    	String folder_path=new_folder.getText().toString();
	                    	if(folder_path==null||folder_path.length()==0){
	                    		new_folder.setError(getResources().getString(R.string.empty_check));
	                    		// An empty name shows an error and sets mShowing to false, which
	                    		// keeps the dialog open for another try.
	                    		try {
	    	                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	    	                        field.setAccessible(true);
	    	                        field.set(dialog, false);
	    	                    } catch (Exception e) {
	    	                    }
	                    	}
	                    	else{
		                    	String temp_directory=tab_current_directory.getText().toString();
		                        // The displayed directory ends in "/", so "Docs" under "/sdcard/"
		                        // gives "/sdcard/Docs/".
		                        String final_path=temp_directory+folder_path+"/";
		                		String [] illegal= { "?","/","\\","<",">",":","*","|", "'" };
		    					for(int i=0;i<illegal.length;i++){
		    						if(folder_path.contains(illegal[i])){
		    							has_illeagl=true;
		    						}
		    					}
		    					if(has_illeagl){
		    						new_folder.setError(getResources().getString(R.string.illegal));
		    						try {
		            	            	//use reflection to set mShowing so the dialog stays open
		    	                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		    	                        field.setAccessible(true);
		    	                        field.set(dialog, false);
		    	                    } catch (Exception e) { }
		    						return;
		    					}    					
		                    	File file=new File(final_path);
		                    	// An existing folder or file of that name is reported on the
		                    	// field, and the dialog stays open.
		                    	if(file.exists()){
		                    		new_folder.setError(getResources().getString(R.string.folder_exists));	                    		
		                    		try {
		            	                Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
		            	                field.setAccessible(true);
		            	                field.set(dialog, false);
		                    		} catch (Exception e) {
		            	                }
		                    	}
		                    	else{
		                    		// The result of mkdir is not checked; the view moves into
		                    		// final_path either way, and getAll gives no rows if it cannot
		                    		// be listed.
		                    		file.mkdir();
			                    	List<HashMap<String, Object>> list=getAll(final_path);
			                    	sd_card=final_path;
			                    	sa=new SimpleAdapter(context,list,R.layout.show_zip_list,new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
			                    	tab_show_directory_list.setAdapter(sa);
			                    	tab_current_directory.setText(final_path);
			                    	tab_return_back.setVisibility(View.VISIBLE);
			                    	try {
			            	        	//use reflection to reset mShowing so the dialog can close
			            	            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			            	            field.setAccessible(true);
			            	            field.set(dialog, true);
			                    	} 
			                    	catch (Exception e) {}
			                    	dialog.dismiss();
		                    	}
		                	}
	                    }
	                });
	        builder.show();
		}
		/**
		 * Writes every chosen path into one archive. A chosen file is entered by its name, a file
		 * under a chosen folder by its path from that folder's parent. Progress is posted after
		 * every buffer.
		 */
		public void zipDIR(ArrayList<String> sourceDIR, String targetZipFile) {//Compression file
			// This local counts bytes written and hides the field of the same name, which keeps
			// the precomputed total used as the divisor.
			Long compress_size=0L;
	        try {
	            FileOutputStream target = new FileOutputStream(targetZipFile);
	            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(target));
	            int BUFFER_SIZE = 1024;
	            byte[] buff = new byte[BUFFER_SIZE];
	            for(int j=0;j<sourceDIR.size();j++){
		            File dir = new File(sourceDIR.get(j));
	            	// Anything that is not a directory is stored as one entry named by its bare
	            	// name: "/sdcard/x.txt" becomes "x.txt".
	            	if(!dir.isDirectory()){
	            		FileInputStream fi = new FileInputStream(dir);
	 	                BufferedInputStream origin = new BufferedInputStream(fi);
	 	                ZipEntry entry = new ZipEntry(dir.getName());
	 	                out.putNextEntry(entry);
	 	                int count;
	 	                while((count = origin.read(buff)) != -1) {
	 	                    out.write(buff, 0, count);
	 	                    compress_size = compress_size + count;
	 	                    Message msg_listData = new Message();
	 	                    msg_listData.what = 7;
	 	                    msg_listData.obj=compress_size;
	 	                    // One message per buffer read, of up to 1024 bytes, so a 10 KB file
	 	                    // posts at least ten progress updates.
	 	                    handlers.sendMessage(msg_listData);
	 	                }
	 	                origin.close();
	            	}
	            	else{
	            		// Set before each chosen folder is walked, so entry names are relative to
	            		// that folder's parent.
	            		zip_parent=dir.getParent();
	            		compress_size=LoopFile_zip(dir,compress_size,out,buff);
	            	}
	            }
	            // Closing the zip stream writes the archive's central directory and closes the
	            // file stream under it.
	            out.close();
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
	    }
	    /**
	     * Adds every file under dir to out, reusing the caller's buffer, and returns the running
	     * byte count. Folders get no entry of their own, so empty ones are absent from the
	     * archive.
	     */
	    public Long LoopFile_zip(File dir ,Long compress_size,ZipOutputStream out,byte[] buff){
	    	try{
	            // A null listing throws inside the try and is swallowed; the count reached so far
	            // is returned.
	            File files[]=dir.listFiles();                
	            for(File file: files){
	            	if(!file.isDirectory()){
	            		FileInputStream fi = new FileInputStream(file);
	     	            BufferedInputStream origin = new BufferedInputStream(fi);
	     	            // With zip_parent "/sdcard" and file "/sdcard/docs/a/b.txt", the +1 drops
	     	            // the slash, so the entry is "docs/a/b.txt".
	     	            ZipEntry entry = new ZipEntry(file.getPath().substring(zip_parent.length()+1));
	     	            out.putNextEntry(entry);
	     	            int count;
	     	            while((count = origin.read(buff)) != -1) {
	 	                    out.write(buff, 0, count);
	 	                    compress_size = compress_size + count;
	 	                    Message msg_listData = new Message();
	 	                    msg_listData.what = 7;
	 	                    msg_listData.obj=compress_size;
	 	                    handlers.sendMessage(msg_listData);
	 	                }
	     	            origin.close();
	            	}
	            	else{
	            		// Recursion passes the count through, so progress keeps rising across
	            		// nested folders.
	            		compress_size=LoopFile_zip(file,compress_size,out,buff);
	            	}
	            }
	         }
	         catch (Exception e){ }
	    	return compress_size;
	    }
}
