/*
 * Plays forest sound tracks from the app's assets while a swipeable pager shows a matching
 * background for each one. The pager holds three copies of the track pages, and onPageSelected
 * keeps it in the middle copy. Each selected page sets position, updates the title and calls
 * startMusic, which replaces the single static MediaPlayer. When a track completes, the play mode
 * picks the next index and moves the pager, so the track change runs through onPageSelected. A
 * phone state listener pauses playback around calls, and an optional countdown finishes every
 * activity in appList when it runs out.
 */
package com.valnelin.forest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.forest.util.CommonUtil;

public class PlayForestActivity extends AmViewActivity implements View.OnClickListener {

    private ViewPager pager;

    /**
     * Static, so one player is shared by every instance of this activity. startMusic and onDestroy
     * each stop, release and null it before it is replaced or dropped.
     */
    public static MediaPlayer mPlayer = null;

    private ImageButton bt_music, bt_timer, bt_back, bt_playtype;

    private TextView tv_title;

    private String[] forestMusic;
    private String[] forestTitle;

    /**
     * Play modes, cycled 0 -> 1 -> 2 -> 0 by the play type button. Repeat makes the player loop;
     * the other two let onCompletion choose the next track.
     */
    private final int PLAY_REPEAT = 0;
    private final int PLAY_ORDER = 1;
    private final int PLAY_RANDOM = 2;
    private int playType = PLAY_REPEAT;

    /**
     * Index 0..PAGERSIZE-1 of the track now playing. It starts from the intent extra and changes
     * on page selection and in order mode on completion.
     */
    private int position;

    private TextView tv_timer;

    private TelephonyManager telephonyManager;
    private MyPhoneStateListener phoneListener;

    /**
     * Number of distinct tracks: 18 when purchased and 9 otherwise. It is set in onCreate before
     * the adapter is built, because getCount and all the modulo math depend on it.
     */
    private int PAGERSIZE = 9;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appList.add(this);

        setContentView(R.layout.playforest);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        bt_music = (ImageButton) findViewById(R.id.bt_music_state);
        bt_timer = (ImageButton) findViewById(R.id.bt_timer);
        bt_back = (ImageButton) findViewById(R.id.bt_back);
        bt_playtype = (ImageButton) findViewById(R.id.bt_playtype);
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_timer = (TextView) findViewById(R.id.tv_timer);

        Bundle bd = getIntent().getExtras();
        // PlaylistActivity launches only rows it has tagged playable. Before purchase those are
        // rows 0..8, which fits PAGERSIZE 9.
        position = bd.getInt("position");

        // 뷰페이저 생성
        pager = (ViewPager) findViewById(R.id.view_paper);

        if (isParchase()) {
            PAGERSIZE = 18;
        } else {
            PAGERSIZE = 9;
        }

        PagerAdapterClass adapter = new PagerAdapterClass(this);
        pager.setAdapter(adapter);
        // Starts on the first copy of the pages. The listener is attached afterwards, so this jump
        // fires no onPageSelected, and the startMusic call below plays the first track instead.
        pager.setCurrentItem(position);

        pager.setOnPageChangeListener(pageListener);

        // Entries of both arrays are indexed by the same track number. forestMusic holds asset base
        // names; ".ogg" is appended when opening them.
        forestMusic = getResources().getStringArray(R.array.forest_title);
        forestTitle = getResources().getStringArray(R.array.forest_list);

        tv_title.setText(forestTitle[position]);

        bt_music.setOnClickListener(this);
        bt_timer.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        bt_playtype.setOnClickListener(this);

        // Selected means the user wants sound. The music button and the call listener both read
        // this flag.
        bt_music.setSelected(true);

        setButtonSize(R.id.linear_title);
        setButtonSize(R.id.bt_back);
        setButtonSize(R.id.bt_music_state);
        setButtonSize(R.id.bt_timer);
        setButtonSize(R.id.bt_playtype);

        startMusic(position);

        phoneListener = new MyPhoneStateListener();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Unregistered with LISTEN_NONE in onDestroy.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        if (store_cd.equals("az")) {
            startAmazonAd();
        } else {
            setAdControl();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A countdown that is still running is replaced by a new one, starting from countTime, the
        // remaining milliseconds stored on its last tick.
        if (countTimer != null) {
            setCountTimer(countTime);
        }
    }

    /**
     * @param num 배경이미지 변경
     * @Method setForestBackground
     */
    @SuppressWarnings("deprecation")
    private void setForestBackground(ImageView imv, int num) {

        // The drawable id is forest_bg_00's plus num, so the backgrounds must keep consecutive ids
        // in track order, one for each index 0..PAGERSIZE-1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            imv.setBackgroundDrawable(getResources().getDrawable(R.drawable.forest_bg_00 + num));
        } else {
            imv.setBackground(getResources().getDrawable(R.drawable.forest_bg_00 + num));
        }
    }

    /**
     * @Method startMusic
     * @param num 뮤직시작
     */
    private void startMusic(int num) {
        try {
            // Stopping and releasing the old player first keeps only one track audible and frees
            // its native resources.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer = null;
            }
            // openFd works only for assets stored uncompressed in the package. If opening or
            // prepare throws, the catch below leaves mPlayer either null or unstarted.
            AssetFileDescriptor assetDescriptor = this.getAssets().openFd(forestMusic[num] + ".ogg");
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(assetDescriptor.getFileDescriptor(), assetDescriptor.getStartOffset(),
                    assetDescriptor.getLength());
            assetDescriptor.close();
            // A new MediaPlayer does not loop, so looping is switched on only in repeat mode.
            // startPlayType adjusts it later on the live player.
            if (playType == PLAY_REPEAT)
                mPlayer.setLooping(true);
            mPlayer.setOnCompletionListener(mOnCompletionListener);
            // prepare is synchronous, so start can follow it directly.
            mPlayer.prepare();

            mPlayer.start();
            Log.e(LOG, "music length : " + mPlayer.getDuration());

        } catch (Exception e) {
        }
    }

    /*
     * 음악 완료 리스너
     */
    MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // In repeat mode the player loops itself, so nothing is chosen here.
            if (playType == PLAY_REPEAT) {

            } else {

                if (playType == PLAY_ORDER) {
                    // Order mode wraps around: with PAGERSIZE 9, position 8 goes to 0 and 3 goes
                    // to 4. The pager jump then reaches onPageSelected, which starts the track.
                    if (position == PAGERSIZE - 1) {
                        position = 0;
                    } else {
                        position++;
                    }
                    pager.setCurrentItem(position);
                } else {
                    // Draws again until the index differs from the current track, so random mode
                    // never repeats a track back to back. position is updated afterwards in
                    // onPageSelected.
                    int rndPosition = 0;
                    do {
                        rndPosition = CommonUtil.rnd.nextInt(PAGERSIZE);
                        if (position != rndPosition) {
                            break;
                        }
                    } while (position == rndPosition);

                    pager.setCurrentItem(rndPosition);
                }

            }

            Log.e("", "mOnCompletionListener");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }

        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_music_state) {

            // 음악 Play 버튼
            if (bt_music.isSelected()) {
                // 음악 출력 중지
                bt_music.setSelected(false);
                // Pausing keeps the playback point, so start resumes the same track.
                if (mPlayer.isPlaying())
                    mPlayer.pause();
            } else {
                // 음악 출력 시작
                bt_music.setSelected(true);
                if (!mPlayer.isPlaying())
                    mPlayer.start();
            }
        } else if (v.getId() == R.id.bt_back) {
            // 뒤로 가기
            finish();

        } else if (v.getId() == R.id.bt_timer) {
            // 타이머
            showTimerDialog();

        } else if (v.getId() == R.id.bt_playtype) {

            // 재생 형식
            if (playType == PLAY_RANDOM) {
                // Wraps PLAY_RANDOM back to PLAY_REPEAT. The other modes step up by one because
                // the constants are consecutive.
                playType = PLAY_REPEAT;

            } else {
                playType++;
            }
            startPlayType();
        }
    }

    /*
     * 플레이 시작 형식
     */
    private void startPlayType() {
        String msg = "";
        // Applies the new mode to the player that is already running. Looping is on only for
        // repeat, so order and random reach onCompletion at the end of the track.
        if (playType == PLAY_REPEAT) {
            CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_repeat));
            msg = getString(R.string.repeat_msg);
            mPlayer.setLooping(true);
        } else {
            mPlayer.setLooping(false);
            if (playType == PLAY_ORDER) {
                CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_playorder));
                msg = getString(R.string.playorder_msg);

            } else {
                CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_random));
                msg = getString(R.string.random_msg);
            }
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /*
     * 타이머 세팅
     */
    private void showTimerDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.timer_title));

        // mSelect keeps the last row tapped, so the dialog reopens with it checked. It changes on
        // any row tap, even if the dialog is then cancelled.
        alert.setSingleChoiceItems(R.array.timer, mSelect, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e(LOG, "1111");
                mSelect = which;
            }
        });

        alert.setPositiveButton(getString(R.string.start), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 타이머 시작
                if (mSelect == 0) {
                    // Choice 0 cancels any countdown and hides its label. Other choices show the
                    // label and restart the countdown from getTimerTime(mSelect) milliseconds.
                    destroyCountTimer();
                    if (tv_timer.isShown()) {
                        tv_timer.setVisibility(View.GONE);
                    }
                } else {
                    if (!tv_timer.isShown()) {
                        tv_timer.setVisibility(View.VISIBLE);
                    }
                    setCountTimer(getTimerTime(mSelect));
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancle), null);
        alert.show();
    }

    /*
     * 카운트 타이머
     */
    private void setCountTimer(long time) {
        // Cancels any earlier timer first, so two countdowns never run at once.
        destroyCountTimer();
        countTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countTime = millisUntilFinished;
                // Splits the remaining time into hours, minutes and seconds. For example,
                // 5,400,000 ms is 5400 s and shows as 01:30:00.
                String timer = String.format("%02d:%02d:%02d", (millisUntilFinished / 1000) / 60 / 60,
                        ((millisUntilFinished / 1000) / 60) % 60, (millisUntilFinished / 1000) % 60);
                tv_timer.setText("  |  " + timer);
            }

            @Override
            public void onFinish() {
                countTimer.cancel();
                countTimer = null;

                // When time is up, this finishes each activity in appList, which every screen
                // joins in onCreate. This activity's onDestroy then releases the player.
                for (int i = 0; i < appList.size(); i++) {
                    appList.get(i).finish();
                }
            }
        };

        countTimer.start();
    }

    /**
     * @ClassName MyPhoneStateListener
     * @Description 전화 수신 시 처리될 리스너
     */
    public class MyPhoneStateListener extends PhoneStateListener {

        /**
         * Pauses on ringing or off-hook and starts playback when the line turns idle, nothing is
         * playing and the user has not paused it, so music stays paused through the call.
         */
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // PHONE_STATE_IDLE 전화가 울리지 않을 때, otherwise
                // 전화가 울릴 때로 분류됨
                if (bt_music.isSelected() && !mPlayer.isPlaying()) {
                    mPlayer.start();
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                // Pauses instead of stopping, so the IDLE case can resume from the same point.
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                break;
            }
        }
    }

    /**
     * @ClassName PagerAdapterClass
     * @Description Viewpager Adapter
     */
    private class PagerAdapterClass extends PagerAdapter {
        private Context context;

        public PagerAdapterClass(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Three copies of every track page let the user swipe either way from the middle copy.
            // onPageSelected moves back to the middle after each change.
            return PAGERSIZE * 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is its ImageView, since instantiateItem returns the view itself.
            return view == obj;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Pages map to tracks by modulo: with PAGERSIZE 9, page 20 shows background 2.
            int num = position % PAGERSIZE;

            ImageView imv = new ImageView(context);
            setForestBackground(imv, num);

            // Added to the pager field, which is the ViewPager passed in as container.
            pager.addView(imv);

            return imv;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            pager.removeView((View) object);
        }

    }

    /*
     * 뷰페이저 페이지 변경 이벤트
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            final int num = pos % PAGERSIZE;
            // Keeps the pager in the middle copy without animation. With PAGERSIZE 9, page 3 jumps
            // to 12 and page 20 to 11, and both still show the same track.
            if (pos < PAGERSIZE) {
                pager.setCurrentItem(PAGERSIZE + pos, false);
            } else if (pos >= PAGERSIZE * 2) {
                pager.setCurrentItem(pos - PAGERSIZE, false);
            }

            // Every page change starts playback and marks the button as playing. position follows
            // the shown track, so the play modes continue from it.
            position = num;
            bt_music.setSelected(true);
            startMusic(num);
            tv_title.setText(forestTitle[num]);
        }

        @Override
        public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

}
