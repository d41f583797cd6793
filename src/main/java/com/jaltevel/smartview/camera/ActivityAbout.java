/*
 * Shows the app's about screen. It sets up the toolbar with an up arrow and a title, reads this
 * package's version name from PackageManager and writes it into the edition label. Any options
 * item sends the user back to MainActivity.
 */
package com.jaltevel.smartview.camera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.MyBaseNoServiceActivity;
import com.jaltevel.smartview.R;

public class ActivityAbout extends MyBaseNoServiceActivity {
    private TextView tvWho;
    private TextView tvEdition;
    private TextView tvUpdate;
    private String versionName;
    private PackageInfo pi;
    private ImageView img;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initView();
        
        PackageManager pm = this.getPackageManager();
        try {
            // If the lookup fails, versionName stays null and the label reads "SmartView vnull"; a
            // null name inside a found package becomes the text "null" as well.
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                Log.v("CrashHandler", "PackageManager:" + pm + ",PackageInfo:"
                        + pi + ",versionName:" + versionName
                        + ",versionCode:" + versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The tested string is a fixed literal that does not start with the prefix, so the label
        // takes the "v" form; for example, version 1.2 gives "SmartView v1.2".
        if ("https://mqtt.vendor.example:8080/cloud_platform_api/".startsWith("http://120.")) {
            tvEdition.setText("SmartView" + " "
                    + versionName);
        } else {
            tvEdition.setText("SmartView" + " v"
                    + versionName);
        }
    }

    /**
     * Must run after setContentView because it looks up the toolbar and labels in the inflated
     * layout. The actionbar call with the about title is made only when both the toolbar and the
     * action bar exist.
     */
    private void initView(){
    	final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true); // 是否显示返回箭头
                actionBar.setShowHideAnimationEnabled(true); // 是否显示动画

                actionbar(actionBar,getApplicationContext(), R.string.about_doorbell);


            }
         }

    	
        tvWho = (TextView) findViewById(R.id.tv_who);
        tvEdition = (TextView) findViewById(R.id.tv_edition);
        tvUpdate = (TextView) findViewById(R.id.tv_update);
        img = (ImageView) findViewById(R.id.img);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, whatever its id, starts MainActivity and finishes this screen before the
		// switch runs. The switch then only decides the return value: true for R.id.home and false
		// for anything else.
		int id = item.getItemId();
		
		Intent intent = new Intent(ActivityAbout.this, MainActivity.class);
		startActivity(intent);
		finish();
	
		switch (id) {
		case R.id.home:
			Log.v("cao", "点击返回");
			finish();
			return true;
		}
		return false;
	}
}
