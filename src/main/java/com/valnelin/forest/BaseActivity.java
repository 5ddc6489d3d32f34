/*
 * Serves as a shared base for the app's screens. On creation it reads the display into static
 * Width, Height and a scale factor _unit, opens the "forest" preferences and loads the language
 * code, which the later helpers rely on. The layout helpers use _unit to enlarge images and
 * buttons only when the screen is wider than the base background image. Two background threads
 * post form data over HTTP. One stores the server-chosen ad type and its fetch time in
 * preferences. The other keeps the raw body in mresult and signals mhandler, which handles
 * WHAT_ERROR and then passes every message to elseHandleMessage.
 */
package com.valnelin.forest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valnelin.forest.model.AppsDTO;
import com.valnelin.forest.util.CommonUtil;
import com.valnelin.forest.util.MCrypt;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	public final static String LOG = "BaseActivity";

	/**
	 * Width in pixels of the base drawable, replaced in setScreenOrientation; _unit is screen
	 * width over it, e.g. a 720-pixel portrait width over a 480-wide image gives 1.5.
	 */
	private static float BG_WIDTH = 480;
	public static float _unit = 1;
	public static float _density = 1;

	/**
	 * Message codes for mhandler; httpThread sends its own code on success and WHAT_ERROR on any
	 * failure.
	 */
	public final static int WHAT_ERROR = 0;
	public final static int WHAT_APPS = 1;
	public final static int WHAT_IMAGE_LOAD = 2;
	public final static int WHAT_IMAGE_ERROR = 3;
	public final static int WHAT_CLICK_LINK = 4;

	public static final String APPS_URL = "http://apps.maker.example";
	public static final String APPS_IMG = "/img/app_icon/";
	public static final String PREF_NAME = "forest"; 
	public static final String IS_PARCHASE = "is_parchase"; 
	public static final String WEEKTIME = "weektime"; 
	public static final String FULLAD_COUNT = "fullad_cound";
	public static final String RESULT = "result";
	public static final String CODE = "code";
	public static final String APPSDIALOG = "appsdialog";
	public static final String RSET = "rset";
	public static final String DEVICE_ID = "device_id";
	public static final String LANG_CD = "lang_cd";
	public static final String PTYPE = "ptype";
	public static final String KOR_LANG_CD = "ko";
	public static final String store_cd = "am";
	public static String lang_cd;
	public static final String STORE_CD = "store_cd"; 
	/**
	 * Portrait size in pixels; after setScreenOrientation, Width is always the shorter side.
	 */
	public static int Width;
	public static int Height;
	public BitmapFactory.Options optionJpg = new BitmapFactory.Options();
	/**
	 * Ad kinds stored under AD_TYPE; AD_TYPE_RANDOM (0) is also the default when nothing is
	 * stored, and getAd_type turns it into one of the other two.
	 */
	public int AD_TYPE_ADAM	= 1;
	public int AD_TYPE_TAD	= 2;
	public int AD_TYPE_RANDOM	= 0;
	public String AD_DATE	= "ad_date";
	public String AD_TYPE	= "prior";
	
	protected AdTypeThread 		mAdType;
	protected httpThread 		mhttp;
	
	public static int mSelect = 0;
	/**
	 * Static, so one timer is shared by all activities; destroyCountTimer cancels and clears it.
	 */
	public static CountDownTimer countTimer;
	public SharedPreferences 	spf = null;
	private AlertDialog.Builder alerterror;
	public static ArrayList<Activity> appList = new ArrayList<Activity>();
	public static long countTime = 0;
	protected MCrypt mcrypt = null;
	protected Calendar calendar  = Calendar.getInstance();
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before any content view is set, which is why it comes right after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setScreenOrientation();
		spf = getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
		// Static, so every activity created overwrites it with the same resource value.
		lang_cd = getString(R.string.lang_cd);

	}

    @Override
	protected void onStart() {
		super.onStart();
		// Analytics start here is paired with the stop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	private void setScreenOrientation() {

		Display dis = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		//device에 따라서 getWidth, getHeigth가 세로를 가로로 인식하는 경우가 있음.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {	
			// Here the older getWidth and getHeight calls are assigned crosswise; the swap below
			// brings either result to portrait form.
			Width = dis.getHeight();
			Height = dis.getWidth();
		} else {
			Point size = new Point();
			dis.getSize(size);
			Width = size.x;
			Height = size.y;
		}
		// Forces portrait values, e.g. 1280x720 becomes Width 720, Height 1280.
		if (Width > Height) {
			int temp = Width;
			Width = Height;
			Height = temp;
		}
		// The bitmap is decoded only to read its width and is recycled right after, so no pixels
		// are kept.
		Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.base, optionJpg);
		BG_WIDTH = img.getWidth();
		_unit = Width / BG_WIDTH;
		img.recycle();
		_density = getResources().getDisplayMetrics().density;
	}
    protected boolean isParchase(){
    	// False when the key has never been stored.
    	return spf.getBoolean(IS_PARCHASE, false);
    }

	
	protected void setPayAfter() {

	}

	/**
	 * 이미지는 가로.세로 비율을 유지한다.
	 * @param r_id
	 */
	public void setImageViewSize(int r_id) {
		// Only screens wider than the base image are scaled; at _unit 1 or below, the declared
		// layout sizes stay.
		if (_unit > 1)
			setImageViewSize(r_id, true, true);
	}
	/**
	 * 버튼은 테두리 까지 고려해서 가로.세로 전부 변경
	 * @param r_id
	 */
	public void setButtonSize(int r_id) {
		if (_unit > 1)
			setButtonSize(r_id, true, true);
	}


	public void setImageViewSize(int r_id, boolean resize_w, boolean resize_h) {
		// r_id must name an ImageView in the current layout, since getDrawable is called before
		// setViewSize checks for null.
		ImageView v = (ImageView) findViewById(r_id);
		setViewSize(v, v.getDrawable(), resize_w, resize_h);
	}
	
	
	/**
	 * background를 사용하는 경우.
	 * @param r_id
	 * @param resize_w
	 * @param resize_h
	 */
	public void setButtonSize(int r_id, boolean resize_w, boolean resize_h) {
		View v = findViewById(r_id);
		// Sizes come from the background drawable, so borders drawn in it scale too.
		setViewSize(v, v.getBackground(), resize_w, resize_h);
		
	}
	/**
	 * Scales layout size from the drawable's intrinsic size, truncating: a 100x40 drawable at
	 * _unit 1.5 gives 150x60. A side whose flag is false keeps its layout value.
	 */
	public void setViewSize(View v, Drawable img, boolean resize_w, boolean resize_h) {
		if (_unit > 1 && v != null && img != null) {
			ViewGroup.LayoutParams param = v.getLayoutParams();
			if (resize_w) {
				param.width = (int)(img.getIntrinsicWidth() * _unit);
			}
			if (resize_h) {
				param.height = (int)(img.getIntrinsicHeight() * _unit);
			}
			v.setLayoutParams(param);
		}
	}
	protected void showProgress(boolean b) {
		
	}
	
	/**
	 * Uses INVISIBLE, not GONE, so a hidden view still takes its space.
	 */
	protected int booleanToIntVisible(boolean toshow) {
		return toshow ? View.VISIBLE : View.INVISIBLE;
	}
	/**
	 * Hook that mhandler calls for every message after its own WHAT_ERROR step; subclasses
	 * override it to react to their request codes.
	 */
	protected void elseHandleMessage(Message msg) {

	}	
	/**
	 * Posts the form, parses the JSON body, and stores its integer under AD_TYPE and the current
	 * time under AD_DATE. Failures are only logged, so the stored values stay as they were.
	 */
	class AdTypeThread extends Thread {
		String  mResult ;
		String mAddr;
		List<NameValuePair> mPostParams;
		int mWhat = 0;
		/**
		 * Unlike httpThread, no device or store parameters are added, so this constructor posts an
		 * empty body.
		 */
		public AdTypeThread(String addr, int what) {
			mAddr = addr;
			mPostParams = new ArrayList<NameValuePair>();
			mWhat = what;
		}
		public AdTypeThread(String addr, List<NameValuePair> postParams, int what) {
			mAddr = addr;
			mPostParams = postParams;
			mWhat = what;
		}
		
		@Override
		public void run() {
			try{
				HttpClient client = new DefaultHttpClient(CommonUtil.getTimeoutHttpParams());
				HttpPost request =  new HttpPost(mAddr);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(mPostParams);
				request.setEntity(formEntity);				
				HttpResponse response = client.execute(request);
				
				mResult = EntityUtils.toString(response.getEntity());
				JSONObject record = new JSONObject(mResult);
				// getInt throws if the key is missing, which skips both writes below.
				int ad_type = record.getInt(AD_TYPE);
				CommonUtil.setSharedPreferences(spf, AD_TYPE, ad_type);
				// The stored time lets getAd_type skip refetching for a day.
				CommonUtil.setSharedPreferences(spf, AD_DATE,Calendar.getInstance().getTimeInMillis());
			} catch(Exception e){
				CommonUtil.logPrintStackTrace(e);
			}
		}
	}
	/**
	 * Maps a choice to milliseconds: 1 to 5 give 5, 10, 30, 60 and 120 minutes, and any other
	 * value, zero included, gives four hours (14,400,000 ms). The long suffix keeps the products
	 * in long arithmetic.
	 */
	public static long getTimerTime(int which) {
		Log.e(LOG, "mSelect : "+which);
		return which == 1 ? 5*60*1000l :   
			   which == 2 ? 10*60*1000l :   
		   	   which == 3 ? 30*60*1000l :
		   	   which == 4 ? 60*60*1000l :		   	   		   
		   	   which == 5 ? 120*60*1000l :4*60*60*1000l;
	}
	/**
	 * Does nothing when no timer exists.
	 */
	protected void destroyCountTimer() {
		if (countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
	}
	protected void showErrorMessage(String msg) {
	   	// The builder is made once and reused; each call resets the title and message and shows a
	   	// new dialog.
	   	if (alerterror == null) {
			alerterror = new AlertDialog.Builder(this);
			alerterror.setNegativeButton(getString(R.string.error_button), null);
    	 }
		alerterror.setTitle(getString(R.string.error_title));
	   	alerterror.setMessage(msg);
	   	alerterror.show();
	}
	protected void showErrorMessage(String title, String message) {
		// Shares the builder with the one-argument form, so whichever form runs first decides
		// whether its button is negative or positive.
		try {
		   	if (alerterror == null) {
			   alerterror = new AlertDialog.Builder(this)
	           						   .setPositiveButton(getString(R.string.error_button), null);
			}
		   	alerterror.setTitle(title)
			 		   .setMessage(message)
			 		   .show();
		} catch (Exception e) {
			logPrintStackTrace(e);
		}
	}	

	protected void logPrintStackTrace(Exception e){
		CommonUtil.logPrintStackTrace(e);
	}
	/**
	 * Posts its parameters, keeps the body in mresult, then sends its code to mhandler, which
	 * handles it on the thread that created the activity.
	 */
	class httpThread extends Thread {
		String mresult;
		String maddr;
		List<NameValuePair> postParams;
		int what;
		public httpThread(int what, String maddr) {
			this.what 			= what;
			this.maddr 			= maddr;
			this.postParams 	= new ArrayList<NameValuePair>();
			// Common parameters are appended to the list given, so a caller's list is changed.
			setCommonParam();
		}
		public httpThread(String maddr, List<NameValuePair> postParams, int what){
	        this.maddr 			= maddr;
	        this.postParams 	= postParams;
			this.what 			= what;
			setCommonParam();
	    }
		
		public void setCommonParam() {
			if (postParams != null) {
				postParams.add(new BasicNameValuePair(DEVICE_ID,	getDeviceid()));
				postParams.add(new BasicNameValuePair(PTYPE,		"2"));
				postParams.add(new BasicNameValuePair(STORE_CD,		store_cd));
			}
		}
		@Override
		public void run() {
			try {
				HttpClient client = new DefaultHttpClient(CommonUtil.getHttpTimeout());
				HttpPost request =  new HttpPost(maddr);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(postParams);
				request.setEntity(efe);
				HttpResponse response = client.execute(request);
				mresult = EntityUtils.toString(response.getEntity());
				// mresult is written before the message is sent, so the handler sees the whole
				// body.
				mhandler.sendEmptyMessage(what);
			} catch (Exception e) {
				// isEnded makes the WHAT_ERROR case finish the activity.
				isExited = true;
				isEnded = true;
				logPrintStackTrace(e);
				mhandler.sendEmptyMessage(WHAT_ERROR);
			}
		}		
	}
	
	protected String getDeviceid() {
		// Empty when no id has been stored.
		return spf.getString(DEVICE_ID, "");
	}
	/**
	 * True when the id has a character other than '0', e.g. "000" gives false and "0a0" true; null
	 * or empty gives false.
	 */
	private boolean isDeviceId(String id) {
		String digit;
		if (id != null && id.length() > 0) {
			for (int i = 0; i < id.length(); i++) {
				digit = id.substring(i, i+1);
				if (!"0".equals(digit)) {
					return true;
				}
			}
		}
		return false;
	}
	protected void httpRecommendedApps(String store, String lang) {
		// Path is lang then store, e.g. ("am", "ko") gives /apps/ko/am; setRecommendedApps reads
		// the answer once WHAT_APPS arrives.
		String url = APPS_URL + "/apps/" + lang + "/" + store;
		mhttp = new httpThread(WHAT_APPS, url);
		mhttp.start();
	}	
	protected void httpLinkApp(String app_id, String store, String lang) {
		// The path order is id, lang, store, which is not the parameter order; e.g. ("12", "am",
		// "ko") gives /click_link/12/ko/am.
		String url = "http://apps.example/apps/click_link/" + app_id + "/" + lang + "/" + store;
		mhttp = new httpThread(WHAT_CLICK_LINK, url);
		mhttp.start();
	}

	/**
	 * Records the click on a recommended app and opens its store link.
	 */
	protected void openAppLink(AppsDTO dto) {
		try {
			// The click is recorded on a background thread, and the link opens without waiting for
			// it.
			httpLinkApp(dto.getApp_id(), store_cd, lang_cd);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(dto.getStore_link()));
			// BROWSABLE plus a cleared component and selector leaves the system to
			// choose a browsable handler for the store link.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			startActivity(intent);
		}catch(Exception e){
			// Any failure, such as a bad URI or no activity for the link, shows a generic error.
			showErrorMessage(getString(R.string.error_screen));
		}
	}

	/**
	 * Replaces arrApps with the recommended apps of httpRecommendedApps' answer.
	 */
	protected void setRecommendedApps(ArrayList<AppsDTO> arrApps, BaseAdapter adtApps) {
		try {
			// Reads whatever thread mhttp holds, so this must follow WHAT_APPS; a null mhttp or
			// body ends in the catch.
			JSONObject js = new JSONObject(mhttp.mresult);
			JSONArray rset = js.getJSONArray(RSET);
			String img_url = js.getString("img_url");
			// An empty image base falls back to the default icon folder, and each icon is base
			// plus the record's file name.
			if(img_url.length() == 0) {
				img_url = "http://apps.example/img/app_icon/";
			}

			// Empties the existing list in place, then the adapter is told the data changed.
			arrApps.removeAll(arrApps);
			// Records keep the server's order; dp_order is stored as text and not used for sorting
			// here.
			for(int i = 0; i < rset.length(); i++) {
				JSONObject record = rset.getJSONObject(i);
				AppsDTO dto = new AppsDTO();
				dto.setApp_id(CommonUtil.getJsonString(record, "app_id"));
				dto.setApp_icon(img_url + CommonUtil.getJsonString(record, "app_icon"));
				dto.setTitle(CommonUtil.getJsonString(record, "title"));
				dto.setContent(CommonUtil.getJsonString(record, "content"));
				dto.setStore_link(CommonUtil.getJsonString(record, "store_link"));
				dto.setDp_order(CommonUtil.getJsonString(record, "dp_order"));
				arrApps.add(dto);
			}
			// Touches the adapter, so it belongs on the UI thread, where mhandler's callbacks run.
			adtApps.notifyDataSetChanged();
		} catch (Exception e) {
			CommonUtil.logPrintStackTrace(e);
			// A parsing error leaves the list with the records added so far.
			showErrorMessage(getString(R.string.error_network));
		}
	}
    protected Bitmap getImageFromURL( String image_file_name ) throws Exception{
		 // Builds the address from APPS_URL and APPS_IMG, not from the img_url the apps list
		 // returns.
		 InputStream is = new URL(APPS_URL + APPS_IMG +image_file_name).openStream();
		 Bitmap bit = BitmapFactory.decodeStream(is);
		 is.close();
		return bit;
	}
    /**
     * Starts a background refresh when init is true or over a day has passed since the stored
     * fetch time (0 means never), then returns the stored value without waiting for it. A stored
     * 0, or none, is resolved by a coin flip between AD_TYPE_TAD (2) and AD_TYPE_ADAM (1).
     */
    public int getAd_type(boolean init) {
    	long ad_date = spf.getLong(AD_DATE, 0);
    	long aday = 24*60*60*1000l;
    	long today = Calendar.getInstance().getTimeInMillis();
    	if (init || (today > (ad_date + aday) )) {
    		String url = APPS_URL + "/ad_type/" + lang_cd + "/" + store_cd + "/"+ getPackageName();
    		mAdType = new AdTypeThread(url, 0);
    		mAdType.start();
    	}
    	int ad_type = spf.getInt(AD_TYPE, AD_TYPE_RANDOM);
    	if (ad_type == AD_TYPE_RANDOM) {
        	if (CommonUtil.rnd.nextBoolean()) {
        		ad_type =  AD_TYPE_TAD;
        	} else {
        		ad_type = AD_TYPE_ADAM;
        	}    		
    	}
      	return ad_type;  
    	
    }
	/**
	 * Created with the activity, so it runs on that thread; when isEnded is set, the activity is
	 * finished before the error dialog is shown.
	 */
	Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WHAT_ERROR:
					if (isEnded) finish();
					showErrorMessage(getString(R.string.error_network));
					showProgress(false);
					break;	
			}
			elseHandleMessage(msg);
		}
	};
	/**
	 * Set by httpThread on failure; isEnded drives the finish in mhandler.
	 */
	protected boolean isExited = true;
	protected boolean isEnded = false;
}
