/*
 * Shows the about screen: onCreate sets the layout, puts the about title in the title bar and
 * fills the version view with a prefix string followed by the installed package's version name.
 */
package com.wellelia.yyc_patient.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

/**
 * 类描述：关于我们
 */
public class AboutYYC extends BaseActivity {

	// 当前版本
	private TextView currentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_yyc);
		initView();
	}

	private void initView() {
		setTitleView();
		currentVersion = (TextView) findViewById(R.id.version);
		currentVersion.setText(getVersion());
	}

	void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText(getString(R.string.aboutYYC));
	}

	/**
	 * 获取当前版本号
	 */
	public String getVersion() {
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			return getString(R.string.currentVersion) + version;
		} catch (Exception e) {
			e.printStackTrace();
			return getString(R.string.getVersionFailed);
		}
	}
}
