/*
 * Lets the user browse a storage tree, pick files and folders for compression, and pass the chosen
 * paths to Choose_Folder. base_path holds the directory being listed and is expected to end with a
 * slash, so entry names are appended to it directly. getAll turns that directory into rows for a
 * SimpleAdapter, which is rebuilt on every directory change or search. Short taps open folders or
 * toggle files, long presses toggle folders, and both add or remove full paths in compress_file.
 * Worker threads sleep 300 ms and then post codes to handlers: code 1 moves up a folder and code 2
 * updates the image of the last tapped row.
 */
package com.example.createzip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ws.galvatro.zx0jl.MyActivity;
import ws.galvatro.zx0jl.PublicWay;
import ws.galvatro.zx0jl.R;

public class Show_File extends MyActivity 
{
	Button compress_button;
	ListView show_file_list;
	LinearLayout return_back;
	TextView current_directory,chosen_textview;
	ImageView file_check;
	SimpleAdapter sa;
	String base_path;
	EditText search_edit;
	LinearLayout chosen_layout;
	/**
	 * Full paths chosen for compression, in the order they were picked. The contains check before
	 * each add keeps every path in the list at most once, and the whole list is handed to
	 * Choose_Folder.
	 */
	ArrayList<String> compress_file=new ArrayList<String>();
	Context context;
	/**
	 * Root directory taken from the launching intent's "sd_card" extra. A null value means the
	 * default external storage directory is used as the root instead.
	 */
	String sd_card;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_file);
		
		initview();
		
		context=this;
		
		PublicWay.activityList.add(this);
		
		sd_card=getIntent().getStringExtra("sd_card");
		
		
		compress_button=(Button)findViewById(R.id.compress_button);
		show_file_list=(ListView)findViewById(R.id.show_file_list);
		return_back=(LinearLayout)findViewById(R.id.return_back);
		search_edit=(EditText)findViewById(R.id.search_edittext);
		chosen_layout=(LinearLayout)findViewById(R.id.chosen_layout);
		current_directory=(TextView)findViewById(R.id.current_directory);
		chosen_textview=(TextView)findViewById(R.id.chosen_textview);
		chosen_textview.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				// Shows every selected path on its own line in a dialog. With nothing selected,
				// the dialog message is empty.
				String temp="";
				if(compress_file.size()>0){
					
					for(int i=0;i<compress_file.size();i++)
					{
						temp+=compress_file.get(i)+"\n";
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				  builder.setMessage(temp);
				  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				  { 
				             public void onClick(DialogInterface dialog, int id) 
				             { 
				            	  dialog.cancel(); 
				             } 
				  });
				  AlertDialog dialog = builder.create(); 
				    dialog.show();
			}
		});
		compress_button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				// An empty selection only shows a prompt. Otherwise the paths and the root are
				// forwarded so that Choose_Folder can pick a destination.
				if(compress_file.size()==0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					  builder.setMessage(R.string.select_file);
					  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					  { 
					             public void onClick(DialogInterface dialog, int id) 
					             { 
					            	  dialog.cancel(); 
					             } 
					  });
					  AlertDialog dialog = builder.create(); 
					    dialog.show();
				}
				else
				{
					Intent intent=new Intent(v.getContext(),Choose_Folder.class);
					intent.putExtra("sd_card", sd_card);
					intent.putStringArrayListExtra("compress_file", compress_file);
					v.getContext().startActivity(intent);
				}
			}
		});
		
		
		// The default root gets a trailing slash added, but a supplied sd_card is used unchanged.
		// A supplied value must therefore already end with '/' for the name concatenation below to
		// form valid paths.
		if(sd_card==null)
		{
			base_path=Environment.getExternalStorageDirectory()+"/";
		}
		else
		{
			base_path=sd_card;
		}
		
		
		// At the root there is no parent to go up to, and nothing has been selected yet, so both
		// bars start hidden.
		return_back.setVisibility(View.GONE);
		chosen_layout.setVisibility(View.GONE);
		return_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				// Highlights the button, then a worker thread waits 300 ms and posts code 1. The
				// handler runs on the main thread, resets the color and does the actual move up,
				// so the highlight shows briefly first.
				return_back.setBackgroundColor(0xffeffa5c);
				
				new Thread(){
					public void run()
					{
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		                  Message msg_listData=new Message();
		                  msg_listData.what=1;
		                  handlers.sendMessage(msg_listData);
					}
				}.start();
			}
		});//创建文件列表
		// This listing is read before the mount check. If storage is not mounted, the list goes
		// unused and the screen closes through the dialog below.
		List<HashMap<String,Object>>list=getAll(base_path);
		
		String exStorageState = Environment.getExternalStorageState();
		  // The list, tap and search listeners are attached only when external storage is mounted.
		  if(exStorageState.equals(Environment.MEDIA_MOUNTED))
		  {   
			  current_directory.setText(base_path);
			  
			  sa=new SimpleAdapter(context,list,R.layout.show_file_list,
					  new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
			  show_file_list.setAdapter(sa);
			  show_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				  public void onItemClick(AdapterView<?> parent, View v, int position, long i) 
				  {
					  Object ob=  parent.getItemAtPosition(position);
					  Map map=(Map)ob;
					  // Rows store only the bare name, so the full path is rebuilt from the
					  // current base_path.
					  String test_name=base_path+map.get("file_name").toString();
					  File file=new File(test_name);
					 
					  // A short tap toggles the selection of a file. A folder is entered instead;
					  // folders can only be selected through a long press.
					  if(!file.isDirectory()){
						  // Stored in the field so that the delayed code 2 message changes this
						  // same row's image.
						  file_check=(ImageView)v.findViewById(R.id.file_check);//获得画面上的image
						  if(!compress_file.contains(test_name))//看要压缩的文件list是否已经有了这个值，如果没有，将值加进去，并且更改该文件状态。
						  {
							  file_check.setImageResource(R.drawable.choose);
							  compress_file.add(test_name);
							  chosen_layout.setVisibility(View.VISIBLE);
							  // The summary bar shows all selections joined with ';', for example
							  // "/sd/a.txt;/sd/b.txt;".
							  String temp="";
							  for(int j=0;j<compress_file.size();j++)
							  {
								  temp+=compress_file.get(j)+";";
							  }
							  chosen_textview.setText(temp);
							  
							  // After 300 ms the handler's code 2 replaces the check image on
							  // file_check, so the mark is visible only briefly.
							  new Thread(){
									public void run()
									{
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						                  Message msg_listData=new Message();
						                  msg_listData.what=2;
						                  handlers.sendMessage(msg_listData);
									}
								}.start();
						  }
						  else//如果里面已经有了这个值，再次点击就把它从list中删除。
						  {
							  file_check.setImageResource(R.drawable.error);
							  compress_file.remove(test_name);
							  // When the last selection is removed, the bar is hidden rather than
							  // left showing empty text.
							  if(compress_file.size()!=0)
							  {
								  String temp="";
								  for(int j=0;j<compress_file.size();j++)
								  {
									  temp+=compress_file.get(j)+";";
								  }
								  chosen_textview.setText(temp);
							  }
							  else
							  {
								  chosen_layout.setVisibility(View.GONE);
							  }
							  new Thread(){
									public void run()
									{
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						                  Message msg_listData=new Message();
						                  msg_listData.what=2;
						                  handlers.sendMessage(msg_listData);
									}
								}.start();
						  }
					  }
					  else
					  {
						  // Entering a folder keeps compress_file and the search text as they are,
						  // but the new listing is not filtered by the search text.
						  base_path=base_path+map.get("file_name").toString()+"/";//进入子文件夹，末尾加一个斜杠
						  List<HashMap<String,Object>>list=getAll(base_path);//创建listview
						  sa=new SimpleAdapter(v.getContext(),list,R.layout.show_file_list,//将listview放上去
								  new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
						  show_file_list.setAdapter(sa);
						  
						  current_directory.setText(base_path);
						  return_back.setVisibility(View.VISIBLE);
					  }
				  }
				  
			  });
			  show_file_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long i){
					  Object ob=  parent.getItemAtPosition(position);
					  Map map=(Map)ob;
					  String test_name=base_path+map.get("file_name").toString();
					  File file=new File(test_name);
					 
					  // A long press handles folders only; on a file it does nothing. Returning
					  // true consumes the press, so the short-tap listener does not also fire.
					  if(file.isDirectory()){
						  file_check=(ImageView)v.findViewById(R.id.file_check);//获得画面上的image
						  if(!compress_file.contains(test_name))//看要压缩的文件夹list是否已经有了这个值，如果没有，将值加进去，并且更改该文件状态。
						  {
							  file_check.setImageResource(R.drawable.choose);
							  compress_file.add(test_name);
							  chosen_layout.setVisibility(View.VISIBLE);
							  String temp="";
							  for(int j=0;j<compress_file.size();j++)
							  {
								  temp+=compress_file.get(j)+";";
							  }
							  chosen_textview.setText(temp);
							  
							  new Thread(){
									public void run()
									{
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						                  Message msg_listData=new Message();
						                  msg_listData.what=2;
						                  handlers.sendMessage(msg_listData);
									}
								}.start();
						  }
						  else//如果里面已经有了这个值，再次长按就把它从list中删除。
						  {
							  file_check.setImageResource(R.drawable.error);
							  compress_file.remove(test_name);
							  if(compress_file.size()!=0)
							  {
								  String temp="";
								  for(int j=0;j<compress_file.size();j++)
								  {
									  temp+=compress_file.get(j)+";";
								  }
								  chosen_textview.setText(temp);
							  }
							  else
							  {
								  chosen_layout.setVisibility(View.GONE);
							  }
							  new Thread(){
									public void run()
									{
										try {
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
						                  Message msg_listData=new Message();
						                  msg_listData.what=2;
						                  handlers.sendMessage(msg_listData);
									}
								}.start();
						  }
					  }
					  return true;
				  }	  
			  });//如果是长按点击，如果是文件夹，那么给其打上压缩图标
			  search_edit.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable edit) {
					// Keeps entries whose names contain the query as a case-insensitive substring.
					// An empty query matches every entry, because indexOf of "" is 0. Each
					// keystroke rereads the directory from disk.
					String file=search_edit.getText().toString().toLowerCase();
					List<HashMap<String,Object>>list=getAll(base_path);
					List<HashMap<String,Object>>remove_list=new ArrayList<HashMap<String,Object>>();
					for(int i=0;i<list.size();i++)
					{
						if(list.get(i).get("file_name").toString().toLowerCase().indexOf(file)!=-1)
						{
							remove_list.add(list.get(i));
						}
					}
					sa=new SimpleAdapter(context,remove_list,R.layout.show_file_list,
							  new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
					show_file_list.setAdapter(sa);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				  
			  });
		  }
		  else
		  {
			  AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setMessage(R.string.no_sd);
			  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			  { 
			             public void onClick(DialogInterface dialog, int id) 
			             { 
			            	  dialog.cancel(); 
			            	  // Without mounted storage, the only way out is closing every
			            	  // registered activity, including this one, which was added in
			            	  // onCreate.
			            	  for(int j=0;j<PublicWay.activityList.size();j++)
					  		  {
					  			  if(PublicWay.activityList.get(j)!=null)
					  			  {
					  				PublicWay.activityList.get(j).finish();
					  			  }
					  		  }
			             } 
			  });
			  AlertDialog dialog = builder.create(); 
			    dialog.show();
		  }
	}
	
	 private Handler handlers=new Handler(){
			@Override
			public void handleMessage(Message msg_listData) {
				
				// The handler is created on the main thread, so messages from the worker threads
				// are handled there and can safely update views.
				switch(msg_listData.what){
				
				case 1:
					// Clearing the search fires afterTextChanged, which reloads the old base_path
					// before it is changed below. The adapter is then replaced again if the
					// directory moves.
					search_edit.setText("");
					return_back.setBackgroundColor(0xffffffff);
					String temp_directory=current_directory.getText().toString();
					int len=0;
					String base;
					
					if(sd_card==null)
					{
						base=Environment.getExternalStorageDirectory()+"/";
					}
					else
					{
						base=sd_card;
					}
					// Finds the last '/' that is not the final character, which is the parent
					// separator. For "/sd/a/b/" it stops at the slash before "b", giving "/sd/a/".
					// If there is no such slash, len stays 0 and only the first character is kept.
					for(int i=0;i<temp_directory.length();i++)
					{
						if(temp_directory.charAt(i)=='/'&&i!=temp_directory.length()-1)
						{
							len=i;
						}
					}
					base_path=temp_directory.substring(0,len+1);
					// Compares the directory shown before moving up, so pressing back while
					// already at the root only hides the button, keeps base_path and reloads nothing.
					if(temp_directory.equalsIgnoreCase(base))
					{
						base_path=temp_directory;
						return_back.setVisibility(View.GONE);
					}
					else
					{
						List<HashMap<String,Object>>list=getAll(base_path);
						  sa=new SimpleAdapter(context,list,R.layout.show_file_list,
								  new String[]{"file_img","file_name"},new int[]{R.id.file_img,R.id.file_name});
						  show_file_list.setAdapter(sa);
						  
						  current_directory.setText(base_path);
						  // Reaching the root hides the button again, so it is visible only inside
						  // a subfolder.
						  if(base_path.equalsIgnoreCase(base))
						  {
							  return_back.setVisibility(View.GONE);
						  }
					}
					break;
				// Code 2 acts on file_check, the image of the row last toggled by a tap or a long
				// press.
				case 2:
					file_check.setImageResource(-1);
					break;
				
				}
	
			}
		 };
		 
		 /**
		  * Builds one row per entry of path: directories get the folder icon and everything else
		  * gets the generic one, keyed by the names the adapters map to row views. Rows follow the
		  * order returned by listFiles, which is not sorted. An unreadable or missing directory
		  * yields an empty list.
		  */
		 public List<HashMap<String,Object>>getAll(String path)
			{
			  	List<HashMap<String,Object>>list=new ArrayList<HashMap<String,Object>>();//定义listdata
			  	File file=new File(path);
			  	File[] files=file.listFiles();
			  	if(files==null)//目录无法读取时返回空列表
			  	{
			  		return list;
			  	}
			  	for(File currentFile:files)
			  	{
			  		if(currentFile.isDirectory())
			  		{
			  			HashMap<String,Object>ho=new HashMap<String,Object>();//创建哈希表
			  			ho.put("file_img", R.drawable.file);
			  			ho.put("file_name", currentFile.getName());
			  			list.add(ho);
			  		}
			  		else
			  		{
			  			HashMap<String,Object>ho=new HashMap<String,Object>();
			  			ho.put("file_img", R.drawable.all_file);
			  			ho.put("file_name", currentFile.getName());
			  			list.add(ho);
			  		}
			  	}
			  	return list;
			}
		 
		 /**
		  * Back always asks for confirmation, and on OK it finishes every non-null registered
		  * activity instead of returning to a previous screen. Moving up a folder is done through
		  * return_back instead.
		  */
		 @Override
			public void onBackPressed() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				  builder.setMessage(R.string.close);
				  builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
			            public void onClick(DialogInterface dialog, int id) 
			            { 
			             dialog.cancel(); 
			            } 
			   }); 
				  builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				  { 
				             public void onClick(DialogInterface dialog, int id) 
				             { 
				            	  dialog.cancel();
				            	  for(int j=0;j<PublicWay.activityList.size();j++)
						  		  {
						  			  if(PublicWay.activityList.get(j)!=null)
						  			  {
						  				PublicWay.activityList.get(j).finish();
						  			  }
						  		  }
				             } 
				  });
				  AlertDialog dialog = builder.create(); 
				    dialog.show();
				
			}
	
}
