/*
 * Binds an array of strings to list rows, each showing its string and a check image that is
 * visible only when the parallel checked list holds true at the same index. getView inflates a row
 * layout once, stores its two child views in an ItemHolder attached as the view's tag, and on
 * later calls recovers the holder from a recycled view instead of searching the layout again.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;

import java.util.ArrayList;

public class CheckableListAdapter extends BaseAdapter{

	private Activity activity;
	/**
	 * Reassigned on every getView call, so it only ever refers to the holder of the row currently
	 * being bound.
	 */
	private ItemHolder holder;
	private String[] items;
	private ArrayList<Boolean> checked;

	public CheckableListAdapter(String[] items,ArrayList<Boolean> checked,Activity activity) {
		this.items = items;
		this.activity = activity;
		this.checked = checked;
	}

	@Override
	public int getCount() {
		// A null array gives zero rows, so the list asks for no positions and getItem is never
		// indexed.
		return items == null?0:items.length;
	}
	@Override
	public Object getItem(int position) {
		return items[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_device_lan_time_setting,null);
			holder = new ItemHolder();
			holder.text = (TextView) convertView.findViewById(R.id.tv_item);
			holder.check = (ImageView) convertView.findViewById(R.id.iv_item);
			convertView.setTag(holder);
		}else{
			holder = (ItemHolder) convertView.getTag();
		}
		// A row handed out while items is null is returned without any text or check state
		// applied.
		if(items == null){
			return convertView;
		}
		holder.text.setText(items[position]);
		// checked is indexed by the same position as items, so it needs at least as many entries;
		// a null entry would throw when unboxed.
		if(checked.get(position)){
			holder.check.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the image's space, so the text stays in the same
			// place whether the row is checked or not.
			holder.check.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	class ItemHolder{
		private TextView text;
		private ImageView check;
	}
}
