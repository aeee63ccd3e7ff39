/*
 * Shows a browsable list of the folders on external storage and extracts the zip or rar archive
 * passed in the launching Intent into the folder currently shown. The Intent supplies file_path,
 * file_type and an optional sd_card root, and base_path tracks the folder being listed as the user
 * opens items, goes back, searches or creates a folder. Background threads do the file listing,
 * the delayed button effects and the extraction, and they reach the UI only by sending numbered
 * messages to handlers. Clicking the extract button sizes the archive, asks for confirmation over
 * 200 MB, checks free space, then runs unZipFile on a thread. That thread reports byte progress to
 * handlers, which locks the controls while it runs and marks completion in SharedPreferences.
 */
package com.example.tab;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

import ws.galvatro.zx0jl.PublicWay;
import ws.galvatro.zx0jl.R;

/**
 * 显示文件目录Fragment页面
 */
public class Tab_Show_Directory extends SherlockFragment
{
	/**
	 * Static, so it is shared by every instance of this fragment; each onCreateView rebinds it to
	 * the newly inflated view, and the back handler and folder dialog read the current path from
	 * its text.
	 */
	public static TextView tab_current_directory; // 记录当前目录名称的TextView

	Context _context; 
	ImageButton add_folder; // 添加文件夹的图标按钮
	EditText search_edit; // 搜索框的输入框
	LinearLayout tab_return_back; // 后退按钮的布局
	ListView tab_show_directory_list; // 显示文件目录的ListView	
	Button decompress_button; // 解压缩按钮
	SimpleAdapter sa; // HashMap的适配器，作用：向ListView中显示数据
	/**
	 * Read from the launching Intent in onCreateView; unZipFile and getFile_Size both take it as
	 * the archive to open.
	 */
	String file_path; // zip/rar文件的路径
	/**
	 * Compared against exactly "zip" or "rar"; any other value makes getFile_Size return 0 and
	 * unZipFile write nothing.
	 */
	String file_type; // 文件类型
	/**
	 * Always ends with "/" in the shown paths, because child names are appended to it directly
	 * with a trailing "/".
	 */
	String base_path; // 显示文件夹的根目录路径
	String sd_card; // SD卡路径
	my_grad_progressbar progress; // 进度条
	

	/**
	 * Total uncompressed bytes from getFile_Size, used both for the space check and as the 100%
	 * mark of the progress bar.
	 */
	long file_size = 0; // 用于存放zip/rar文件的大小
	/**
	 * Rar entries whose absolute destination path equals an item here are not written out; it is
	 * emptied on each onCreateView.
	 */
	ArrayList<String> error = new ArrayList<String>(); // 用于存放rar压缩包中出现错误的真实路径
	/**
	 * Entry count set by getFile_Size in the same click that starts extraction; above 200 the
	 * thread shows a warning instead of extracting.
	 */
	int file_count = 0; // 记录解压缩文件的数量

	ProgressDialog _loadingDialog = null; // 显示加载界面

	/**
	 * Read after the size check in the click handler: the over-200 MB branch sets it false so this
	 * click stops, and the warning's OK sets it true before repeating the click.
	 */
	boolean is_big = true; // 标记文件是否巨大，用来判断uncompress函数是否执行
	boolean big_checked = false; // true while the click repeated by the size warning's OK runs

	// 子线程通过Handler通知主线程更新UI
	private Handler handlers = new Handler()
	{
		// Runs on the main thread; message.what selects the action: 1 go up a folder, 2 and 3 zip
		// and rar progress, 4 too-many-files warning, 5 first listing ready, 6 no storage, 7
		// new-folder dialog, 8 restore controls.
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case 1: //a）显示前一个目录内的文件

					// 1、清空搜索框内容
					search_edit.setText(""); 
					// Clearing the box fires afterTextChanged, which relists the old base_path
					// unfiltered before the parent folder is worked out below.
					tab_return_back.setBackgroundColor(Color.WHITE);
					// 2、获取当前目录
					String temp_directory = tab_current_directory
							.getText().toString();
					// The back button is hidden at this fixed storage root, which may differ from
					// an sd_card root passed in the Intent.
					String base = Environment
							.getExternalStorageDirectory() + "/";

					// 3、获取当前目录的上层文件夹
					int code = 0;// 3）当前显示层的倒数第二个/（“/”）的位置
					// Keeps the index of the last '/' that is not the final character; for
					// "/mnt/sdcard/a/b/" that is the '/' before "b", so the parent becomes
					// "/mnt/sdcard/a/".
					for (int i = 0; i < temp_directory.length(); i++)
					{
						// 1)遍历当前显示目录的所有字符
						if (temp_directory.charAt(i) == '/'
								&& i != temp_directory.length() - 1)
						{
							// 2) 判断字符串第i个字符是否为“/”、并且不是最后一个字符
							code = i;
						}
					}

					// 4、将base_path 重新赋值，即：上层目录
					base_path = temp_directory.substring(0, code + 1);

					// The comparison uses the directory shown before moving up. At the storage
					// root, the back button is hidden and the listing and base_path are left unchanged.
					if (temp_directory.equalsIgnoreCase(base))
					{
						base_path = temp_directory;
						// 1)、当前目录为SD卡根目录时，让“返回”按钮不显示
						tab_return_back.setVisibility(View.GONE);
						break;
					}

					// 5、显示上层目录的文件数据。
					List<HashMap<String, Object>> list = getAll(
							base_path);
					// 使用适配器：SimpleAdapter(上下文对象
					// Context，参数一：数据源，参数二：XML布局文件，即每一行的布局，参数三：HashMap中的Key，参数四：用于显示XML文件行当中的控件ID)
					sa = new SimpleAdapter(_context, list,
							R.layout.show_zip_list, new String[] {
									"file_img", "file_name" }, new int[] {
									R.id.file_img, R.id.file_name });

					// 使用ListView来向界面中显示数据——ListView绑定适配器
					tab_show_directory_list.setAdapter(sa);
					// The label and base_path must stay equal, since the next back press and the
					// folder dialog both start from the label's text.
					tab_current_directory.setText(base_path);
					if (base_path.equalsIgnoreCase(base))
					{
						tab_return_back.setVisibility(View.GONE);
					}
					break;

				case 2:// b）在Zip文件解压缩时，需要更新进度条，且在解压缩的同时不能进行其他操作否则容易造成解压文件的错误。

					// obj holds the running byte count as a boxed Long; for 50 MB extracted of a
					// 200 MB total the bar is set to 50*100/200 = 25.
					progress.setProgress((int) (Long.parseLong(String
							.valueOf(message.obj)) * 100 / file_size));
					decompress_button.setClickable(false); // 让所有的按钮不可点击,避免造成文件解压错误。
					search_edit.setFocusable(false);
					tab_return_back.setClickable(false);
					// The finished state is reached only when the running count equals file_size
					// exactly, so the bar and the button text change together at 100%.
					if (Long.parseLong(String.valueOf(message.obj)) == file_size)
					{
						// 解压完成
						decompress_button
								.setText(R.string.decompress_finished);
						// 保存解压状态到SharedPreferences中去——覆盖保存
						helper_SharedPreferences.set_bool_sp(
								"isdecompress", true, _context);
						// 查看是否需要显示解压完成时的提示框
						String decom_prompt = helper_SharedPreferences
								.get_str_sp("decom_prompt", _context);
						// The prompt shows only when the stored "decom_prompt" string, trimmed, is
						// "1"; a duration of 1 is Toast.LENGTH_LONG.
						if (decom_prompt.trim().equalsIgnoreCase("1"))
						{
							Toast.makeText(_context,
									R.string.decom_finished, 1).show();
						}
					}
					break;

				case 3:// c）在Rar文件解压缩时，需要更新进度条，且在解压缩的同时不能进行其他操作否则容易造成解压文件的错误。

					// Same as the zip case, but the rar loop adds whole unpacked file sizes, so
					// the bar moves one file at a time.
					progress.setProgress((int) (Long.parseLong(String
							.valueOf(message.obj)) * 100 / file_size));
					decompress_button.setClickable(false);
					search_edit.setFocusable(false);
					tab_return_back.setClickable(false);
					if (Long.parseLong(String.valueOf(message.obj)) == file_size)
					{
						// 解压完成
						decompress_button
								.setText(R.string.decompress_finished);
						// 保存解压状态到SharedPreferences中去——覆盖保存
						helper_SharedPreferences.set_bool_sp(
								"isdecompress", true, _context);
						// 查看是否需要显示解压完成时的提示框
						String decom_prompt = helper_SharedPreferences
								.get_str_sp("decom_prompt", _context);
						if (decom_prompt.trim().equalsIgnoreCase("1"))
						{
							Toast.makeText(_context,
									R.string.decom_finished, 1).show();
						}
					}
					break;

				case 4://d）警告框——解压文件数过多
					// Shown when file_count exceeds 200; the extraction thread sends message 8
					// right after this to give the controls back.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_context);
					builder.setMessage(getResources().getString(
							R.string.too_many)
							+ "\n"
							+ getResources().getString(R.string.files_count)
							+ file_count);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int id)
								{
									dialog.cancel();
								}
							});
					final AlertDialog dialog = builder.create();
					dialog.show();
					break;
					
			    case 5://e）更新文件当前路径
			    	
			    	// sa was built by the loading thread in onCreateView; it is attached here
			    	// because only the main thread may change the ListView.
			    	tab_current_directory.setText(base_path);
			    	tab_show_directory_list.setAdapter(sa);
			    	
			    	// Closes the non-cancelable loading dialog opened in onCreateView, the only
			    	// way it goes away on this path.
			    	_loadingDialog.dismiss();
			    	break;
			    	
			    case 6://f) SD卡不可用，加载文件失败
			    	_loadingDialog.dismiss();
			    	AlertDialog.Builder builder2 = new AlertDialog.Builder(
			    			_context);
			    	builder2.setMessage(R.string.no_sd);
			    	builder2.setPositiveButton(R.string.ok,
			    			new DialogInterface.OnClickListener()
			    				{
			    					public void onClick(DialogInterface dialog,
			    							int id)
			    						{
			    						dialog.cancel();
			    						// Finishes each non-null activity in
			    						// PublicWay.activityList, closing the screens held there
			    						// since nothing can be listed without storage.
			    						for (int i = 0; i < PublicWay.activityList.size(); i++)
			    							{
			    								if (PublicWay.activityList.get(i) != null)
			    								{
			    									PublicWay.activityList.get(i).finish();
			    								}
			    							}	

			    						}
			    				});
			    	final AlertDialog dialog2 = builder2.create();
			    	dialog2.show();
			    	break;	
			    	
			    case 7://g）创建文件夹
			    	// Resets the pressed image set by the click listener, 200 ms later, then opens
			    	// the dialog.
			    	add_folder.setBackgroundResource(R.drawable.add);
		    		Show_Add_Folder();
			    	break;

			    case 8:// Extraction did not run or stopped: the controls come back, with the reason if any.
			    	// Undoes the locking done by the click handler and by messages 2 and 3; obj,
			    	// when present, is a string resource id for the Toast.
			    	progress.setVisibility(View.GONE);
			    	decompress_button.setText(R.string.decompress_button);
			    	decompress_button.setClickable(true);
			    	search_edit.setFocusableInTouchMode(true);
			    	tab_return_back.setClickable(true);
			    	add_folder.setClickable(true);
			    	if (message.obj != null)
			    		Toast.makeText(_context, (Integer) message.obj, Toast.LENGTH_SHORT).show();
			    	break;
			    	
				default:
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{	
		View view = inflater.inflate(R.layout.tab_choose_directory, container,
				false);
		
		// _context is the host activity and is used for every adapter, dialog and
		// SharedPreferences call in this class.
		_context = getActivity();
		
		error.clear();// 初始化
		
		// Left open until the background listing sends message 5 or 6.
		_loadingDialog = new ProgressDialog(_context);
		_loadingDialog.setMessage(getResources().getString(R.string.loading));
		_loadingDialog.setCancelable(false);
		_loadingDialog.setCanceledOnTouchOutside(false);
		_loadingDialog.show();

		// 1、接受file_path和file_type传递的数据
		Intent intent = getActivity().getIntent();
		file_path = intent.getStringExtra("file_path");
		file_type = intent.getStringExtra("file_type");
		sd_card = intent.getStringExtra("sd_card");
		
		// Without an sd_card extra the root falls back to the external storage directory with a
		// trailing "/".
		if(sd_card==null){
		sd_card = Environment.getExternalStorageDirectory() + "/"; //获取外部存储器(SD卡)目录
		}
		
		// 2、创建文件夹按钮
		add_folder = (ImageButton) view
				.findViewById(R.id.add_folder);
		// The click only changes the image and starts a thread; the dialog itself is opened from
		// message 7 on the main thread.
		add_folder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				add_folder.setBackgroundResource(R.drawable.add_click);

				// 使用线程
				new Thread()
				{
					public void run()
					{
						// 3、通知主界面的handler显示文件夹
						try
						{
							// The 200 ms pause leaves the pressed image visible before message 7
							// restores it.
							Thread.sleep(200);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						Message msg_listData = new Message();
						msg_listData.what = 7;						
						handlers.sendMessage(msg_listData);
					}
				}.start();
			}
		});

		// 4、查找ID
		search_edit = (EditText) view.findViewById(R.id.search_edittext);
		tab_current_directory = (TextView) view
				.findViewById(R.id.tab_current_directory);
		tab_return_back = (LinearLayout) view
				.findViewById(R.id.tab_return_back);
		tab_show_directory_list = (ListView) view
				.findViewById(R.id.tab_show_directory_list);
		decompress_button = (Button) view
				.findViewById(R.id.decompress_button);
		progress = (my_grad_progressbar) view
				.findViewById(R.id.decompress_progress);
		progress.setVisibility(View.GONE);

		// 5、使用addTextChangedListener,可以创建一个TextWatcher对象，搜索框内变化我们能监听到
		search_edit.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3)
			{
				// 方法一：重写beforeTextChanged（）方法，进行相应的操作(输入框改变前)
			}

			public void onTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3)
			{
				// 方法二：重写onTextChanged（）方法，进行相应的操作(输入框内容改变时)
			}

			public void afterTextChanged(Editable edit)
			{
				// 方法三：重写afterTextChanged（）方法，进行相应的操作(输入框内容改变后)
				// 1)、获取搜索框中的内容：
				String file = search_edit.getText().toString()
						.toLowerCase();
				// 2)、获取当前显示文件夹的所有文件信息。
				List<HashMap<String, Object>> list = getAll(base_path);
				// Despite its name, this holds the entries that match and are kept.
				List<HashMap<String, Object>> remove_list = new ArrayList<HashMap<String, Object>>(); // 用于存放list的临时变量
				// 3)、判断list中是否包含搜索框中的内容、忽略大小写
				for (int i = 0; i < list.size(); i++)
				{
					// a、判断搜索框的内容是否存在list中
					String temp = list.get(i).get("file_name")
							.toString().toLowerCase(); // b、获取文件名称
					// Matching is a case-insensitive substring test; an empty box matches every
					// folder, so clearing it shows the full listing again.
					if (temp.indexOf(file) != -1)
					{
						remove_list.add(list.get(i));
					}
				}

				// 4)、显示筛选后的文件夹
				// 使用适配器：SimpleAdapter(上下文对象
				// Context，参数一：数据源，参数二：XML布局文件，即每一行的布局，参数三：HashMap中的Key，参数四：用于显示XML文件行当中的控件ID)
				sa = new SimpleAdapter(_context, remove_list,
						R.layout.show_zip_list, new String[] {
								"file_img", "file_name" }, new int[] {
								R.id.file_img, R.id.file_name });
				// 使用ListView来向界面中显示数据——ListView绑定适配器
				tab_show_directory_list.setAdapter(sa);
			}
		});

		// 6、解压缩按钮设置——点击监听器
		decompress_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// a）显示进度条、修改按钮中的文字
				progress.setVisibility(View.VISIBLE);
				// Item clicks compare the button text with this string and with the finished
				// string to ignore navigation during and after extraction.
				decompress_button.setText(R.string.decompressing);
				// b）禁用其他操作
				decompress_button.setClickable(false); // 解压过程中，让所有的按钮不可点击
				search_edit.setFocusable(false);
				tab_return_back.setClickable(false);
				add_folder.setClickable(false);

				// c）解压的有效性检测
				final String decompress_directory = tab_current_directory
						.getText().toString();

				// 1、获取文件的大小：
				file_size = getFile_Size(file_path);
				// Archives whose uncompressed total is over 200 MB show a warning, and extraction waits
				// for its OK. The division truncates, so 200.9 MB does not trigger it.
				if ((file_size / (1024 * 1024)) > 200 && !big_checked)
				{
					// This branch only asks; it ends with is_big false so the rest of the current
					// click is skipped until OK repeats the click with big_checked true.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_context);
					builder.setMessage(getResources().getString(
							R.string.big_file)
							+ (file_size / (1024 * 1024)) + "MB");
					// Extraction waits for OK or Cancel, so the warning cannot be dismissed otherwise.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int id)
								{
									dialog.cancel();
									is_big = true;
									big_checked = true;
									// performClick runs the listener again at once, so big_checked
									// must be true during that call and is reset right after it.
									decompress_button.performClick();
									big_checked = false;
								}
							});
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int id)
								{
									dialog.cancel();
									// Only this run is dropped: a later OK sets is_big back to true.
									is_big = false;
									handlers.sendEmptyMessage(8);
								}
							});
					final AlertDialog dialog = builder.create();
					dialog.show();
					// Set after show() because the dialog's buttons run later, from user input,
					// not before this line.
					is_big = false;
				}

				// 2、判断sd卡中的剩余空间是否足够
				if (is_big)
				{
					// Free space is measured on the sd_card root rather than on the chosen target
					// folder.
					StatFs statfs = new StatFs(sd_card);
					// 1)文件的每个存储块的长度(字节为单位)
					long block_size = statfs.getBlockSize();
					// 2)可用Blocks个数,与1相乘可获得SD卡剩余空间
					long avail_size = statfs.getAvailableBlocks()
							* block_size;

					// A 5 MB reserve is kept: with 100 MB free, up to 95 MB of content is
					// extracted and anything larger goes to the shortage warning.
					if (file_size <= avail_size - 5 * 1024 * 1024)
					{
						// 3、使用线程
						new Thread()
						{
							public void run()
							{
								try
								{
									// 3）解压缩到当前目录下,同时把file_path路径传过去
									if (file_count > 200)
									{
										// file_count comes from getFile_Size earlier in this
										// click, so the limit applies to the archive being
										// extracted now.
										Message msg_listData = new Message();
										msg_listData.what = 4;
										handlers.sendMessage(msg_listData);
										handlers.sendEmptyMessage(8);

									} else
									{
										unZipFile(file_path,
												decompress_directory);
									}

								}
								catch (FileNotFoundException e)
								{
									e.printStackTrace();
									// Every failure ends with message 8 and the decompress_failed
									// text, so the controls are unlocked again.
									handlers.obtainMessage(8, R.string.decompress_failed).sendToTarget();
								}
								catch (ZipException e)
								{
									e.printStackTrace();
									handlers.obtainMessage(8, R.string.decompress_failed).sendToTarget();
								}
								catch (IOException e)
								{
									e.printStackTrace();
									handlers.obtainMessage(8, R.string.decompress_failed).sendToTarget();
								}

							}
						}.start();
					} else
					{
						// 需要的内存
						int memory_mb = (int) ((file_size - (avail_size - 5 * 1024 * 1024)) / (1024 * 1024));
						// The shortage is shown in MB when at least 1 MB is missing, else in KB:
						// with 95 MB usable and a 95.5 MB archive, memory_mb is 0 and memory_kb is
						// 512, giving "512KB".
						int memory_kb = (int) ((file_size - (avail_size - 5 * 1024 * 1024)) / 1024);

						AlertDialog.Builder builder = new AlertDialog.Builder(
								_context);
						builder.setMessage(getResources().getString(
								R.string.neet_memory)
								+ ((memory_mb == 0) ? memory_kb + "KB"
										: memory_mb + "MB"));
						builder.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int id)
									{
										dialog.cancel();
									}
								});

						final AlertDialog dialog = builder.create();
						dialog.show();
						// Sent after the dialog is shown so the controls are unlocked at once,
						// while the warning stays on screen.
						handlers.sendEmptyMessage(8);
					}
				}
			}
		});

		// 7、设置解压缩按钮中的文字
		decompress_button.setText(R.string.decompress_button);

		// 8、后退按钮
		tab_return_back.setVisibility(View.GONE);
		// The press colour stays 300 ms before message 1 restores white and moves up a folder on
		// the main thread.
		tab_return_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 1、改变背景颜色
				tab_return_back.setBackgroundColor(Color
						.rgb(239, 250, 92));

				new Thread()
				{
					public void run()
					{
						// 2、模拟延时0.3秒
						try
						{
							Thread.sleep(300);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

						// 停留0.3秒，背景变回白色
						Message msg_listData = new Message();
						msg_listData.what = 1;						
						handlers.sendMessage(msg_listData);
					}
				}.start();
			}
		});

		// 9、设置初始根目录：sd_card为空时,获取外部存储器(SD卡)目录
		if (sd_card == null)
		{
			base_path = Environment
					.getExternalStorageDirectory() + "/";
		}
		else {
			// sd_card is already set by this point, so the starting folder is the Intent's root or
			// the storage default.
			base_path = sd_card;
		}
		
		//加载文件
		new Thread()
		{
			public  void run()
			{
				// Listing runs off the main thread; only the adapter is built here, and message 5
				// attaches it on the main thread.
				List<HashMap<String, Object>> list = getAll(base_path);				
							
				// 加载SD卡中文件，SD卡不可用时通知加载失败
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED))
				{
					// 使用适配器：SimpleAdapter(上下文对象
					// Context，参数一：数据源，参数二：XML布局文件，即每一行的布局，参数三：HashMap中的Key，参数四：用于显示XML文件行当中的控件ID)						
					sa = new SimpleAdapter(_context, list,
							R.layout.show_zip_list, new String[] {
									"file_img", "file_name" }, new int[] {
									R.id.file_img, R.id.file_name });
							
					Message msg_listData = new Message();
					msg_listData.what = 5;						
					handlers.sendMessage(msg_listData);
					
				} else
				{
					Message msg_listData = new Message();
					msg_listData.what = 6;						
					handlers.sendMessage(msg_listData);
				}
			}
		}.start();
				
		// 10、当用户点击每一个项时，使文件重定向到新的文件目录下。
		tab_show_directory_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			//重写onItemClick（）方法
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id)
			{
				
				// Navigation is allowed only while the button shows neither the extracting nor the
				// finished text, so the target folder cannot move during or after extraction.
				if(!(decompress_button.getText().toString().equals(getResources().getString(R.string.decompress_finished))||decompress_button.getText().toString().equals(getResources().getString(R.string.decompressing))))
				{
						
				// 1)、adapter参数为放了ListView的容器，v:参数为容器中的位置
				Object ob = adapter.getItemAtPosition(position);
						
				// 2)、将目录名称保存在一个字符串中
				String temp_name = ((Map<String, Object>) ob).get(
						"file_name").toString();
						
				// The clicked name comes from the adapter's map; adding "/" keeps base_path in the
				// same trailing-slash form that the back handler parses.
				base_path += temp_name + "/"; // 进入所点击的目录
						
				// 3)、加载需要的数据
				List<HashMap<String, Object>> list2 = getAll(base_path);
				// 使用适配器：SimpleAdapter(上下文对象
				// Context，参数一：数据源，参数二：XML布局文件，即每一行的布局，参数三：HashMap中的Key，参数四：用于显示XML文件行当中的控件ID)
						
				sa = new SimpleAdapter(v.getContext(), list2,
						R.layout.show_zip_list, new String[] {
								"file_img", "file_name" }, new int[] {
								R.id.file_img, R.id.file_name });
				// 使用ListView来向界面中显示数据——ListView绑定适配器
				tab_show_directory_list.setAdapter(sa);
						
				tab_current_directory.setText(base_path);
				tab_return_back.setVisibility(View.VISIBLE);
				}
				
			}
		});
		

		// 11、返回视图
		return view;
	}

	
	// 获取指定路径下的所有文件夹
	/**
	 * 
	 * @param path  文件路径
	 * @return
	 */
	public  List<HashMap<String, Object>> getAll(String path)
	{
		// 1、创建一个空的ArrayList<HashMap<String,Object>>类型集合
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		// 2、创建该文件路径的文件对象
		File file = new File(path);

		// 3、获取文件对象下的所有文件或文件夹的路径，存储在一个数组中
		File[] files = file.listFiles();
		// listFiles returns null for a path that is not a readable directory, so such a path gives
		// an empty list instead of an exception.
		if (files == null)
		{
			// 目录不存在或无法读取
			return list;
		}

		// 4、遍历数组，将文件夹信息添加到集合中
		for (File currentFile : files)
		{
			// 该集合的key分别为：file_img:图片;file_name:文件名称
			if (currentFile.isDirectory())
			{
				// 参数：“file_img”对应图片，“file_name”对应该目录下的文件名
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Only subfolders are listed, each as a map whose "file_img" and "file_name" keys
				// match the from-array of every SimpleAdapter here.
				map.put("file_img", R.drawable.file);
				// 获取目录名称
				map.put("file_name", currentFile.getName());
				list.add(map);

			}
		}

		// 5、返回一个ArrayList<HashMap<String,Object>>类型集合
		return list;
	}

	/**
	 * 
	 * @param archive 压缩文件名称
	 * @return file_size
	 */
	public  long getFile_Size(String archive)
	{
		// Local total that shadows the field; the caller stores the return value into the field
		// itself.
		long file_size = 0;
		// Reset here so the count covers only the archive measured in this call.
		file_count = 0;

		try
		{
			if (file_type.equals("zip"))
			{
				// Sizes are read with GBK names whatever encoding unZipFile later chooses; the
				// names do not affect the summed sizes.
				ZipFile zf = new ZipFile(archive, "GBK");
				Enumeration e = zf.getEntries();
				while (e.hasMoreElements())
				{
					file_count++;
					ZipEntry ze2 = (ZipEntry) e.nextElement();
					file_size += ze2.getSize();
				}
				zf.close();
			}

			else if (file_type.equals("rar"))
			{
				Archive archives = null;
				File file = new File(archive);
				archives = new Archive(file);
				// Each header adds its full unpacked size; directory headers are counted in
				// file_count as well.
				de.innosystec.unrar.rarfile.FileHeader fh = archives
						.nextFileHeader();

				while (fh != null)
				{
					file_count++;
					String fileName;
					if (fh.getFileNameW().length() == 0)
					{
						fileName = fh.getFileNameString();

					} else
					{
						fileName = fh.getFileNameW();
					}
					file_size += fh.getFullUnpackSize();
					fh = archives.nextFileHeader();
				}
				archives.close();
			}
		}
		catch (Exception e)
		{
		}
		// Any exception is swallowed, so an unreadable archive returns the bytes summed so far,
		// which may be 0.
		return file_size;
	}

	/**
	 * 
	 * @param archive
	 *            压缩文件路径及名称
	 * @param decompressDir
	 *            解压缩到哪里
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws ZipException
	 */
	@SuppressWarnings("unchecked")
	public  void unZipFile(String archive, String decompressDir)
			throws IOException, FileNotFoundException, ZipException
	{
		// Running total of written bytes sent with each progress message; it is compared with
		// file_size to detect completion.
		long current_fize = 0; // 记录当前解压缩的文件大小

		if (file_type.equals("zip"))
		{// 1、当压缩文件是zip格式的时：

			// 1)、获得档案的ZipEntries,使用UTF-8编码
			String gibberish = "";
			// First pass reads every entry name with UTF-8 and joins them into one string so
			// Unzip.isMessyCode can judge the whole set at once.
			ZipFile e_zf = new ZipFile(archive, "UTF-8");
			Enumeration e_e = e_zf.getEntries();
			while (e_e.hasMoreElements())
			{
				org.apache.tools.zip.ZipEntry ze = (org.apache.tools.zip.ZipEntry) e_e
						.nextElement();
				String entryName = ze.getName();
				gibberish += entryName;
			}
			e_zf.close();

			ZipFile zf = null;
			Enumeration e = null;
			if (Unzip.isMessyCode(gibberish))
			{
				// 如果返回的是true，则编码为GBK
				// 2)、获得档案的ZipEntries,使用GBK编码
				zf = new ZipFile(archive, "GBK");
				e = zf.getEntries();
			} else
			{
				// 如果返回的是false，则编码为UTF-8
				// 2)、获得档案的ZipEntries,使用UTF-8编码
				zf = new ZipFile(archive, "UTF-8");
				e = zf.getEntries();
			}

			while (e.hasMoreElements())
			{
				// 3)、遍历压缩文件当中的每一个文件
				org.apache.tools.zip.ZipEntry ze2 = (org.apache.tools.zip.ZipEntry) e
						.nextElement();
				String entryName = ze2.getName();
				// The entry name is appended to the target folder and checked with
				// isInsideDirectory before anything is created, so names such as "../x" are
				// skipped.
				String path = decompressDir + "/" + entryName;
				if (!isInsideDirectory(new File(decompressDir), new File(path)))
				{
					// 跳过指向解压目录之外的条目
					continue;
				}
				if (ze2.isDirectory())
				{

					// 4)、目录：
					File decompressDirFile = new File(path);
					if (!decompressDirFile.exists())
					{
						decompressDirFile.mkdirs();
					}
				} else
				{
					// 5)、文件：
					String fileDir = path.substring(0, path.lastIndexOf("/"));
					File fileDirFile = new File(fileDir);
					if (!fileDirFile.exists())
					{
						fileDirFile.mkdirs();
					}

					// 5.1)创建相关对象
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(decompressDir + "/"
									+ entryName));
					BufferedInputStream bi = new BufferedInputStream(
							zf.getInputStream(ze2));
					// 5.2)需要缓存容器
					byte[] readContent = new byte[1024];
					int readCount = bi.read(readContent);
					// Copies in 1024-byte chunks and sends message 2 after each write, so the
					// handler updates the bar once per chunk.
					while (readCount != -1)
					{
						// 成功读出
						current_fize += readCount;
						bos.write(readContent, 0, readCount);
						readCount = bi.read(readContent);

						Message msg_listData = new Message();
						msg_listData.what = 2;
						msg_listData.obj = current_fize;						
						handlers.sendMessage(msg_listData);
					}
					// Streams are closed only when the copy loop ends normally; an exception
					// leaves this method through the caller's catch.
					bos.close();
					bi.close();
				}
				
			}
			zf.close();

			
			
		} else if (file_type.equals("rar"))
		{// 2、当压缩文件是rar格式的时：

			Archive rarArchive = null;
			FileOutputStream fos = null;
			try
			{
				File file = new File(archive);
				rarArchive = new Archive(file);

				FileHeader fileHeader = rarArchive.nextFileHeader();
				// 2)、遍历压缩文件当中的每一个文件
				while (fileHeader != null)
				{

					String compressFileName;
					// getFileNameW is used when it is non-empty, else getFileNameString.
					if (fileHeader.getFileNameW().length() == 0)
					{
						compressFileName = fileHeader.getFileNameString();

					} else
					{
						compressFileName = fileHeader.getFileNameW();
					}

					// windows压缩和linux压缩存在路径的区别：父目录符不同：
					// windows：\a\b.txt
					// linux：/a/b.txt
					// 处理：父目录符号修正为：/ 便于以/分割目录的算法；
					for (int k = 0; k < compressFileName.length(); k++)
					{
						// 1)遍历该路径字符串的所有字符
						if (compressFileName.charAt(k) == '\\')
						{
							// 2)、判断每一个字符是否为\\
							int code = k;
							compressFileName = compressFileName
									.substring(0, code)
									+ "/"
									+ compressFileName.substring(code + 1,
											compressFileName.length());

						}
					}

					// 3）、声明相关对象
					
					File files = new File(decompressDir);					

					// Built from the absolute form of the target folder so the containment check
					// and the error list compare full paths.
					File destFileName = new File(files.getAbsolutePath()
							+ "/" + compressFileName);

					// 跳过指向解压目录之外的条目
					if (!isInsideDirectory(files, destFileName))
					{
						// The next header must be fetched before continue, or the loop would test
						// the same skipped entry again.
						fileHeader = rarArchive.nextFileHeader();
						continue;
					}

					// 4）、文件父目录路径判断——————“解压路径”不存在，则先创建
					if (fileHeader.isDirectory())
					{
						// 4.1)目录
						if (!destFileName.exists())
						{
							destFileName.mkdirs();
						}
						fileHeader = rarArchive.nextFileHeader();
					} else
					{
						// 4.2)文件
						if (!destFileName.getParentFile().exists())
						{
							destFileName.getParentFile().mkdirs();
						}

						// 跳过error中记录的出错路径
						boolean isright = true;
						// Scans the whole list; any exact match with the destination path marks
						// the entry as not to be extracted.
						for (int i = 0; i < error.size(); i++)
						{
							if (error.get(i).equals(destFileName.toString()))
							{
								isright = false;
							}
						}
						if (isright)
						{
							// Each file gets its own stream, closed right after extraction, and
							// the bar then advances by the entry's full unpacked size.
							fos = new FileOutputStream(destFileName);
							rarArchive.extractFile(fileHeader, fos);
							fos.close();
							current_fize += fileHeader.getFullUnpackSize();
							fileHeader = rarArchive.nextFileHeader();
						}
						
						
						Message msg_listData = new Message();
						msg_listData.what = 3;
						msg_listData.obj = current_fize;						
						handlers.sendMessage(msg_listData);

					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Every failure is rethrown as IOException, which the extraction thread turns into
				// message 8 with the failure text.
				throw new IOException(e);
			}
			finally
			{
				try
				{
					if (fos != null)
						fos.close();
				}
				catch (Exception e)
				{

				}
				try
				{
					if (rarArchive != null)
						rarArchive.close();
				}
				catch (Exception e)
				{

				}

			}
		}
	}
	
	
	
	
	// 判断目标路径是否位于指定目录之内
	private boolean isInsideDirectory(File baseDir, File target)
			throws IOException
	{
		// Canonical paths resolve ".." and symbolic links, so "/sd/x/../y" becomes "/sd/y" and
		// fails the test for base "/sd/x".
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The separator is appended before startsWith so a sibling like "/sd/xy" is not accepted
		// as inside "/sd/x"; the base folder itself also counts as inside.
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath.endsWith(File.separator)
						? basePath : basePath + File.separator);
	}
	
	//创建文件夹
			
		public void Show_Add_Folder()
		{
			// Each call inflates a new dialog view; the name box starts with the default label
			// text.
			View view = LayoutInflater.from(_context).inflate(
					R.layout.part_add_folder_dialog, null);
			final EditText new_folder = (EditText) view
					.findViewById(R.id.new_folder_edittext);

			// 1、设置默认名称
			new_folder.setText(getResources().getString(R.string.folder_label));
			
			// 2、创建Builder对象
			AlertDialog.Builder builder = new AlertDialog.Builder(
					_context);
			builder.setCancelable(false);
			builder.setView(view);

			// 3、取消按钮
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// 通过反射，设置让对话框可以关闭
							try
							{
								// The field is looked up on the superclass of the dialog's runtime
								// class; if the lookup fails the exception is ignored and dismiss
								// still runs.
								Field field = dialog.getClass()
										.getSuperclass().getDeclaredField(
												"mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为true，使对话框可以关闭
								field.set(dialog, true);
							}
							catch (Exception e)
							{

							}

							dialog.dismiss();
						}
					});

			// 4、用于添加文件夹按钮
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener()
					{
						// Validation runs in order: empty name, forbidden characters, then an
						// existing path; each failure shows an error on the box and keeps the
						// dialog open.
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// a)、获取输入框内的内容
							String folder_path = new_folder.getText()
									.toString();

							// b)、判断是否为空,长度为0或为null,则认为是空
							if (folder_path == null
									|| folder_path.length() == 0)
							{
								// --判为空:
								new_folder.setError(getResources()
										.getString(R.string.empty_check));
								// 通过反射，阻止对话框关闭
								try
								{
									Field field = dialog
											.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为false，使对话框不被关闭
									field.set(dialog, false);
								}
								catch (Exception e)
								{
								}

							} else
							{// --判断不为空
								// 获取当前目录
								String temp_directory = tab_current_directory
										.getText().toString();
								// 通过输入框获取想要添加的文件夹名称
								final String final_path = temp_directory
										+ folder_path + "/";

								// 判断输入的文件夹是否用非法字符
								String[] illegal = { "?", "/", "\\", "<", ">",
										":", "*", "|", "\'" };
								// Any one forbidden character in the name is enough to reject it.
								boolean has_illeagl = false;
								for (int i = 0; i < illegal.length; i++)
								{
									// 判断输入的文件夹名字中是否用非法字符
									if (folder_path.contains(illegal[i]))
									{
										has_illeagl = true;
									}
								}

								// 非法
								if (has_illeagl)
								{

									new_folder.setError(getResources()
											.getString(R.string.illegal));

									// 通过反射，阻止对话框关闭
									try
									{
										Field field = dialog
												.getClass()
												.getSuperclass()
												.getDeclaredField("mShowing");
										field.setAccessible(true);
										// 将mShowing变量设为false，使对话框不被关闭
										field.set(dialog, false);
									}
									catch (Exception e)
									{

									}
								} else
								{
									// 合法
									// 判断文件夹路径是否存在;判断是否已经存在该文件夹
									File file = new File(final_path);
									// An existing file or folder of that name is rejected, so an
									// existing folder is never reused.
									if (file.exists())
									{
										// 该文件夹已经存在
										new_folder.setError(getResources()
												.getString(R.string.folder_exists));
										// 通过反射，阻止对话框关闭
										try
										{
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											// 将mShowing变量设为false，使对话框不被关闭
											field.set(dialog, false);
										}
										catch (Exception e)
										{

										}
									} else
									{
										// 创建目录
										file.mkdir();

										// 显示该目录的所有文件目录
										List<HashMap<String, Object>> list2 = getAll(final_path);
										// After creating the folder the view moves into it,
										// keeping base_path, the label and the list in step like
										// item navigation does.
										base_path = final_path;
										// 使用适配器：SimpleAdapter(上下文对象
										// Context，参数一：数据源，参数二：XML布局文件，即每一行的布局，参数三：HashMap中的Key，参数四：用于显示XML文件行当中的控件ID)

										sa = new SimpleAdapter(
												_context, list2,
												R.layout.show_zip_list,
												new String[] { "file_img",
														"file_name" },
												new int[] {
														R.id.file_img,
														R.id.file_name });
										// 使用ListView来向界面中显示数据——ListView绑定适配器
										tab_show_directory_list.setAdapter(sa);

										tab_current_directory
												.setText(final_path);
										tab_return_back
												.setVisibility(View.VISIBLE);

										// 通过反射，设置让对话框可以关闭
										try
										{
											// The field is set back to true before dismiss so this
											// dialog actually closes on success.
											Field field = dialog
													.getClass()
													.getSuperclass()
													.getDeclaredField(
															"mShowing");
											field.setAccessible(true);
											// 将mShowing变量设为true，使对话框可以关闭
											field.set(dialog, true);
										}
										catch (Exception e)
										{

										}
										dialog.dismiss();
									}
								}
							}
						}
					});
			// 5、显示创建的界面
			builder.show();
		}
		
		
}
