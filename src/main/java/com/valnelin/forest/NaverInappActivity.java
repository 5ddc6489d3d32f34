/*
 * Drives one in-app purchase exchange through NIAPActivity and reports the outcome to its caller
 * with setResult. The nap_type extra picks the flow: NAVER_PRODUCT checks the license for the
 * fixed product code, and any other value starts a payment for it. onCreate initializes the SDK
 * and posts the chosen code to the handler 500 ms later, and handleMessageHttp then makes the
 * request. The SDK callbacks parse JSON results, set a result code and finish the activity.
 */
package com.valnelin.forest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.result.NIAPResult;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;
import com.valnelin.forest.util.HandlerMessageForHttpThread;
import com.valnelin.forest.util.ReferenceHandlerForHttpThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NaverInappActivity  extends NIAPActivity implements HandlerMessageForHttpThread {

	private int napType;
	private ReferenceHandlerForHttpThread mHandlerWeak;

	/**
	 * Used both as nap_type extra values and as handler message codes.
	 */
	public final static int NAVER_PURCHASE = 0;
	public final static int NAVER_PRODUCT = 1;

	/**
	 * Result codes returned to the calling activity.
	 */
	public final static int NAIAP_SUCCESS = 100;
	public final static int NAIAP_PRODUCT_SUCCESS = 101;
	public final static int NAIAP_ERROR = 102;
	public final static int NAIAP_PRODUCT_ERROR = 103;

	public final static String ERRORCODE = "errorcode"; 
	public final static String ERRORMESSAGE = "errormassage";

	public static final String NAP_TYPE = "nap_type";

	public static final String LICENSESTATUSTYPE = "licenseStatusType";

	public static final String PAYMENTSEQ = "paymentSeq"; 
	public static final String SIGNATURE = "signature";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize(APP_CODE, IAP_KEY_TEST);
		mHandlerWeak = new ReferenceHandlerForHttpThread(this);

		// The intent must carry extras, since getExtras is dereferenced at once; any nap_type
		// other than NAVER_PRODUCT means a purchase.
		napType = getIntent().getExtras().getInt(NAP_TYPE);
		if (napType == NAVER_PRODUCT) {
			// Posting with a delay runs the request from the handler after onCreate has returned.
			mHandlerWeak.sendEmptyMessageDelayed(NAVER_PRODUCT, 500);
		}else {
			mHandlerWeak.sendEmptyMessageDelayed(NAVER_PURCHASE, 500);
		}
	}

	//네이버 앱스토어에서 발급받은 APP CODE 와 KEY 값
	private final String APP_CODE = "YOUR_NAVER_APP_CODE";
	private final String IAP_KEY_TEST = "YOUR_NAVER_IAP_KEY";	

	//네이버 앱스토어에 등록된 상품 정보의 상품 코드
	private final String PRODUCT_CODE = "1000010619";

	/**
	 * 결제 요청 후 싸인 처리를 검증 하기 위한 공용키
	 */
	private final String base64PublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCFP/2eYgxctezuKPhITJa7qYjtbBW4Gw7d7vdc0wfBLMYyGiJovHZoCcVrMKAPcbJ/DPT3pZfuGhcO+nK/UgvmG1hc82u/061UMjFxlXCAfpfOrAMAjLfJW9V3T/YFU3T574OJW9Y+hiubXM+wOKclw95mnEXKUCpY4PLUmuwT4wIDAQAB";



	@Override
	public void onReceivedPaymentSeq(NIAPResult result) {
		try {
			// Only logs the payment key; no result is set and the activity stays open.
			JSONObject json = new JSONObject(result.getResult());
			String paymentKey = json.getString(PAYMENTSEQ);
			Log.e("", "결제 키 : " + paymentKey); 
		} catch (JSONException e) {
			e.printStackTrace();	
		}
	}

	@Override
	public void onReceivedReceipt(NIAPResult result) {
	}

	@Override
	public void onError(NIAPResult result) {
		// Both stay empty when result is null; if parsing fails, code keeps whatever was already
		// read and the message falls back to a localized certification error.
		String code = "";
		String errorMsg = "";
		if(result != null) {
			try {
				
				JSONObject json = new JSONObject(result.getResult());
				code = json.getString("code");
				errorMsg = json.getString("message");
				Log.e("" ,"errorCode : " + code);
				Log.e("" ,"errorMessage :" +errorMsg);
			}catch(Exception e) {
				errorMsg = getString(R.string.error_certify);
			}
		}	

		Intent intent = new Intent();
		intent.putExtra(ERRORCODE, code);
		intent.putExtra(ERRORMESSAGE, errorMsg);
		// Every path reaches this, so the caller always gets NAIAP_ERROR with both extras.
		setResult(NAIAP_ERROR, intent);
		finish();

	}

	@Override
	public void onReceivedProductInfos(NIAPResult result) {
	}

	@Override
	public void onReceivedLicenses(NIAPResult result) {
		try {
			String currentStatus = "";
			JSONObject json = new JSONObject(result.getResult());
			JSONArray licensesArr = json.getJSONArray("licenses");
			// Only the first license is checked; an empty array throws JSONException, and the
			// catch finishes without setting a result code.
			JSONObject licensesObj =  licensesArr.getJSONObject(0);
			currentStatus = licensesObj.getString(LICENSESTATUSTYPE); 
			// APPROVED gives NAIAP_PRODUCT_SUCCESS, and any other status gives
			// NAIAP_PRODUCT_ERROR.
			if(currentStatus.equals("APPROVED")){	
				
				setResult(NAIAP_PRODUCT_SUCCESS);
			
			}else {
				
				setResult(NAIAP_PRODUCT_ERROR);
				}
			finish();
		} catch (JSONException e) {
			finish();
			e.printStackTrace();

		}
	}
	
	@Override
	public void onPaymentCanceled(NIAPResult result) {
		finish();
	}

	@Override
	public void onPaymentCompleted(NIAPResult result) {
		try {
			// The signature comes from the extra value's JSON, while the signed data is the result
			// string; verify checks both against the embedded public key.
			JSONObject json = new JSONObject(result.getExtraValue());
			String  sign = json.getString(SIGNATURE);

			boolean isVerified = AppstoreSecurity.verify(base64PublicKey, result.getResult(), sign); 

			// Only a verified payment sets NAIAP_SUCCESS and closes the activity.
			if(isVerified) {
				setResult(NAIAP_SUCCESS);
				finish();
			}

		} catch (JSONException e) {
			Log.e("security", "인증 정보를 파싱하는 도중 오류 발생", e);
		}
	}


	/**
	 * Joins a label with the request type, result and extra value into one text, which is logged
	 * and shown as a short toast; a null result prints nothing.
	 */
	private void printResult(String message, NIAPResult result) {
		if (result != null) {
			String msgLog = "[ " + message + " ]";
			String typeLog = "Request Type : " + result.getRequestType().getDesc();
			String detailLog = "Result Detail : " + result.getResult();
			String valueLog = "Extra Value : " + result.getExtraValue();

			Log.e("", msgLog + "\n" + typeLog + "\n" + detailLog + "\n" + valueLog);
			Toast.makeText(this, msgLog + "\n" + typeLog + "\n" + detailLog + "\n" + valueLog, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void handleMessageHttp(Message msg) {
		if(msg.what == NAVER_PURCHASE) {
			requestPayment(PRODUCT_CODE, 1900, "extra");
		}else if(msg.what == NAVER_PRODUCT)  {
			// The license query takes a list, which here holds only the one product code.
			ArrayList<String> productCodes = new ArrayList<String>();
				productCodes.add(PRODUCT_CODE);
				requestProductLicenses(productCodes);
		}
	}
}
