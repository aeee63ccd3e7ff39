/*
 * Base activity supplying a four-button navigation row for screens that call initview after
 * setContentView. Each tap shows an enlarged icon, waits 300 ms on a background thread, then sends
 * a code from 1 to 4 to a Handler. The Handler restores the normal icon and opens Home, Show_File,
 * Show_zip or File_Manage. For the last three, when check_external is "1" and getStoage finds
 * another readable volume, a dialog lets the user pick built-in storage or pass that volume as the
 * sd_card extra.
 */
package ws.galvatro.zx0jl;

import SoltaRia.helper_SharedPreferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ImageView;

import com.example.createzip.Show_File;
import com.example.filemanage.File_Manage;

import java.io.File;

public class MyActivity extends Activity {

	ImageView home;
	ImageView compress;
	ImageView decompress;
	ImageView file;

	/**
	 * Must run after setContentView. Before a layout containing these ids is set, findViewById
	 * returns null and setting the listeners would throw.
	 */
	public void initview() {
		home = (ImageView) findViewById(R.id.home_img);
		compress = (ImageView) findViewById(R.id.compress_img);
		decompress = (ImageView) findViewById(R.id.decompress_img);
		file = (ImageView) findViewById(R.id.file_img);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				home.setImageResource(R.drawable.home_big);
				// The sleep runs off the main thread, so the enlarged icon can be drawn before
				// navigation. The result is routed through handler because views may only be
				// changed on the main thread.
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						// what identifies the button pressed: 1 is home, 2 compress, 3 decompress
						// and 4 file.
						msg_listData.what = 1;
						handler.sendMessage(msg_listData);
					};
				}.start();
			}
		});
		compress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				compress.setImageResource(R.drawable.compress_big);
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						msg_listData.what = 2;
						handler.sendMessage(msg_listData);
					};
				}.start();

			}
		});

		decompress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				decompress.setImageResource(R.drawable.decompress_big);
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						msg_listData.what = 3;
						handler.sendMessage(msg_listData);
					};
				}.start();

			}
		});

		file.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				file.setImageResource(R.drawable.file_big);
				new Thread() {
					public void run() {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg_listData = new Message();
						msg_listData.what = 4;
						handler.sendMessage(msg_listData);
					};
				}.start();
			}
		});

	}

	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread creating the
	 * activity, normally the main thread, and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				home.setImageResource(R.drawable.home);
				// Starts a new Home even when Home is already showing, and that instance adds
				// itself to PublicWay.activityList again.
				Intent intent_home = new Intent(MyActivity.this, Home.class);
				MyActivity.this.startActivity(intent_home);
				break;
			case 2:
				compress.setImageResource(R.drawable.compress);
				final Intent intents = new Intent(MyActivity.this, Show_File.class);
				// Only a stored "1", ignoring case and surrounding spaces, triggers the storage
				// scan. Any other value sends the intent without an sd_card extra.
				String temp=helper_SharedPreferences.get_str_sp("check_external", MyActivity.this);
				// Declared final because the dialog listeners below capture it.
				final String s;
				if(temp.trim().equalsIgnoreCase("1")){
					s=getStoage();
				}else{
					s="";
				}
				
				// An empty s means the check is off or no other readable volume was found, so the
				// chooser dialog is skipped entirely.
				if(s.length()!=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);  
			        builder.setMessage(R.string.sd_card);     
			        builder.setNegativeButton(R.string.built_in,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                        dialog.cancel();
			                        MyActivity.this.startActivity(intents);
			                    }  
			                });  
			        // The positive button adds the volume path, which ends with "/", as the
			        // sd_card extra. The negative button starts the same intent without it.
			        builder.setPositiveButton(R.string.external,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                    	dialog.cancel();
			                    	intents.putExtra("sd_card", s);
			        				MyActivity.this.startActivity(intents);
			                    }  
			                });  
			        AlertDialog dialog = builder.create();  
			        dialog.show();     
				}else{
					MyActivity.this.startActivity(intents);
				}
				break;
			case 3:
				decompress.setImageResource(R.drawable.decompress);
				// Same flow as the compress case, with Show_zip as the target screen.
				final Intent intent = new Intent(MyActivity.this, Show_zip.class);
				String temp2=helper_SharedPreferences.get_str_sp("check_external", MyActivity.this);
				final String s2;
				if(temp2.trim().equalsIgnoreCase("1")){
					s2=getStoage();
				}else{
					s2="";
				}
				if(s2.length()!=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);  
			        builder.setMessage(R.string.sd_card);     
			        builder.setNegativeButton(R.string.built_in,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                        dialog.cancel();
			                        MyActivity.this.startActivity(intent);
			                    }  
			                });  
			        builder.setPositiveButton(R.string.external,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                    	dialog.cancel();
			                    	intent.putExtra("sd_card", s2);
			        				MyActivity.this.startActivity(intent);
			                    }  
			                });  
			        AlertDialog dialog = builder.create();  
			        dialog.show();     
				}else{
					MyActivity.this.startActivity(intent);
				}
				
				
				break;
			case 4:
				file.setImageResource(R.drawable.file);
				// Same flow again, with File_Manage as the target screen.
				final Intent intent2 = new Intent(MyActivity.this, File_Manage.class);
				String temp3=helper_SharedPreferences.get_str_sp("check_external", MyActivity.this);
				final String s3;
				if(temp3.trim().equalsIgnoreCase("1")){
					s3 = getStoage();
				}else{
					s3="";
				}
				if(s3.length()!=0){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);  
			        builder.setMessage(R.string.sd_card);     
			        builder.setNegativeButton(R.string.built_in,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                        dialog.cancel();
			                        MyActivity.this.startActivity(intent2);
			                    }  
			                });  
			        builder.setPositiveButton(R.string.external,  
			                new android.content.DialogInterface.OnClickListener() {  
			                    public void onClick(DialogInterface dialog, int which) {  
			                    	dialog.cancel();
			                    	intent2.putExtra("sd_card", s3);
			                    	MyActivity.this.startActivity(intent2);
			                    }  
			                });  
			        AlertDialog dialog = builder.create();  
			        dialog.show();     
				}else{
					MyActivity.this.startActivity(intent2);
				}
				
				
				break;
			default:
				break;

			}
		};
	};
	
	// Returns the last readable volume path other than the primary external storage, or "" if none.
	public String getStoage(){
		String [] path=null;
		
		StorageManager smm=(StorageManager)getSystemService(STORAGE_SERVICE);
		@SuppressWarnings("unchecked")
		java.lang.reflect.Method getPath;
		try {
			// getVolumePaths is looked up by reflection because it is not part of the public
			// StorageManager API. Any failure is swallowed, which leaves path null, and the method
			// then returns "".
			getPath = smm.getClass().getMethod("getVolumePaths");
			path=(String [])getPath.invoke(smm);
		} catch (Exception e) {}
		String stoage="";
		// The primary path is compared as a plain string, so the same directory reached through a
		// different path is not recognised as primary.
		String bases=Environment.getExternalStorageDirectory().toString();
		if(path!=null){
			for(int i=0;i<path.length;i++){
				File file=new File(path[i]);
				// listFiles returns null for paths that are unreadable or not mounted, so those
				// volumes are skipped.
				File[] files1=file.listFiles();
				if(files1==null){
					
				}else{
					if(path[i].equals(bases)){
						
					}else{
						// Later matches overwrite earlier ones. For example, with
						// /storage/emulated/0 as primary plus /storage/sdcard1 and /storage/usb
						// both readable, the result is "/storage/usb/".
						stoage=path[i]+"/";
					}
				}
			}
		}
		return stoage;

	}
}
