/*
 * Lists the accounts a camera is shared with, adds new accounts, and removes them after the user
 * confirms. Each change goes through an AccountHolder call whose callback either posts a message
 * to ShareUserHandler or queries the list again. The handler refills sharedUsers in place and
 * refreshes SharedUserAdapter, which was built on that same list object. A successful add or
 * remove does not change the list directly; it calls queryShareUsers, and the server's answer
 * becomes the new list.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorHandler;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmSharedUserInfo;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享设备
 */
public class ShareDeviceActivity extends BaseActivity implements ErrorHandler {

	/**
	 * Read from the "cameraid" extra and sent with every query, share and delete call; -1 when the
	 * extra is absent.
	 */
	private int cameraId = -1;
    private String uuid;
    private ImageButton titleButton;
	private SharedUserAdapter adapter;
	private TextView emptyView;
	private ListView listView;
	/**
	 * The adapter holds this exact instance, so it is refilled with clear/addAll and never
	 * replaced, or the adapter would keep showing the old list.
	 */
	private List<XmSharedUserInfo> sharedUsers = new ArrayList<>();
	private MessageDialog reminderDialog;

	private MessageDialog addUserDialog;
	private ShareUserHandler handler;

	/**
	 * Runs on the thread that built it, so list and view changes posted from network callbacks
	 * happen there; the weak reference is handed to onMessage as its first argument.
	 */
	private class ShareUserHandler extends WeakHandler<ShareDeviceActivity> {

		public ShareUserHandler(ShareDeviceActivity owner) {
			super(owner);
		}

		@Override
		public void onMessage(ShareDeviceActivity shareDeviceActivity, Message msg) {
			switch (msg.what) {
			// The posted list replaces the current contents and decides whether the list or the
			// "no shared user" text is shown.
			case 100:// 查询
				List<XmSharedUserInfo> users = (List<XmSharedUserInfo>) msg.obj;
				sharedUsers.clear();
				sharedUsers.addAll(users);
				if (sharedUsers.size() <= 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
			// arg1 is the index to remove, and the same empty or non-empty switch of views
			// follows.
			case 102:// 移除
				int pos = msg.arg1;
				sharedUsers.remove(pos);
				if (sharedUsers.size() <= 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case 103:// 错误
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// Returns instead of breaking, so the adapter is not notified and keeps its old
				// rows behind the empty text.
				return;
			default:
				return;
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device);
		// Leaves at once when no account is signed in, before any view or handler is set up.
		if (AccountHolder.xmGetCurAccount() == null) {
			finish();
			return;
		}
		Intent intent = getIntent();
		if (null != intent) {
            cameraId = intent.getExtras().getInt("cameraid", -1);
            uuid = intent.getExtras().getString("uuid");
		}

		// The handler has to exist before initViews, because initViews starts a query whose
		// callback posts to it.
		LogUtil.debug("AAAAAAAAAA", "ShareDeviceActivity   mCameraId:" + cameraId + ",mUuId:" + uuid);
		handler = new ShareUserHandler(this);
		initViews();
		initListeners();
		setErrorHandler(this);
	}

	private void initViews() {
		setBarTitle(R.string.share_device);
		emptyView = (TextView) findViewById(R.id.no_share_user);
		listView = (ListView) findViewById(R.id.listview_share_dev);
		titleButton = (ImageButton) findViewById(R.id.imgbtn_common_title);
		titleButton.setOnClickListener(this);
		adapter = new SharedUserAdapter(sharedUsers, this);
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.listview_selector);
		// Runs on every start of the screen, so the list is always loaded from the server rather
		// than saved state.
		queryShareUsers();
	}

	/**
	 * 设置监听
	 */
	protected void initListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The username is read when the row is tapped, and removal later looks the id up
				// by that name, not by position alone.
				final String userName = sharedUsers.get(position).getUsername();
				reminderDialog = createMessageDialog(R.string.reminder, R.string.delete_shared_user,
						null, null, new ConfirmListener() {
							@Override
							public void onConfirm() {
								removeShareUser(position, userName);
							}
						}, null);
				reminderDialog.show();
			}
		});
	}

	/**
	 * 显示添加的对话框
	 */
	private void showAddUserDialog() {
		addUserDialog = new MessageDialog(this);
		// The input field starts empty and accepts up to 64 characters.
		addUserDialog.showInput(true, "", 64, null, null).setTitleText(R.string.add_shared_users)
				.setConfirmButton(R.string.confirm, new ConfirmListener() {
					@Override
					public void onConfirm() {
						// A loading indicator covers the check and the request and is hidden on
						// each path that stops, or in addShareUser's callbacks.
						showLoading();
						if (!isValidAccount(addUserDialog.getInputText().toString())) {
							hideLoading();
							return;
						}
						// Sharing again with an account already in the shown list is refused
						// locally with a toast and no request.
						if (isAccountNotShared(addUserDialog.getInputText())) {
							addShareUser(addUserDialog.getInputText());
						} else {
							hideLoading();
							ToastUtil.show(ShareDeviceActivity.this, R.string.safe_name_already_exist);
						}
					}
				});
		addUserDialog.show();
	}

	/**
	 * 验证账号的合法性
	 * 
	 * @param account
	 */
	private boolean isValidAccount(String account) {
		return true;
	}

	/**
	 * 判断账号是否被共享了
	 * 
	 * @param accountName
	 */
	private boolean isAccountNotShared(String accountName) {
		for (int i = 0; i < sharedUsers.size(); i++) {
			// Exact, case-sensitive comparison with each loaded username; for example "Bob" does
			// not match "bob".
			if (accountName.equals(sharedUsers.get(i).getUsername())) {
				return false;
			}
		}
		return true;

	}

	@Override
	protected void onViewClick(int vId) {
		switch (vId) {
		case R.id.btn_bar_back:
			onBackPressed();
			break;
		case R.id.imgbtn_common_title:
			showAddUserDialog();
			break;
        default:
            break;
		}
	}

	@Override
	public boolean handleErrorCode(int sId, int errCode) {
		int res_Id = 0;
		switch (errCode) {
		case 102:// 用户不存在
			res_Id = R.string.shared_device_failed_no_user;
			break;
		case 416:// 不可以给自己分享
			res_Id = R.string.not_share_for_yourself;
			break;
		case 417:// 达到最大分享数
			res_Id = R.string.share_to_limit;
			break;
		case 418: // 其它问题
			res_Id = R.string.operate_err;
			break;
		}
		if (res_Id != 0) {
			ToastUtil.show(this, res_Id);
			return true;
		}
		return false;
	}

	/**
	 * 查询设备分享给的用户
	 */
	private void queryShareUsers() {
		showLoading();
		AppLog.log("=====netTaskQueryShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid);

		// Results arrive through the listener; success posts message 100 with the list and failure
		// posts 103, both via the handler.
		AccountHolder.xmGetDeviceSharedUsers(cameraId, new OnXmListener<List<XmSharedUserInfo>>() {
			@Override
			public void onSuc(List<XmSharedUserInfo> obj) {
				AppLog.log("=====netTaskQueryShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid + ", OnSuc");
				hideLoading();
				// A null result only hides the loading indicator, so the shown list stays as it
				// was.
				if(obj==null)
					return;
				for(int i=0;i<obj.size();i++){
					AppLog.log("AAAAAA  =====xmGetDeviceSharedUsers=====onSuc:"+ "size="+obj.size()+",Username:" + obj.get(i).getUsername() + ",Userid:" + obj.size()+","+obj.get(i).getUserid());
				}
				Message msg = handler.obtainMessage(100);
				msg.obj = obj;
				handler.sendMessage(msg);
			}

			@Override
			public void onErr(XmErrInfo err) {
				AppLog.log("=====netTaskQueryShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid + ", OnErr:"
						+ err.errCode);
				hideLoading();
				// The return value is ignored here, so an unknown code gives no toast and only the
				// empty text is shown.
				handleErrorCode(err.errId, err.errCode);
				Message msg = handler.obtainMessage(103);
				handler.sendMessage(msg);
			}

		});
	}

	/**
	 * 增加分享账号
	 * 
	 * @param account
	 */
	private void addShareUser(final String account) {
		AppLog.log("=====netTaskAddShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid + ", account:" + account);

		AccountHolder.xmShareDevice(cameraId, uuid, account, new OnXmListener<Integer>() {
			@Override
			public void onSuc(Integer integer) {
				hideLoading();
				AppLog.log("=====netTaskAddShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid + ", account:"
						+ account + ", OnSuc");
				ToastUtil.show(ShareDeviceActivity.this, R.string.safe_add_suc);
				// After a successful share the list is fetched again instead of appending the
				// account locally.
				queryShareUsers();
			}

			@Override
			public void onErr(XmErrInfo err) {
				AppLog.log("=====netTaskAddShareUser===== mCameraId:" + cameraId + ", mUuId:" + uuid + ", account:"
						+ account + ", err:" + err.errCode);
				hideLoading();
				// Falls back to a generic error toast when handleErrorCode knows no message for
				// the code.
				if (!(handleErrorCode(err.errId, err.errCode)))
					ToastUtil.show(ShareDeviceActivity.this, R.string.operate_err);
			}
		});
	}

	/**
	 * 断开一个账号的连接
	 * 
	 * @param position
	 * @param account
	 */
	private void removeShareUser(final int position, String account) {
		int userId = -1;
		// Scans every entry without stopping, so if several share a name the last one's id wins;
		// with no match userId stays -1.
		for (int i = 0; i < sharedUsers.size(); i++) {
			if (sharedUsers.get(i).getUsername().equals(account)) {
				userId = sharedUsers.get(i).getUserid();
			}
		}
		LogUtil.debug("AAAAA", "ShareDeviceActivity ===netTaskRemoveShareUser=== :" + cameraId + "," + userId);
		AccountHolder.xmDeleteShareDevice(cameraId, userId, new OnXmSimpleListener() {
			@Override
			public void onSuc() {
				// Success triggers a fresh query, which rebuilds the list through message 100;
				// this method shows no loading indicator of its own.
				queryShareUsers();
			}

			@Override
			public void onErr(XmErrInfo err) {
				if (!(handleErrorCode(err.errId, err.errCode)))
					ToastUtil.show(ShareDeviceActivity.this, R.string.operate_err);
			}
		});
	}
}
