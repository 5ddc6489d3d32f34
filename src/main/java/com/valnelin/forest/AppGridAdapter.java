/*
 * Fills grid cells from AppsDTO items, writing each title at once and fetching each icon on its
 * own thread. The downloaded bitmap comes back through the main-looper handler. The ImageView tag
 * set in getView decides whether the bitmap still belongs to that cell.
 */
package com.valnelin.forest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.forest.model.AppsDTO;
import com.valnelin.forest.util.CommonUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * One cell per recommended app: its icon, loaded off the main thread, and its title.
 */
public class AppGridAdapter extends ArrayAdapter<AppsDTO> {
	private int layout;
	private LayoutInflater inflater;
	/**
	 * Bound to the main looper, so bitmaps decoded on download threads are set on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AppGridAdapter(Context context, int layout, List<AppsDTO> list) {
		super(context, layout, list);
		this.layout = layout;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		AppsDTO dto = getItem(position);
		TextView tv_title = (TextView) convertView.findViewById(R.id.tv_app_title);
		ImageView imv_icon = (ImageView) convertView.findViewById(R.id.imv_app_icon);
		tv_title.setText(dto.getTitle());

		// The tag names the icon the cell waits for, so a recycled cell never shows an older one.
		imv_icon.setImageDrawable(null);
		imv_icon.setTag(dto.getApp_icon());
		if (dto.getApp_icon().length() > 0) {
			loadIcon(imv_icon, dto.getApp_icon());
		}
		return convertView;
	}

	/**
	 * There is no cache: every bind starts a fresh download thread.
	 */
	private void loadIcon(final ImageView imv, final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream is = new URL(url).openStream();
					final Bitmap bit = BitmapFactory.decodeStream(is);
					is.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(imv.getTag())) {
								imv.setImageBitmap(bit);
							}
						}
					});
				} catch (Exception e) {
					// On any failure the cell keeps its empty image.
					CommonUtil.logPrintStackTrace(e);
				}
			}
		}.start();
	}
}
