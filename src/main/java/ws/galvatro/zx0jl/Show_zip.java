/*
 * Lets the user browse external storage, or a directory passed in as the sd_card extra, for
 * folders and .zip/.rar files, and open a chosen archive in ShowZipTab. getAll lists one directory
 * into maps that a SimpleAdapter binds by the keys file_img and file_name. The mutable base_path
 * is shared by the item-click, search and back-navigation paths, and each of them rebuilds the
 * adapter from it. Tapping a folder descends into it, while tapping an archive name first checks
 * the file's leading bytes with isZIP. The up button works through a short delay and a Handler
 * message that trims base_path to its parent.
 */
package ws.galvatro.zx0jl;

import SoltaRia.helper_SharedPreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.tab.ShowZipTab;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Show_zip extends MyActivity {

	ListView show_zip_list;
	LinearLayout return_back;
	EditText search_edit;
	SimpleAdapter sa;
	String sd_card;
	Context context;
	/**
	 * Directory currently listed; always built by appending a name plus "/" so it keeps a trailing
	 * separator.
	 */
	String base_path;
	TextView current_directory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 调用父类的onCreate方法
		super.onCreate(savedInstanceState);
		// 加载场景
		setContentView(R.layout.show_zip);
		initview();
		context = this;

		// Registering here lets the exit dialogs below finish every activity held in this list,
		// this one included.
		PublicWay.activityList.add(this);

		sd_card = getIntent().getStringExtra("sd_card");
		show_zip_list = (ListView) findViewById(R.id.show_zip_list);
		return_back = (LinearLayout) findViewById(R.id.return_back);
		search_edit = (EditText) findViewById(R.id.search_edittext);
		current_directory = (TextView) findViewById(R.id.current_directory);
		// The default root gets a trailing "/" because later paths are formed by plain string
		// concatenation onto base_path.
		base_path =  (sd_card == null ) ? (Environment.getExternalStorageDirectory() + "/") : sd_card;
		return_back.setVisibility(View.GONE);

		return_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				return_back.setBackgroundColor(Color.rgb(239, 250, 92));
				// The highlight stays for 300 ms on a background thread, then message 1 is sent to
				// the handler so the navigation and colour reset run on the thread that created
				// it.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(300);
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

		// Listed before the mount check, but the result is only used when storage is mounted.
		List<HashMap<String, Object>> list = getAll(base_path);

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			current_directory.setText(base_path);
			sa = new SimpleAdapter(this, list, R.layout.show_zip_list,
					new String[] { "file_img", "file_name" }, new int[] {
							R.id.file_img, R.id.file_name });
			show_zip_list.setAdapter(sa);

			show_zip_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View v, int position, long id) {
							Object ob = adapter.getItemAtPosition(position);
							Map map = (Map) ob;
							String temp_name = map.get("file_name").toString();
							// Picks the name's last four characters, then the last five if longer,
							// so "a.zip" gives ".zip" and "data.zip" gives "a.zip"; the contains
							// test on the next branch still finds ".zip" in either.
							if (map.get("file_name").toString().length() > 4) {
								temp_name = map
										.get("file_name")
										.toString()
										.substring(
												map.get("file_name").toString()
														.length() - 4,
												map.get("file_name").toString()
														.length());
							}
							if (map.get("file_name").toString().length() > 5) {
								temp_name = map
										.get("file_name")
										.toString()
										.substring(
												map.get("file_name").toString()
														.length() - 5,
												map.get("file_name").toString()
														.length());
							}

							if (temp_name.toLowerCase().contains(".zip")
									|| temp_name.toLowerCase().contains(".rar")) {
								String test_name = base_path
										+ map.get("file_name").toString();
								// The suffix only selects this branch; the archive is accepted
								// only if its leading bytes match a known format.
								HashMap<String, Object> iszip = isZIP(test_name);
								if ((Boolean) iszip.get("iszip")) {
									Intent intent = new Intent(v.getContext(),
											ShowZipTab.class);
									if (sd_card != null) {
										intent.putExtra("sd_card", sd_card);
									}
									intent.putExtra("file_path", test_name);
									intent.putExtra("file_type", iszip.get(
											"type").toString());
									// The isdecompress flag is cleared in shared preferences
									// before the archive screen starts.
									helper_SharedPreferences.set_bool_sp(
											"isdecompress", false,
											v.getContext());
									v.getContext().startActivity(intent);
								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											v.getContext());
									builder.setMessage(R.string.no_zip);
									builder.setPositiveButton(
											R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});

									AlertDialog dialog = builder.create();
									dialog.show();
								}
							} else {
								// Anything without an archive suffix is treated as a folder, since
								// getAll lists only folders and such files.
								base_path += map.get("file_name").toString()
										+ "/";
								List<HashMap<String, Object>> list = getAll(base_path);

								sa = new SimpleAdapter(v.getContext(), list,
										R.layout.show_zip_list, new String[] {
												"file_img", "file_name" },
										new int[] { R.id.file_img,
												R.id.file_name });
								show_zip_list.setAdapter(sa);
								current_directory.setText(base_path);
								return_back.setVisibility(View.VISIBLE);
							}
						}
					});

			search_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable edit) {

					String file = search_edit.getText().toString()
							.toLowerCase();

					// Each keystroke re-reads the directory from disk and keeps entries whose
					// lower-cased name contains the lower-cased text; empty text matches every
					// entry because indexOf("") is 0.
					List<HashMap<String, Object>> list = getAll(base_path);
					List<HashMap<String, Object>> remove_list = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).get("file_name").toString()
								.toLowerCase().indexOf(file) != -1) {
							remove_list.add(list.get(i));
						}
					}
					sa = new SimpleAdapter(context, remove_list,
							R.layout.show_zip_list, new String[] { "file_img",
									"file_name" }, new int[] { R.id.file_img,
									R.id.file_name });

					show_zip_list.setAdapter(sa);

				}
			});
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.no_sd);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Closing on a missing SD card finishes all registered activities, not
							// just this one.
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
	}
	private Handler handlers = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Clearing the text fires the search watcher synchronously, which reloads the old
				// base_path; that list is then replaced below once base_path moves up.
				search_edit.setText("");
				return_back.setBackgroundColor(Color.WHITE);
				String temp_directory = current_directory.getText().toString();
				String s;

				int code = 0;
				s = (sd_card == null) ? (Environment
						.getExternalStorageDirectory() + "/") : sd_card;
				// position of the last '/' that is not the trailing one, i.e. the parent directory
				for (int i = 0; i < temp_directory.length(); i++) {
					if (temp_directory.charAt(i) == '/'
							&& i != temp_directory.length() - 1) {
						code = i;
					}

				}

				// Example: "/sdcard/Music/" has its last non-trailing '/' at index 7, so
				// substring(0, 8) gives "/sdcard/". With no such slash code stays 0 and one
				// character remains.
				base_path = temp_directory.substring(0, code + 1);
				// Compares the displayed directory, not base_path, with the root. When already at
				// the root, base_path stays the root and the list is not reloaded.
				if (temp_directory.equalsIgnoreCase(s)) {
					base_path = temp_directory;
					return_back.setVisibility(View.GONE);
					break;
				}
				List<HashMap<String, Object>> list = getAll(base_path);

				sa = new SimpleAdapter(Show_zip.this, list,
						R.layout.show_zip_list, new String[] { "file_img",
								"file_name" }, new int[] { R.id.file_img,
								R.id.file_name });
				show_zip_list.setAdapter(sa);
				current_directory.setText(base_path);
				// Hides the up button once the new directory is the root, so the user cannot climb
				// above it.
				if (base_path.equalsIgnoreCase(s)) {
					return_back.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Returns one map per subdirectory and per file ending in .zip or .rar (any case), in the
	 * order listFiles gives. An unreadable path or one that is not a directory yields an empty
	 * list.
	 */
	public List<HashMap<String, Object>> getAll(String path) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		File file = new File(path);
		File[] fs = file.listFiles();
		if (fs == null) {
			return list;
		}
		for (File f : fs) {

			// Files with a name longer than the four-character archive suffix are checked for it.
			if (!f.isDirectory() && f.getName().length() > 4) {
				String temp_name = f.getName().substring(
						f.getName().length() - 4, f.getName().length());

				if (temp_name.equalsIgnoreCase(".zip")
						|| temp_name.equalsIgnoreCase(".rar")) {
					HashMap<String, Object> directory = new HashMap<String, Object>();

					directory.put("file_img", R.drawable.zip);
					directory.put("file_name", f.getName());
					list.add(directory);
				}
			}
			if (f.isDirectory()) {

				HashMap<String, Object> directory = new HashMap<String, Object>();

				directory.put("file_img", R.drawable.file);
				directory.put("file_name", f.getName());
				list.add(directory);
			}
		}

		return list;
	}

	/**
	 * Looks up the file's first three bytes as upper-case hex in a two-entry table; a missing or
	 * unreadable file gives a null header, the lookup misses, and iszip is false with no type.
	 */
	public HashMap<String, Object> isZIP(String filePath) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		// first three bytes of the file, in hex, identify the archive format
		HashMap<String, String> mFileTypes;
		mFileTypes = new HashMap<String, String>();
		mFileTypes.put("504B03", "zip");
		mFileTypes.put("526172", "rar");
		String ret = mFileTypes.get(getFileHeader(filePath));
		if (ret != null) {
			item.put("iszip", true);
			item.put("type", ret);
		} else {
			item.put("iszip", false);
		}
			
		return item;
	}

	/**
	 * Any failure to open or read is swallowed and returns null; the stream is closed in finally
	 * whether or not reading succeeded.
	 */
	public String getFileHeader(String filePath) {
		FileInputStream is = null;
		String value = null;
		try {
			is = new FileInputStream(filePath);
			byte[] b = new byte[3];
			is.read(b, 0, b.length);
			value = bytesToHexString(b);
		} catch (Exception e) {
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return value;
	}

	private String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking makes negative bytes positive, so -1 becomes 255 and prints "FF" instead of
			// a sign-extended value.
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v).toUpperCase();
			// Single-digit values get a leading zero so each byte takes two characters, e.g. 3
			// becomes "03".
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}

	/**
	 * Back never leaves the screen directly; it asks for confirmation, and OK finishes every
	 * registered activity.
	 */
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Show_zip.this);
		builder.setMessage(R.string.close);
		builder.setNegativeButton((R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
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
}
