/*
 * Layers ads and in-app billing over BaseActivity for the screens that extend it. Banner and
 * interstitial read one network choice from getAd_type, while the purchase and the license check
 * both open NaverInappActivity for a result under REQUEST_INAPP. onActivityResult then saves the
 * purchase flag and calls setPayAfter, or shows the error that came back.
 */
package com.valnelin.forest;

import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adnetworks.AdView;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.skplanet.dodo.IapPlugin;
import com.valnelin.forest.util.CommonUtil;

/**
 * Adds the ad banners and the in-app purchase, run through NaverInappActivity, to the screens.
 */
public class AmViewActivity extends BaseActivity {
	/**
	 * Request code shared by startInapp, stopBindService and the filter in onActivityResult.
	 */
	public final static int REQUEST_INAPP = 1001;

	// The T-store and Samsung billing of other store builds; never created for store "am".
	protected IapPlugin mPlugin;
	protected SamsungIapHelper mIapHelper;

	/**
	 * Shows the banner of the network that getAd_type picks.
	 */
	protected void setAdControl() {
		showBanner(getAdNetwork());
	}

	protected void startAmazonAd() {
		showBanner("Amazon");
	}

	protected void showInterstitialView() {
		AdView.showInterstitial(this, getAdNetwork());
	}

	/**
	 * AD_TYPE_TAD picks "T-ad"; every other stored type falls back to "Adam".
	 */
	private String getAdNetwork() {
		return getAd_type(false) == AD_TYPE_TAD ? "T-ad" : "Adam";
	}

	/**
	 * addContentView stacks the banner above the current layout, full width and at its own height,
	 * pinned to the bottom; each call adds one more banner.
	 */
	private void showBanner(String network) {
		addContentView(new AdView(this, network), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	protected void startPurchase() {
		startInapp(NaverInappActivity.NAVER_PURCHASE);
	}

	/**
	 * Starts the license check unless a purchase is already stored.
	 */
	protected void registerInappParchase() {
		if (!isParchase()) {
			startInapp(NaverInappActivity.NAVER_PRODUCT);
		}
	}

	/**
	 * napType tells NaverInappActivity which flow to run; its result returns here under
	 * REQUEST_INAPP.
	 */
	private void startInapp(int napType) {
		Intent intent = new Intent(this, NaverInappActivity.class);
		intent.putExtra(NaverInappActivity.NAP_TYPE, napType);
		startActivityForResult(intent, REQUEST_INAPP);
	}

	/**
	 * Ends an in-app request that is still open.
	 */
	protected void stopBindService() {
		finishActivity(REQUEST_INAPP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_INAPP) {
			return;
		}
		// A purchase success and a license success are stored as the same flag, so
		// registerInappParchase skips the license check on later launches.
		if (resultCode == NaverInappActivity.NAIAP_SUCCESS || resultCode == NaverInappActivity.NAIAP_PRODUCT_SUCCESS) {
			CommonUtil.setSharedPreferences(spf, IS_PARCHASE, true);
			setPayAfter();
		} else if (resultCode == NaverInappActivity.NAIAP_ERROR) {
			showErrorMessage(data.getStringExtra(NaverInappActivity.ERRORMESSAGE));
		}
	}
}
