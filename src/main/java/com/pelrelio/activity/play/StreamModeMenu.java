/*
 * Shows a popup with three stream-quality buttons for a live-play camera, highlights the active
 * one and switches the stream through the realplay controller. A switch starts either from a
 * button tap or from refreshPlayMode, which replays the mode stored for the device. streamMode
 * caches the controller's mode; syncStreamMode refreshes it before the menu is shown and after
 * each successful switch. Each successful switch writes the new mode back to the device record
 * keyed by cameraId and channel, which refreshPlayMode later reads back. The listener hears about
 * mode changes only from taps, but it hears about every switch error.
 */
package com.pelrelio.activity.play;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.db.DaoManager;
import com.pelrelio.db.dao.idao.IDeviceDao;
import com.pelrelio.db.model.DbXmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmStreamMode;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmRealplayCameraCtrl;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.handler.WeakHandler;

import java.util.HashMap;

public class StreamModeMenu extends PopupWindow implements View.OnClickListener{
	@ViewInject(R.id.menu_item_quality_priority)
	private Button qualityButton;
	@ViewInject(R.id.menu_item_fluency_priority)
	private Button fluencyButton;
	@ViewInject(R.id.menu_item_adapter_priority)
	private Button adapterButton;
	/**
	 * Maps each mode to its button so the previous and current choice can be recolored; a mode
	 * with no entry, such as a null streamMode, yields a null button.
	 */
	HashMap<XmStreamMode,Button> modeButtons = new HashMap<>();
	private Context context;
	private Handler handler = new MenuHandler(this);
	
	private IXmRealplayCameraCtrl realplayController;
	/**
	 * Last mode read from the controller; it is null until the first syncStreamMode, so until then
	 * switchStream always reaches the controller.
	 */
	private XmStreamMode streamMode;
	private DbXmDevice currentDevice;
	private IDeviceDao deviceDao ; 
	private View contentView;
	private PlayStateListener listener;
	private static class MenuHandler extends WeakHandler<StreamModeMenu>{
		MenuHandler(StreamModeMenu owner) {
			super(owner);
		}

		@Override
		public void onMessage(StreamModeMenu owner, Message msg) {
			
		}
	}
	
	private int cameraId, channel;
	/**
	 * Inflates the menu layout at wrap-content size and also sets context and deviceDao, which the
	 * color updates and the stored-mode methods need.
	 */
	public StreamModeMenu(Context context,int cameraId,int channel) {
		this(LayoutInflater.from(context).inflate(R.layout.menu_mainpage_fluency, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.context = context;
		this.cameraId = cameraId;
		this.channel = channel;
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.fluencymenu));
		deviceDao = DaoManager.getDeviceDao(context);
	}
	/**
	 * Runs before the other constructor's body, so context, cameraId, channel and deviceDao are
	 * not yet set when the buttons are bound here.
	 */
	public StreamModeMenu(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		this.contentView = contentView;
		this.realplayController = XmSystemImpl.getInstance().xmGetRealplayController();
		initViews();
	}
	/**
	 * Resets the previous button to the plain text color and highlights the current one; a null
	 * button is skipped.
	 */
	private void updateTextColors(Button preButton,Button curButton){
		if (preButton!=null) {
			preButton.setTextColor(context.getResources().getColor(R.color.color_primary_black));
		}
		if (curButton!=null) {
			curButton.setTextColor(context.getResources().getColor(R.color.color_primary));
		}
	}
	private void switchStream(final XmStreamMode targetMode, final boolean needCallListener) {
		if (streamMode!=targetMode) {
			realplayController.xmSwitchStream(targetMode, new OnXmSimpleListener() {
				
				@Override
				public void onSuc() {
					// Recoloring and dismissing are posted through handler, while the listener
					// call and the database update below run directly inside the SDK callback.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							syncStreamMode();
							StreamModeMenu.this.dismiss();
						}
					});
					if (listener!=null&&needCallListener) {
						listener.onStreamModeChanged(targetMode);
					}
					// Rereads the record each time before saving the mode; for example, tapping
					// fluency saves 1, and a later refreshPlayMode turns 1 back into ModeFluency.
					currentDevice = deviceDao.queryByKey(cameraId, channel);
					if (null != currentDevice && deviceDao != null){
						// stored play mode: 1 fluency, 2 adapter, 3 HD
						switch (targetMode) {
						case ModeHd:
							currentDevice.setPlayMode(3);
							break;
						case ModeFluency:
							currentDevice.setPlayMode(1);
							break;
						default:
							currentDevice.setPlayMode(2);
							break;
						}
						deviceDao.updateDevice(currentDevice);
					}
				}
				
				@Override
				public void onErr(XmErrInfo e) {
					// On failure the cached mode and colors stay unchanged and the menu stays
					// open; the error reaches the listener even when needCallListener is false.
					if (listener!=null) {
						listener.onPlayError(e);
					}
				}
			});
		}
	}
	private void initViews(){
		ViewUtils.inject(this,contentView);
		modeButtons.put(XmStreamMode.ModeHd, qualityButton);
		modeButtons.put(XmStreamMode.ModeFluency, fluencyButton);
		modeButtons.put(XmStreamMode.ModeAdapter, adapterButton);
		qualityButton.setOnClickListener(this);
		fluencyButton.setOnClickListener(this);
		adapterButton.setOnClickListener(this);
	}
	private void syncStreamMode(){
		XmStreamMode curMode = realplayController.getStreamMode();
		if (streamMode!=curMode) {
			updateTextColors(modeButtons.get(streamMode), modeButtons.get(curMode));
			streamMode = curMode;
		}
	}
	/**
	 * Reapplies the saved mode without notifying the listener; nothing happens when no record
	 * exists, and switchStream skips the call when the cached mode already matches.
	 */
	public void refreshPlayMode(){
		currentDevice = deviceDao.queryByKey(cameraId, channel);

		if (currentDevice!=null) {
			int curPlayLevel = currentDevice.getPlayMode();
			XmStreamMode streamModel = null;
			switch(curPlayLevel){
			// 0, 2 and any unknown value all fall back to ModeAdapter; only 1 and 3 select fluency
			// and HD.
			case 0:
				streamModel = XmStreamMode.ModeAdapter;
				break;
			case 1:
				streamModel = XmStreamMode.ModeFluency;
				break;
			case 2:
				streamModel = XmStreamMode.ModeAdapter;
				break;
			case 3:
				streamModel = XmStreamMode.ModeHd;
				break;
			default:
				streamModel = XmStreamMode.ModeAdapter;
				break;
			}
			switchStream(streamModel, false);
		}
	}
	public void showAtAnchor(View view, int offsetX,int offsetY){
		// Syncing first makes the highlighted button match the controller's current mode each time
		// the menu opens.
		syncStreamMode();
		// Measuring with both specs at 0 (unspecified) gives the popup's natural size before it is
		// shown.
		contentView.measure(0, 0);
		int itemWidth = contentView.getMeasuredWidth();
		int itemHeight = contentView.getMeasuredHeight();
		
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int anchorX = location[0];
		int anchorY = location[1];
		int anchorWidth = view.getWidth();
		int anchorHeight = view.getHeight();
		int centerX = anchorX+anchorWidth/2;
		// Centers the popup over the anchor with its bottom edge on the anchor's top; for example,
		// an anchor at x 100, y 800, width 200 and a 120 by 300 popup give 140 and 500 before
		// offsets.
		int popupX = centerX - itemWidth/2+offsetX;
		int popupY = anchorY - itemHeight+offsetY;
		this.showAtLocation(view, Gravity.NO_GRAVITY, popupX, popupY);
	}
	public void setListener(PlayStateListener listener) {
		this.listener = listener;
	}
	@Override
	public void onClick(View v) {
		// Taps pass needCallListener true, so the listener hears of the change, unlike with
		// refreshPlayMode.
		switch (v.getId()) {
		case R.id.menu_item_quality_priority:
			switchStream(XmStreamMode.ModeHd,true);
			break;
		case R.id.menu_item_fluency_priority:
			switchStream(XmStreamMode.ModeFluency,true);
			break;
		case R.id.menu_item_adapter_priority:
			switchStream(XmStreamMode.ModeAdapter,true);
			break;
		default:
			break;
		}
	}
}
