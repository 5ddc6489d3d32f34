/*
 * Supplies one playlist row per title in the forest_list string array and draws each row as
 * playable or locked. Before purchase only rows 0..8 are playable; once isParchase is true, every
 * row is. Each row view gets a Boolean tag with that result, which PlaylistActivity reads on click
 * to choose between playing the track and asking for a purchase.
 */
package com.valnelin.forest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valnelin.forest.util.CommonUtil;

public class PlaylistAdapter extends BaseAdapter {
    private String[] arr;
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener btEvent;

    /**
     * Public so that PlaylistActivity can update it after a purchase and then call
     * notifyDataSetChanged.
     */
    public boolean isParchase = false;

    public PlaylistAdapter(Context context, View.OnClickListener event, boolean isBuy) {
        this.context = context;
        this.btEvent = event;
        this.isParchase = isBuy;
        arr = context.getResources().getStringArray(R.array.forest_list);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return arr.length;
    }

    @Override
    public Object getItem(int position) {
        return arr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every branch below sets the icon, background, text color and tag
        // again. Otherwise a row could keep the look of the row it last showed.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playlist_item, parent, false);
        }

        TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        ImageButton btnListstate = (ImageButton) convertView.findViewById(R.id.bt_playmusic);

        if (isParchase) {
            CommonUtil.setBtnBackGround(btnListstate, context.getResources().getDrawable(R.drawable.bt_playstart));
            convertView.setBackgroundColor(context.getResources().getColor(R.color.non_color));
            tv_title.setTextColor(context.getResources().getColor(R.color.text_white));
            convertView.setTag(true);
        } else {
            // The first nine rows are free, matching the nine pages the player offers before
            // purchase.
            if (position < 9) {
                CommonUtil.setBtnBackGround(btnListstate, context.getResources().getDrawable(R.drawable.bt_playstart));
                convertView.setBackgroundColor(context.getResources().getColor(R.color.non_color));
                tv_title.setTextColor(context.getResources().getColor(R.color.text_white));
                convertView.setTag(true);
            } else {
                CommonUtil.setBtnBackGround(btnListstate, context.getResources().getDrawable(R.drawable.lock_icon_90));
                convertView.setBackgroundColor(context.getResources().getColor(R.color.text_lgray_alpar));
                tv_title.setTextColor(context.getResources().getColor(R.color.text_alpar));
                convertView.setTag(false);
            }
        }

        tv_title.setText(arr[position]);
        // A focusable button in the row would take the touch from the list. Keeping it unfocusable
        // lets onItemClick fire for the whole row.
        btnListstate.setFocusable(false);

        return convertView;
    }

}
