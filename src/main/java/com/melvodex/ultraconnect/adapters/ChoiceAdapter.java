package com.melvodex.ultraconnect.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvodex.ultraconnect.models.Tabs;

import java.util.ArrayList;

/**
 * List of the menu tabs that do not fit in the tab bar (the "more" list): each row shows the tab's
 * icon and text, and the row id is the tab's tag.
 */
public class ChoiceAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Tabs> mTabs;

    public ChoiceAdapter(Context context, ArrayList<Tabs> tabs) {
        this.mContext = context;
        this.mTabs = (tabs != null) ? tabs : new ArrayList<Tabs>();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Tabs getItem(int position) {
        return mTabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTabs.get(position).getTag();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        Tabs tab = getItem(position);
        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
        textView.setText(tab.getText());
        // Icons are drawables named by the tab; an unknown name falls back to "circle", as for the
        // tab bar.
        int resID = getDrawableId(tab.getIcon());
        if (resID == 0) {
            resID = getDrawableId("circle");
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(resID, 0, 0, 0);
        return convertView;
    }

    private int getDrawableId(String name) {
        if (name == null)
            return 0;
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }
}
