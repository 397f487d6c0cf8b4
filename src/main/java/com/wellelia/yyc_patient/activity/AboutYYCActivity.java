/*
 * Shows an about screen whose title and version line are set once at creation. The version line
 * joins a localized prefix with the installed package's version name, or shows a failure text if
 * that lookup throws.
 */
package com.wellelia.yyc_patient.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.wellelia.yyc_patient.R;

public class AboutYYCActivity extends BaseActivity {
	private TextView tvCurrentVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_yyc);
		initView();
	}

	private void initView() {
		setTitleView();
		tvCurrentVersion = (TextView) findViewById(R.id.tv_version);
		tvCurrentVersion.setText( getVersion());
	}

	@Override
	public void setTitleView() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getString(R.string.aboutYYC));
	}

	/**
	 * 获取当前应用版本号的显示文字
	 */
	public String getVersion() {
		// Any exception from the package lookup, such as the package name not being found, falls
		// back to the failure text instead of ending the screen.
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
