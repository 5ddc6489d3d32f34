/*
 * Handles push messaging for the app. On registration it stores the id under "gcm_id" in the
 * "sorum" preferences and posts it, encrypted, with the app name on a background HttpThread. Each
 * incoming message is queued with its context in a static synchronized list. A delayed signal to
 * mHandler later calls handleMessageHttp, which takes the oldest item and turns its JSON into a
 * notification and a toast. Each signal consumes at most one queued message.
 */
package com.valnelin.forest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.valnelin.forest.util.CommonUtil;
import com.valnelin.forest.util.GcmMessageQueue;
import com.valnelin.forest.util.HandlerMessageForHttpThread;
import com.valnelin.forest.util.MCrypt;
import com.valnelin.forest.util.ReferenceHandlerForHttpThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService implements HandlerMessageForHttpThread {

	/**
	 * Through mHandler, WHAT_SUCCESS builds a notification and WHAT_FAIL does nothing.
	 */
	private static final int WHAT_FAIL = 1;
	private static final int WHAT_SUCCESS = 0;
	
	private HttpThread mHttp;
	private ReferenceHandlerForHttpThread mHandler;	
	private SharedPreferences spf;
	protected MCrypt mcrypt = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The handler calls back handleMessageHttp on this service.
		mHandler = new ReferenceHandlerForHttpThread(this);		
		if (mcrypt == null) {
			mcrypt = new MCrypt();
		}
	}
	
	@Override
	protected void onRegistered(Context context, String reg_Id) {
		Log.e("", "Registered Success : " + reg_Id);
		// spf is also set in onMessage to a different file, so setDevice_id writes to whichever
		// was opened last.
		spf = getSharedPreferences("sorum", Context.MODE_PRIVATE);
		CommonUtil.setSharedPreferences(spf, "gcm_id", reg_Id);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The id is posted encrypted, while the stored copy stays plain.
		postParams.add(new BasicNameValuePair("gcm_id", CommonUtil.getEncryptString(reg_Id, false)));
		postParams.add(new BasicNameValuePair("app_id", "forest"));		        
		// The code is kept, but run only logs the body, so no reply reaches handleMessageHttp.
		mHttp = new HttpThread("http://service.maker.example/member/set_canonical_registration_id", postParams, WHAT_SUCCESS);
		mHttp.start();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("", "GCMIntentService::onError:" + errorId);
 	}

	// Override to handle recoverable errors such as service not available
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

		GcmMessageQueue msg = new GcmMessageQueue();
		spf = getSharedPreferences(BaseActivity.PREF_NAME, Context.MODE_PRIVATE);
		msg.setMessage(intent.getStringExtra("msg"));
		msg.setContext(context);
		// The context is kept with the message because the notification is built after the delay.
		messageQueue.add(msg);
		
		Log.e("", "GCMIntentService::onMessage:" + msg.getMessage());
		// Each message schedules its own signal five seconds later; several messages in that time
		// leave several signals, each removing one item, oldest first.
		mHandler.sendEmptyMessageDelayed(WHAT_SUCCESS, 5000);
	}

	public static final String APP_SCHEME = "kakao://gcm";
	private static final String MESSAGE = "message";
	private static final String TITLE = "title";
	private static final String APP_ID = "app_id";
	private static final String CONTENT = "content";
	private static final String LINK_URL =  "link_url";
	/**
	 * Static, so it outlives one service instance, and synchronized because onMessage adds while
	 * the handler removes.
	 */
	private static final List<GcmMessageQueue> messageQueue = Collections.synchronizedList(new ArrayList<GcmMessageQueue>());

	private void generateNotification() {
		Log.i("", "GCMIntentService::onMessage");
		try {
			// An empty queue does nothing.
			if (messageQueue.size() > 0) {
				GcmMessageQueue msg = messageQueue.remove(0);
				// The payload must be a JSON object; title, message, content and an optional
				// link_url are read from it.
				JSONObject record = new JSONObject(msg.getMessage());
				String title =	CommonUtil.getJsonString(record, TITLE);
				String message = CommonUtil.getJsonString(record, MESSAGE);
				String content = CommonUtil.getJsonString(record, CONTENT);
				String link_url = CommonUtil.getJsonString(record, LINK_URL);
				int icon = R.drawable.forest_icon_72;
				long when = System.currentTimeMillis();
				NotificationManager notificationManager = (NotificationManager) msg.getContext().getSystemService(
						NOTIFICATION_SERVICE);	
				// A tap opens the main screen unless link_url is non-empty, in which case it opens
				// that address instead.
				Intent notificationIntent = new Intent(msg.getContext(), MainActivity.class);
				if (link_url != null && link_url.length() > 0) {
					notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				// Request code 0 and no flags, so an equal intent that already has a pending
				// intent gets the existing one back.
				PendingIntent pIntent = PendingIntent.getActivity(msg.getContext(), 0, notificationIntent, 0);
				Notification notification;
				// Before HONEYCOMB, content becomes the ticker text and message the body; later
				// versions show content as the body.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					notification = new Notification(icon, content, when);
					notification.setLatestEventInfo(msg.getContext(), title, message, pIntent);
				}else {
					Notification.Builder builder = 
						new Notification.Builder(msg.getContext())
							.setContentTitle(title)
							.setContentText(content)
							.setContentIntent(pIntent)
							.setSmallIcon(icon)
							.setWhen(when);	
					
					// getNotification is used before JELLY_BEAN, where build is not available.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						notification = builder.getNotification();
					} else {
						notification = builder.build();
					}
						
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// The id is always 0, so each new notification replaces the one before.
				notificationManager.notify(0, notification);
				
				// Shows the title in brackets, then the message on a new line.
				Toast.makeText(msg.getContext(), "[" + title + "]" + '\n' + message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			CommonUtil.logPrintStackTrace(e);
		}
	}

	protected String getDeviceid() {
		// Always empty here, so device_id is posted blank.
		return "";
	}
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
	/**
	 * Stores the decrypted id only when rset is "0"; other codes leave it unchanged.
	 */
	protected void setDevice_id(String rset, String device_id) {
		if ("0".equals(rset)) {
			try {
				CommonUtil.setSharedPreferences(spf, BaseActivity.DEVICE_ID, decryptFor(device_id));
			} catch (Exception e) {
				CommonUtil.logPrintStackTrace(e);
			}
		}
	}	
	protected String decryptFor(String value) {
		// Stays empty if decryption fails, and setDevice_id then stores that empty value.
		String decode = "";
		try {
			decode = new String(mcrypt.decrypt(value));
		} catch (Exception e) {
			CommonUtil.logPrintStackTrace(e);
		}
		return decode;
	}			
	/**
	 * Posts like the activity's request thread but also sends lang_cd, which stays null until an
	 * activity has run onCreate; the body is only logged.
	 */
	class HttpThread extends Thread {
		String mResult;
		String mAddr;
		List<NameValuePair> mPostParams;
		int mWhat = 0;
		public HttpThread(String addr, int what) {
			mAddr = addr;
			mPostParams = new ArrayList<NameValuePair>();
			mWhat = what;
			setCommonParam();
		}
		public HttpThread(String addr, List<NameValuePair> postParams, int what) {
			mAddr = addr;
			mPostParams = postParams;
			mWhat = what;
			setCommonParam();
		}
		public void setCommonParam() {
			if (mPostParams != null) {
				mPostParams.add(new BasicNameValuePair(BaseActivity.DEVICE_ID, getDeviceid()));
				mPostParams.add(new BasicNameValuePair(BaseActivity.PTYPE, "2"));
				mPostParams.add(new BasicNameValuePair(BaseActivity.LANG_CD, BaseActivity.lang_cd));
				mPostParams.add(new BasicNameValuePair(BaseActivity.STORE_CD, BaseActivity.store_cd));
			}
		}
		@Override
		public void run() {
			try {
				HttpClient client = new DefaultHttpClient(CommonUtil.getHttpTimeout());
				HttpPost request =  new HttpPost(mAddr);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(mPostParams);
				request.setEntity(formEntity);
				HttpResponse response = client.execute(request);
				mResult = EntityUtils.toString(response.getEntity());
				Log.e("GCM", mResult);
			} catch (Exception e) {
				CommonUtil.logPrintStackTrace(e);		
			}
		}

	}


	@Override
	public void handleMessageHttp(Message msg) {
		switch (msg.what) {
			case WHAT_SUCCESS:
				generateNotification();
				break;
			case WHAT_FAIL:
				break;			
		}
	}
}
