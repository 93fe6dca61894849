package com.pelrelio.activity.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelrelio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved accounts of the login screen's drop-down: names starting with the typed text, each with a delete icon.
 */
public class AccountAdapter extends BaseAdapter implements Filterable {

    public interface OnDeleteListener {
        /** position: index in the full account list */
        void onDelete(View view, int position);
    }

    private Context context;
    private List<String> accounts;
    private List<String> shown;
    private OnDeleteListener deleteListener;

    public AccountAdapter(Context context, List<String> accounts, OnDeleteListener deleteListener) {
        this.context = context;
        this.accounts = accounts;
        this.shown = new ArrayList<String>(accounts);
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_account, parent, false);
        }
        final String name = shown.get(position);
        ((TextView) convertView.findViewById(R.id.tv_account)).setText(name);
        convertView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onDelete(v, accounts.indexOf(name));
                }
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                List<String> list = new ArrayList<String>();
                for (String account : accounts) {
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
                shown = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
