/*
 * Runs the home screen: it binds and sizes three image buttons, starts looping fade-and-slide
 * animations on three light images, registers for push messages and in-app purchases, and opens an
 * ad popup through AdmsManager. Clicks lead to a playlist screen, a share action or an apps
 * screen. Pressing back first lets the ad popup take the event; otherwise a stored flag and a
 * stored timestamp choose between a simple confirm dialog and an exit dialog with a grid of
 * recommended apps. The exit dialog's week checkbox writes that flag and timestamp, and the grid's
 * contents are filled in later, when a WHAT_APPS message reaches elseHandleMessage.
 */
package com.valnelin.forest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.valnelin.adms.AdmsManager;
import com.valnelin.adms.AdmsPopupListener;
import com.valnelin.forest.model.AppsDTO;
import com.valnelin.forest.util.CommonResources;
import com.valnelin.forest.util.CommonUtil;

import java.util.ArrayList;

/**
 * Reads store_cd, lang_cd, spf, calendar and appList from ShareActivity, and receives both button
 * clicks and ad popup events.
 */
public class MainActivity extends ShareActivity implements View.OnClickListener , AdmsPopupListener{

	private ImageButton bt_play;
	private ImageButton bt_share;
	private ImageButton bt_apps;

	private ImageView imv_light1;
	private ImageView imv_light2;
	private ImageView imv_light3;

	private AlertDialog dialog_exit;
	private GridView list_apps;
	/**
	 * Shared by the exit dialog grid, its adapter and the item click handler, which indexes it by
	 * the tapped position, so the list and the adapter must hold the same entries in the same
	 * order.
	 */
	private ArrayList<AppsDTO> arrApps = new ArrayList<AppsDTO>();
	private AppGridAdapter adtApps;

	private AnimationSet ani1;
	private AnimationSet ani2;
	private AnimationSet ani3;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Built on the first simple-finish request and reused by every later one.
	 */
	private AlertDialog.Builder dlgSimpleFinish;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Adds this activity to appList and stores it in CommonResources.COMMON_CONTEXT so code
		// outside this class can reach it.
		appList.add(this);
		CommonResources.COMMON_CONTEXT = this;

		imv_light1 = (ImageView) findViewById(R.id.imv_light1);
		imv_light2 = (ImageView) findViewById(R.id.imv_light2);
		imv_light3 = (ImageView) findViewById(R.id.imv_light3);

		bt_play = (ImageButton) findViewById(R.id.bt_play);
		bt_share = (ImageButton) findViewById(R.id.bt_share);
		bt_apps = (ImageButton) findViewById(R.id.bt_apps);

		bt_play.setOnClickListener(this);
		bt_share.setOnClickListener(this);
		bt_apps.setOnClickListener(this);

		setButtonSize(R.id.bt_play);
		setButtonSize(R.id.bt_share);
		setButtonSize(R.id.bt_apps);

		setImageViewSize(R.id.imv_logo);
		setImageViewSize(R.id.imv_light1);
		setImageViewSize(R.id.imv_light2);
		setImageViewSize(R.id.imv_light3);

		// Must run after the three light views are looked up above, because setAnimation starts
		// animations on those fields directly.
		setAnimation();

		// store_cd is "am" in this build, so registerGcm always runs.
		if(!store_cd.equals("az")) {
			registerGcm();
		}
		registerInappParchase();
		
		// The app id and language code are set on the shared AdmsManager instance before
		// onStartPopup, which takes this activity as its popup listener.
		AdmsManager.getInstance(this).setApp_id("YOUR_ADMS_APP_ID", lang_cd);
		AdmsManager.getInstance(this).onStartPopup(this);
	}

	/**
	 * Checks that the device and manifest support push messages, then asks for a registration only
	 * when getRegistrationId returns an empty string, meaning no id is stored yet.
	 */
	public void registerGcm() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			Log.e("", "reg_id : " + regId);
			GCMRegistrar.register(this, SENDER_ID);
		} else {
			Log.i("", "SurplusActivity::Registered");
		}
	}

	/**
	 * Builds three matching sets that repeat forever: each moves its view right by half the
	 * parent's width while alpha falls from 0.8 to 0 over 10000 ms, then restarts from the start.
	 * Passing true makes each set's own interpolator drive both of its children.
	 */
	private void setAnimation() {
		ani1 = new AnimationSet(true);
		TranslateAnimation tras1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.5F,
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
		// Example: midway through a cycle, at 5000 ms, the view sits a quarter of the parent's
		// width to the right with alpha near 0.4.
		tras1.setDuration(10000);
		tras1.setRepeatMode(Animation.RESTART);
		tras1.setRepeatCount(Animation.INFINITE);
		AlphaAnimation alpha1 = new AlphaAnimation(0.8f, 0.0f);
		alpha1.setDuration(10000);
		alpha1.setRepeatMode(Animation.RESTART);
		alpha1.setRepeatCount(Animation.INFINITE);
		ani1.addAnimation(alpha1);
		ani1.addAnimation(tras1);
		imv_light1.startAnimation(ani1);

		ani2 = new AnimationSet(true);
		TranslateAnimation tras2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.5F,
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
		tras2.setDuration(10000);
		tras2.setRepeatMode(Animation.RESTART);
		tras2.setRepeatCount(Animation.INFINITE);
		ani2.addAnimation(tras2);
		AlphaAnimation alpha2 = new AlphaAnimation(0.8f, 0.0f);
		alpha2.setDuration(10000);
		alpha2.setRepeatMode(Animation.RESTART);
		alpha2.setRepeatCount(Animation.INFINITE);
		ani2.addAnimation(alpha2);
		imv_light2.startAnimation(ani2);

		ani3 = new AnimationSet(true);
		TranslateAnimation tras3 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.5F,
				Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
		tras3.setDuration(10000);
		tras3.setRepeatMode(Animation.RESTART);
		tras3.setRepeatCount(Animation.INFINITE);
		ani3.addAnimation(tras3);
		AlphaAnimation alpha3 = new AlphaAnimation(0.8f, 0.0f);
		alpha3.setDuration(10000);
		alpha3.setRepeatMode(Animation.RESTART);
		alpha3.setRepeatCount(Animation.INFINITE);
		ani3.addAnimation(alpha3);
		imv_light3.startAnimation(ani3);
	}

	@Override
	public void onClick(View v) {

		// Any view that is neither play nor share takes the last branch, which opens the apps
		// screen.
		if(v.getId() == R.id.bt_play) {
			Intent intent = new Intent(this, PlaylistActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.bt_share) {
			// Shares the app name, a message string and the download link for the current store
			// code through the inherited doShare.
			doShare(getString(R.string.app_name), getString(R.string.kakao_message), CommonUtil.getDownloadUrl(store_cd));
		}else{
			Intent intent = new Intent(this, AppsActivity.class);
			startActivity(intent);
		}

	}



	/**
	 * Sends plain text to one package only when CommonUtil reports an activity for it; the result
	 * comes back under requestCode.
	 */
	private void sendShareAppMsg(String msg, String pName, int requestCode) {
		if(CommonUtil.isAvailableIntent(this, pName)) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			intent.setPackage(pName);
			startActivityForResult(intent, requestCode);
		}else {
			showErrorMessage(getString(R.string.non_twitter));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the inherited count timer, then releases the billing connection that matches the
		// store code, and finally lets AdmsManager clean up.
		destroyCountTimer();

		// store_cd is "am" in this build, so only stopBindService ever runs here.
		if(store_cd.equals("sk")) {
			mPlugin.exit();
		}else if(store_cd.equals("am")) {
			stopBindService();
		}else if(store_cd.equals("ss") && mIapHelper != null) {
			mIapHelper.dispose();
		}
		AdmsManager.getInstance(this).onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// A true return means the ad popup handled back, so nothing else happens.
		if(!AdmsManager.getInstance(this).onClosePopup(this)) {
			// APPSDIALOG defaults to true, so the exit dialog shows until the week box is ticked;
			// after that the simple dialog is used until isWeekTime finds a week has passed since
			// WEEKTIME, when the exit dialog shows again.
			if(!spf.getBoolean(APPSDIALOG, true) && !isWeekTime()) {
				appSimpleFinish();
			}else {
				try {
					showExitDialog();
				} catch (Exception e) {
					logPrintStackTrace(e);
				}
			}
		}
	}

	private void appSimpleFinish() {
		if(dlgSimpleFinish == null) {
			dlgSimpleFinish = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.title_dialog_finish))
			.setPositiveButton(getString(R.string.error_button), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Calls the inherited onBackPressed directly, because this class's override
					// would open a dialog again instead of closing.
					MainActivity.super.onBackPressed();
				}
			})
			.setNegativeButton(getString(R.string.cancle), null);
		}
		dlgSimpleFinish.show();
	}

	// true once more than a week (in milliseconds) has passed since the stored time
	private boolean isWeekTime() {
		// With no stored time the default is now, so the sum lies a week ahead and the result is
		// false. Example: stored 0 and now 700000000 gives 604800000 < 700000000, which is true.
		return spf.getLong(WEEKTIME, calendar.getTimeInMillis()) + 604800000L < calendar.getTimeInMillis();
	}

	private void showExitDialog() {
		// The dialog and its views are built once; later calls only show it again.
		if(dialog_exit == null) {
			LinearLayout linear = (LinearLayout)View.inflate(this, R.layout.exit_dialog, null);

			list_apps = (GridView) linear.findViewById(R.id.list_dialog_apps);

			// Ten empty entries fill the grid until elseHandleMessage case WHAT_APPS replaces the list
			// contents through setRecommendedApps.
			for(int i = 0; i < 10; i++) {
				AppsDTO dto = new AppsDTO();
				dto.setApp_id("");
				dto.setApp_icon("");
				dto.setTitle("");
				dto.setContent("");
				dto.setStore_link("");
				dto.setDp_order("");
				arrApps.add(dto);
			}
			// The adapter is also created only once and wraps the same arrApps list.
			if(adtApps == null) {
				adtApps = new AppGridAdapter(this, R.layout.app_dialoglist, arrApps);
			}
			list_apps.setAdapter(adtApps);
			httpRecommendedApps(store_cd, lang_cd);
			list_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					openAppLink(arrApps.get(position));
				}
			});

			Button bt_exit = (Button) linear.findViewById(R.id.bt_exit);
			Button bt_cancel = (Button) linear.findViewById(R.id.bt_exit_cancle);
			TextView tv_week = (TextView) linear.findViewById(R.id.tv_week);
			final CheckBox ck_week = (CheckBox) linear.findViewById(R.id.check_week);

			bt_exit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Ticking the box stores APPSDIALOG as false and the current time as WEEKTIME,
					// which onBackPressed and isWeekTime read to choose the dialog.
					if(ck_week.isChecked()) {
						CommonUtil.setSharedPreferences(spf, APPSDIALOG, false);
						CommonUtil.setSharedPreferences(spf, WEEKTIME, calendar.getTimeInMillis());
					}
					dialog_exit.dismiss();
					finish();
				}
			});

			bt_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog_exit.dismiss();
				}
			});

			// Tapping the label flips the checkbox, so the text works as part of the box.
			tv_week.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(ck_week.isChecked()) {
						ck_week.setChecked(false);
					}else {
						ck_week.setChecked(true);
					}
				}
			});

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.title_dialog_finish));
			alert.setView(linear);
			dialog_exit = alert.create();
		}
		dialog_exit.show();
	}


	@Override
	protected void elseHandleMessage(Message msg) {
		super.elseHandleMessage(msg);
		// Only WHAT_APPS is handled here; setRecommendedApps updates arrApps through its adapter.
		switch(msg.what) {
		case WHAT_APPS:
			setRecommendedApps(arrApps, adtApps);
			break;
		}
	}
	
	/**
	 * The four popup callbacks are required by AdmsPopupListener and do nothing here.
	 */
	@Override
	public void onPopuoOpen() {
		
	}
	
	@Override
	public void onPopuoFailed() {
		
	}
	
	@Override
	public void onPopuoClosed() {
		
	}
	
	@Override
	public void onPopuoFinish() {
		
	}
}
