package com.pelrelio.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelrelio.entity.CountryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Country names of the country picker.
 */
public class CountryAdapter extends BaseAdapter {
    private Context context;
    private List<CountryInfo> countries;

    public CountryAdapter(Context context, List<CountryInfo> countries) {
        this.context = context;
        this.countries = countries;
    }

    public void updateData(List<CountryInfo> countries) {
        this.countries = new ArrayList<CountryInfo>(countries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public CountryInfo getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(countries.get(position).getDisplayName());
        return convertView;
    }
}
