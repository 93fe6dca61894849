/*
 * Renders the shared accounts as list rows, showing each user's name as converted by
 * FileNameUtils.toDisplayText in the row's text view. It reads from the list object passed to its
 * constructor, so an owner that changes that list and calls notifyDataSetChanged sees the change.
 * A row layout is inflated once and then reused through a UserHolder stored in the view's tag.
 */
package com.pelrelio.activity.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.utils.FileNameUtils;

import java.util.List;

/**
 * 分享用户适配器
 */
public class SharedUserAdapter extends BaseAdapter{

	private UserHolder holder;
	private List<XmSharedUserInfo> users;
	private BaseActivity activity;
	
	
	public SharedUserAdapter(List<XmSharedUserInfo> users,BaseActivity activity){
		this.users = users;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		// A null list gives zero rows.
		return users == null? 0:users.size();
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_share_user_info_list, null);
			holder = new UserHolder(convertView);
		}else{
			// The tag on a recycled view was set by the UserHolder constructor, so the cast always
			// finds the holder made at inflation.
			holder = (UserHolder) convertView.getTag();
		}
		
		// position comes from the list view within getCount, so it indexes an existing entry of
		// the shared list.
		XmSharedUserInfo user = users.get(position);
		holder.userInfo = user;
		if(user!=null){
			holder.accountText.setText(FileNameUtils.toDisplayText(user.getUsername()));
		}
		return convertView;
	}
	
	class UserHolder{
		private TextView accountText;
		@SuppressWarnings("unused")
		private ImageView deleteCheck;
		private Object userInfo;
		/**
		 * Finds both child views once and attaches itself as the view's tag, which getView relies
		 * on for recycled rows.
		 */
		public UserHolder(View v){
			accountText = (TextView) v.findViewById(R.id.tv_user_account);
			deleteCheck = (ImageView) v.findViewById(R.id.delete_check);
			v.setTag(this);
		}
	}
}
