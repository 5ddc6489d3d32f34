/*
 * Lists the tracks and, when a row is tapped, opens the player screen if the adapter marked that
 * row playable, or shows a purchase dialog if it is locked. The Boolean tag that PlaylistAdapter
 * sets on each row decides between the two. After a purchase, setPayAfter passes the new state to
 * the adapter and redraws the rows. onCreate also counts screen opens in shared preferences to
 * pace a full-screen ad, then sets up the banner ads by store code.
 */
package com.valnelin.forest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valnelin.forest.util.CommonUtil;

/**
 * @ClassName PlaylistActivity
 * @Description 플레이리스트 액티비티
 */
public class PlaylistActivity extends AmViewActivity implements AdapterView.OnItemClickListener {
    private ListView list_rain;

    private ImageButton bt_back;

    private View.OnClickListener btEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bt_back) {
                finish();
            }
        }
    };

    private PlaylistAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appList.add(this);
        setContentView(R.layout.palylist);

        list_rain = (ListView) findViewById(R.id.list_rain);
        bt_back = (ImageButton) findViewById(R.id.bt_back);

        bt_back.setOnClickListener(btEvent);

        // Passing isParchase() here decides which rows are locked from the start.
        adapter = new PlaylistAdapter(this, btEvent, isParchase());
        list_rain.setAdapter(adapter);
        list_rain.setOnItemClickListener(this);

        setButtonSize(R.id.linear_title);
        setButtonSize(R.id.bt_back);

        if (!store_cd.equals("lg")) {
            // Unless store_cd is "lg", the counter cycles 0..4. The first four opens store 1 to 4,
            // and the fifth finds 4, resets it to 0 and shows the interstitial only when lang_cd
            // is KOR_LANG_CD.
            int count = spf.getInt(FULLAD_COUNT, 0);
            if (count < 4) {
                CommonUtil.setSharedPreferences(spf, FULLAD_COUNT, count + 1);
            } else {
                count = 0;
                if (lang_cd.equals(KOR_LANG_CD)) {
                    showInterstitialView();
                }
                CommonUtil.setSharedPreferences(spf, FULLAD_COUNT, count);
            }
        }
        
        if (store_cd.equals("az")) {
            startAmazonAd();
        } else {
            setAdControl();
        }

    }

    /*
     * 리스트 클릭 이벤트
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the Boolean the adapter sets on every row. The row index becomes the player's
        // starting track.
        if ((Boolean) view.getTag()) {
            Intent intent = new Intent(this, PlayForestActivity.class);
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            showParchaseDialog();
        }
    }

    /**
     * @Method showParchaseDialog 구매 팝업
     */
    private void showParchaseDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.parchase_title));
        dialog.setMessage(getString(R.string.parchase_msg));
        dialog.setPositiveButton(getString(R.string.parchase_cancle), null);
        dialog.setNegativeButton(getString(R.string.parchase), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startPurchase();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void setPayAfter() {
        super.setPayAfter();
        // The purchase state has changed, so the adapter's flag is refreshed and the rows are
        // rebuilt without their locks.
        adapter.isParchase = isParchase();
        adapter.notifyDataSetChanged();
    }
}
