/*
 * Adapter that turns a list of WeatherInfo entries into one button per entry, each showing its
 * forecast day, hour, rain chance and temperature over a background image. getView recycles rows
 * through a holder stored in the view's tag, so the findViewById lookups happen only when a row is
 * first inflated. The list is kept by reference, so changes to it show after the adapter is
 * notified.
 */
package com.miribex.carryumbrellawidget;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class HorizontalListViewAdapter extends BaseAdapter {
    private ArrayList<WeatherInfo> mItem;
    LayoutInflater mInflater;
    Context mContext;
    int mResource;

    public HorizontalListViewAdapter(Context context, int resource, ArrayList<WeatherInfo> arrayList) {
        super();
        mContext = context;
        mResource = resource;
        mItem = arrayList;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItem.size();
    }

    @Override
    public Object getItem(int position) {
        return mItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HorizontalListHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and a
        // holder is attached to it; otherwise the cached holder is reused.
        if(convertView == null){
            convertView = mInflater.inflate(mResource, null);
            holder = new HorizontalListHolder();
            holder.llBack = convertView.findViewById(R.id.llBack);
            holder.btnImg = convertView.findViewById(R.id.btnImage);
            convertView.setTag(holder);
        }else{
            holder = (HorizontalListHolder) convertView.getTag();
        }

        holder.btnImg.setBackgroundResource(mItem.get(position).weatherTypeImg);
        float rainPro = mItem.get(position).rainProbablity;
        // Text colour steps by rain probability: 60 or more is red, 50 up to 60 and 25 up to 50
        // each use a fixed hex colour, and lower values use green; for example, 55 takes the
        // second branch.
        if (rainPro >= 60.0f) {
            holder.btnImg.setTextColor(Color.RED);
        }else if(rainPro >= 50.0f){
            holder.btnImg.setTextColor(Color.parseColor("#ffa500"));
        }else if(rainPro >= 25.0f) {
            holder.btnImg.setTextColor(Color.parseColor("#ffff00"));
        }else{
            holder.btnImg.setTextColor(Color.parseColor("#3CB371"));
        }
        // substring(6) keeps the date from index 6 on, and substring(0, 2) keeps the first two
        // time characters, so "1400" gives "14"; strings that are too short throw
        // StringIndexOutOfBoundsException.
        String showString = mItem.get(position).fcstDate.substring(6) + "일" +
                mItem.get(position).fcstTime.substring(0, 2) + "시" + "\n" +
                mItem.get(position).rainProbablity + "%" + "\n" +
                mItem.get(position).temperature + "℃";
        holder.btnImg.setText(showString);
        return convertView;
    }

    public class HorizontalListHolder{
        public LinearLayout llBack;
        public Button btnImg;
    }
}
