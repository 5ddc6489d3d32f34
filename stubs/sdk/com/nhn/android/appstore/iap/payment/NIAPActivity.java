/*
 * Stand-in for the Naver App Store in-app purchase SDK, which is not published. No store answers
 * here and nothing is ever paid: a payment ends in an error, and the license list holds only what
 * a test has set with setLicense. It signs nothing.
 */
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NIAPActivity extends Activity {
	private static final Map<String, String> licenses = new HashMap<String, String>();

	/** For tests only: the status that the store reports for a product's license. */
	public static void setLicense(String productCode, String status) {
		licenses.put(productCode, status);
	}

	public static void clearLicenses() {
		licenses.clear();
	}

	protected void initialize(String appCode, String key) {
	}

	protected void requestPayment(String productCode, int price, String extra) {
		try {
			JSONObject error = new JSONObject().put("code", "NO_STORE")
					.put("message", "No app store answers here: " + productCode + " was not paid.");
			onError(new NIAPResult(NIAPResult.RequestType.PAYMENT, error.toString(), extra));
		} catch (JSONException e) {
			onError(null);
		}
	}

	protected void requestProductLicenses(ArrayList<String> productCodes) {
		try {
			JSONArray list = new JSONArray();
			for (String code : productCodes) {
				if (licenses.containsKey(code)) {
					list.put(new JSONObject().put("productCode", code).put("licenseStatusType", licenses.get(code)));
				}
			}
			String result = new JSONObject().put("licenses", list).toString();
			onReceivedLicenses(new NIAPResult(NIAPResult.RequestType.LICENSES, result, null));
		} catch (JSONException e) {
			onError(null);
		}
	}

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onError(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onPaymentCompleted(NIAPResult result);
}
