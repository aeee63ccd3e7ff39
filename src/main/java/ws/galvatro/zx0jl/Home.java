/*
 * Builds the home screen. It runs the launcher setup, wires the shared navigation row from
 * MyActivity, and registers itself in PublicWay.activityList. It then shows four on/off switches,
 * each backed by a string preference holding "1" or "0"; unset preferences become "1" on first
 * run. An ad wall view is added to the ad_relative layout. The back key asks for confirmation
 * before finishing every registered activity.
 */
package ws.galvatro.zx0jl;

import SoltaRia.helper_SharedPreferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordarel.vwetr.ad.sdk.AdEventListener;
import com.dordarel.vwetr.ad.sdk.AdWallView;

import app.launcher.AppLauncher;

public class Home extends MyActivity{
	TextView app_comment;
	String[] paths;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		AppLauncher.setUpAll(Home.this);
	initview();
		
		// Each new instance of this screen adds itself again. Nothing shown ever removes entries,
		// so the back-key dialog can finish every instance created so far.
		PublicWay.activityList.add(this);
		String check_external=helper_SharedPreferences.get_str_sp("check_external", this);
		String tip_view_file=helper_SharedPreferences.get_str_sp("tip_view_file", this);
		String prompt_opera=helper_SharedPreferences.get_str_sp("prompt_opera", this);
		String decom_prompt=helper_SharedPreferences.get_str_sp("decom_prompt", this);
		
		// A null or empty value means the key was never written. Storing "1" makes each switch
		// start in the on state and gives the click handlers a stored value to call equals on.
		if(check_external==null||check_external.length()==0){
			helper_SharedPreferences.set_str_sp("check_external", "1", this);
			check_external="1";
		}
		if(tip_view_file==null||tip_view_file.length()==0){
			helper_SharedPreferences.set_str_sp("tip_view_file", "1", this);
			tip_view_file="1";
		}
		if(prompt_opera==null||prompt_opera.length()==0){
			helper_SharedPreferences.set_str_sp("prompt_opera", "1", this);
			prompt_opera="1";
		}
		if(decom_prompt==null||decom_prompt.length()==0){
			helper_SharedPreferences.set_str_sp("decom_prompt", "1", this);
			decom_prompt="1";
		}
		
		
		
		app_comment=(TextView)findViewById(R.id.app_comment);
		// trim plus the case-insensitive compare means a stored " 0 " also hides the comment text.
		if(prompt_opera.trim().equalsIgnoreCase("0")){
			app_comment.setVisibility(View.GONE);
		}
		
		final ImageView check_external_image=(ImageView)findViewById(R.id.check_external_image);
		// The icon reflects the value read at creation; any value other than "1" (ignoring case
		// and surrounding spaces) shows the off image.
		check_external_image.setImageResource(check_external.trim().equalsIgnoreCase("1")?R.drawable.on:R.drawable.off);
		check_external_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click reads the stored value again rather than the local copy from onCreate,
				// so repeated taps keep toggling: "1" becomes "0", and anything else becomes "1".
				// This compare is exact, so a stored " 1" shows on at startup but counts as off
				// here.
				if(helper_SharedPreferences.get_str_sp("check_external", v.getContext()).equals("1")){
					check_external_image.setImageResource(R.drawable.off);
					helper_SharedPreferences.set_str_sp("check_external", "0", v.getContext());
				}else {
					check_external_image.setImageResource(R.drawable.on);
					helper_SharedPreferences.set_str_sp("check_external", "1",v.getContext());
				}
			}
		});
		
		final ImageView tip_view_file_image=(ImageView)findViewById(R.id.tip_view_file_image);
		tip_view_file_image.setImageResource(tip_view_file.trim().equalsIgnoreCase("1")?R.drawable.on:R.drawable.off);
		tip_view_file_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(helper_SharedPreferences.get_str_sp("tip_view_file", v.getContext()).equals("1")){
					tip_view_file_image.setImageResource(R.drawable.off);
					helper_SharedPreferences.set_str_sp("tip_view_file", "0", v.getContext());
				}else {
					tip_view_file_image.setImageResource(R.drawable.on);
					helper_SharedPreferences.set_str_sp("tip_view_file", "1",v.getContext());
				}
				
			}
		});
		
		final ImageView prompt_opera_image=(ImageView)findViewById(R.id.prompt_opera_image);
		prompt_opera_image.setImageResource(prompt_opera.trim().equalsIgnoreCase("1")?R.drawable.on:R.drawable.off);
		prompt_opera_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(helper_SharedPreferences.get_str_sp("prompt_opera", v.getContext()).equals("1")){
					prompt_opera_image.setImageResource(R.drawable.off);
					helper_SharedPreferences.set_str_sp("prompt_opera", "0", v.getContext());
					// This switch also controls app_comment immediately, matching the visibility
					// check made at startup.
					app_comment.setVisibility(View.GONE);
				}else {
					prompt_opera_image.setImageResource(R.drawable.on);
					helper_SharedPreferences.set_str_sp("prompt_opera", "1",v.getContext());
					app_comment.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		final ImageView decom_prompt_image=(ImageView)findViewById(R.id.decom_prompt_image);
		decom_prompt_image.setImageResource(decom_prompt.trim().equalsIgnoreCase("1")?R.drawable.on:R.drawable.off);
		decom_prompt_image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(helper_SharedPreferences.get_str_sp("decom_prompt", v.getContext()).equals("1")){
					decom_prompt_image.setImageResource(R.drawable.off);
					helper_SharedPreferences.set_str_sp("decom_prompt", "0", v.getContext());
				}else {
					decom_prompt_image.setImageResource(R.drawable.on);
					helper_SharedPreferences.set_str_sp("decom_prompt", "1",v.getContext());
				}
				
			}
		});
		
		RelativeLayout layout_tab = (RelativeLayout) findViewById(R.id.ad_relative);
		// adView is added to layout_tab with these layoutParams; the listener callbacks do nothing.
		AdWallView adView = new AdWallView(Home.this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout_tab.addView(adView, layoutParams);
		
		adView.setAdEventListener(new AdEventListener() {
			
			@Override
			public void onWQAdReceived(AdWallView adWallView) {
				
			}
			
			@Override
			public void onWQAdFailed(AdWallView adWallView) {
				
			}

			@Override
			public void onWQAdDismiss(AdWallView arg0) {
				
			}
		});
		adView.init("YOUR_AD_APP_ID", "YOUR_AD_CHANNEL_ID");
	}
	
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);  
        builder.setMessage(R.string.close);     
        builder.setNegativeButton(R.string.cancel,  
                new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                        // Cancel only closes the dialog and leaves every activity running.
                        dialog.cancel();  
                    }  
                });  
        builder.setPositiveButton(R.string.ok,  
                new android.content.DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int which) {  
                    dialog.cancel();  
                    // OK walks the shared list and finishes each non-null activity. The list
                    // itself is not cleared here, so the finished activities stay in it.
                    for (int i = 0; i < PublicWay.activityList.size(); i++) {
							if (null != PublicWay.activityList.get(i)) {
								PublicWay.activityList.get(i).finish();
							}
						}
                    }  
                });  
        AlertDialog dialog = builder.create();  
        dialog.show();
	};
	
}
