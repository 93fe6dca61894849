/*
 * Shows each CountryInfo's display name in a stock one-line list row.
 */
package com.pelrelio.activity.login;

import android.content.Context;
import android.widget.TextView;

import com.pelrelio.entity.CountryInfo;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Country names of the country picker.
 */
public class CountryAdapter extends CommonAdapter<CountryInfo> {

    /**
     * The caller's list is passed on as given, whereas updateData passes a new list.
     */
    public CountryAdapter(Context context, List<CountryInfo> countries) {
        super(context, countries, android.R.layout.simple_list_item_1);
    }

    public void updateData(List<CountryInfo> countries) {
        // The rows get a new list, so later changes to the caller's list do not reach them until
        // the next update.
        setData(new ArrayList<CountryInfo>(countries));
    }

    @Override
    public void convert(ViewHolder holder, CountryInfo country, int position) {
        ((TextView) holder.getRootView()).setText(country.getDisplayName());
    }
}
