/*
 * Keeps two lists. One is the caller's full account list, held by reference. The other is the
 * shown copy inside the base adapter, which the filter replaces with the matches. Deleting reports
 * the name's index in the full list, so the caller can remove it from its own list.
 */
package com.pelrelio.activity.login;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved accounts of the login screen's drop-down: names starting with the typed text, each with a delete icon.
 */
public class AccountAdapter extends CommonAdapter<String> implements Filterable {

    public interface OnDeleteListener {
        /** position: index in the full account list */
        void onDelete(View view, int position);
    }

    /**
     * The caller's list itself; filtering and delete positions both read it, so the caller's
     * changes show at the next filter.
     */
    private List<String> accounts;
    private OnDeleteListener deleteListener;

    /** Shows all accounts until a filter narrows them. */
    public AccountAdapter(Context context, List<String> accounts, OnDeleteListener deleteListener) {
        // The base adapter gets a separate list, so setData during filtering leaves the caller's
        // list alone.
        super(context, new ArrayList<String>(accounts), R.layout.item_account);
        this.accounts = accounts;
        this.deleteListener = deleteListener;
    }

    @Override
    public void convert(ViewHolder holder, final String name, int position) {
        holder.<TextView>findView(R.id.tv_account).setText(name);
        holder.findView(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    // indexOf gives the first equal name in the full list; with duplicates that is
                    // the first one, and -1 if the name is no longer there.
                    deleteListener.onDelete(v, accounts.indexOf(name));
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                List<String> list = new ArrayList<String>();
                for (String account : accounts) {
                    // Case-insensitive prefix match, e.g. typed "ab" keeps "abc" and "ABD" but not
                    // "cab"; a null prefix keeps every account.
                    if (prefix == null || account.toLowerCase().startsWith(prefix.toString().toLowerCase())) {
                        list.add(account);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the shown rows change; accounts stays whole, so the next filter starts
                // again from all of them.
                setData((List<String>) results.values);
            }
        };
    }
}
