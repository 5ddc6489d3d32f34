/*
 * Shows recommended apps in a grid and asks the server for them on create. The reply comes back as
 * a WHAT_APPS message, and setRecommendedApps fills arrApps for the adapter.
 */
package com.valnelin.forest;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.valnelin.forest.model.AppsDTO;

import java.util.ArrayList;

/**
 * The recommended apps, an icon and a title each; tapping one opens its store page.
 */
public class AppsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * The adapter's own list, so clicked positions index the same items the grid shows.
	 */
	private ArrayList<AppsDTO> arrApps = new ArrayList<AppsDTO>();
	private AppGridAdapter adtApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps);

		GridView list_apps = (GridView) findViewById(R.id.list_dialog_apps);
		adtApps = new AppGridAdapter(this, R.layout.app_dialoglist, arrApps);
		list_apps.setAdapter(adtApps);
		list_apps.setOnItemClickListener(this);

		httpRecommendedApps(store_cd, lang_cd);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// As MainActivityTest shows, this records a click with the server and opens the app's
		// store link.
		openAppLink(arrApps.get(position));
	}

	@Override
	protected void elseHandleMessage(Message msg) {
		super.elseHandleMessage(msg);
		if (msg.what == WHAT_APPS) {
			setRecommendedApps(arrApps, adtApps);
		}
	}
}
