/*
 * Runs a PTZ capture session on one camera, fills a three-column grid with each sub-picture as the
 * controller reports it, then saves the combined picture and hands off to ShowUnionPicActivity.
 * onCreate registers PtzListener, builds placeholder slots in initViews and only then calls
 * startPtz, because the callbacks index into photoItems and photoAdapter. The listener callbacks
 * share doneCount as the index of the slot being filled, and they share the flags that track the
 * first callback and the user's choice after an error. Every exit path stops a running session
 * with stopPTZ and finishes only after that call succeeds.
 */
package com.pelrelio.activity.photo;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.monitor.CaptureMonitor;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.DeviceMonitorListener;
import com.pelrelio.monitor.LanDeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.FileUtils;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.LoadingDialog;
import com.pelrelio.widget.dialog.MessageDialog;
import com.pelrelio.widget.img.AreaSetButton;
import com.pelrelio.widget.img.zoom.ImageZoomHelper;
import com.pelrelio.widget.progressbar.PwLandProgressBar;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPtzMode;
import com.nordaren.core.model.XmSecurityEvent;
import com.nordaren.core.sysInterface.IXmPTZPlayCtrl;
import com.nordaren.core.sysInterface.OnPTZProcessListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.GalleryUtil;
import com.nordaren.utils.ToastUtil;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Changes to photoItems, doneCount and the adapter made by callbacks are all posted to uiHandler,
 * so they run one after another on the handler's thread rather than inside the callback.
 */
public class V2ShakeMashineActivity extends BaseActivity implements View.OnClickListener {

    private GridView gridView;
    private RelativeLayout picLayout;
    private RelativeLayout titleLayout;
    private ImageView mosaicView;
    private ImageZoomHelper zoomHelper;
    
    private List<PhotoItem> photoItems;
    private PhotoAdapter2 photoAdapter;
    private PwLandProgressBar progressBar;
    /**
     * Index of the next slot to fill, and also the progress bar value; only onGetPTZSubPicture
     * advances it, so slot i holds the i-th sub-picture received.
     */
    private int doneCount = 0; //完成个数
    /**
     * Computed once, on the grid's first layout, and pushed to the adapter.
     */
    private int itemWidth = 0;
    private int cameraId;
    private int unionType;
    private boolean wdrEnabled;
	private String fromPath;
	private IXmPTZPlayCtrl ptzController;
	private PtzListener ptzListener = new PtzListener();
    private String tag = V2ShakeMashineActivity.class.getSimpleName();
    private AreaSetButton playButton;
    /**
     * Number of slots for union types 101, 102 and 103; the same value becomes the progress bar
     * maximum.
     */
    private int smallCount = 15;
    private int midCount = 30;
    private int largeCount = 45;
    private MessageDialog stillContinueDialog;
    private MessageDialog errorDialog;
    /**
     * Set when the user picks continue after an error and cleared by the next sub-picture.
     * Example: an error at slot 4 and a continue set it to true; a second error before any picture
     * arrives then shows the exit-only dialog, while a picture first resets it so the next error
     * offers continue again.
     */
    private boolean continueOnError = false;//是否在出错时选择了continue
    /**
     * Lets the first of onGetPTZPos or onPTZError close the initial loading dialog, and lets later
     * callbacks leave the dialog alone.
     */
    private boolean ptzResultReceived = false; //这个标记表明第一个PTZ相关回调是否已经到达
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_v2_shake_mashine);
		// Without a current account there is no controller or storage path to use, so the activity
		// closes at once.
		if (xmSystem.xmGetCurAccount() != null){
			ptzController = xmSystem.xmGetPTZPlayController();
			// The listener is registered before startPtz, so it is in place when the session
			// begins.
			ptzController.registerOnPTZProcessListener(ptzListener);
			
			cameraId = getIntent().getIntExtra("device_camera_id", 0);
			unionType = getIntent().getIntExtra("shakemashine_union_type", 0);
			wdrEnabled = getIntent().getBooleanExtra("shakemashine_choose_wdr", false);
			wdrEnabled = true;
			initViews();
			XmAccount xmAccount = xmSystem.xmGetCurAccount();
			if (xmAccount != null){
				// Sub-pictures are stored in a per-user directory, set before the session starts.
				ptzController.setPtzSubPicSavePath(CloudPathUtil.getPtzSubPicDir(xmAccount.getmUsername()));
				startPtz();
				// This dialog stays up until the first PTZ callback; its back handler, set in
				// startPtz, stops the session.
				showCancelableLoadingDialog();
			}else{
				finish();
			}
		}else{
			finish();
		}
	}

	private MessageDialog passwordDialog;
	/**
	 * Reuses one non-cancelable dialog for all security events. The event type picks the confirm
	 * action: types 1 and 2 send the input to setRealPlayOwnerAccount with cameraId, and types 3
	 * and 4 send it to setRealPlaySecurityPsw. Cancel stops the session and exits.
	 */
	private void showSecurityEvent(XmSecurityEvent memSecurity) {
		// 加密密码界面
		if (passwordDialog == null) {
			passwordDialog = new MessageDialog(getActivityContext());
			passwordDialog.setCancelable(false);
			passwordDialog.setTitleText(R.string.device_encryption_enter_psw);
			passwordDialog.setPasswordMode(true);
			// 取消按钮点击返回
			passwordDialog.setCancelButton(R.string.cancel, new CancelCallback() {
				@Override
				public void onCancel() {
					stopPtzAndExit();
				}
			});
		}

		// Event type 0, or a dialog that is already visible, returns early, so a repeated event
		// cannot stack or reset an open prompt.
		if (passwordDialog.isShowing() || memSecurity.getmEventType() == 0) {
			return;
		}

			// 没有输入，则弹出
			passwordDialog.clearInput();
			switch (memSecurity.getmEventType()) {
				case 0:
					if (passwordDialog.isShowing())
						passwordDialog.dismiss();
					break;
				case 1:
				case 2:
					passwordDialog.showInput(true, R.string.play_file_default_psw_err);
					// Keeping the dialog open on confirm lets an invalid password show a toast
					// while the dialog stays up; the handler dismisses it itself only after
					// passing a valid password on.
					passwordDialog.setKeepOpenOnConfirm(true);
					passwordDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
						@Override
						public void onConfirm() {
							String password = passwordDialog.getInputText();
							if (!FileNameUtils.isValidPassword(password)) {
								ToastUtil.showToast(V2ShakeMashineActivity.this, R.string.psw_format_error);
								return;
							}
							if(ptzController != null){
								ptzController.setRealPlayOwnerAccount(cameraId, password);
							}
							passwordDialog.dismiss();
						}
					});
					break;
				case 3:
					// 设备密码错误
					LogUtil.debug("AAAAACCCCC", "EventSecurityNeedCustomPsw");
					passwordDialog.showInput(true, R.string.device_encryption_enter_psw);
					passwordDialog.setPasswordMode(true);
					passwordDialog.setKeepOpenOnConfirm(true);
					passwordDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
						@Override
						public void onConfirm() {
							String pd = passwordDialog.getInputText();
							if (!FileNameUtils.isValidPassword(pd)) {
								ToastUtil.showToast(V2ShakeMashineActivity.this, R.string.psw_format_error);
								return;
							}
							if(ptzController != null){
								ptzController.setRealPlaySecurityPsw(pd);
							}
							passwordDialog.dismiss();

						}
					});
					break;
				case 4:
					// 密码错误
					passwordDialog.showInput(true, R.string.incorrect_password);
					passwordDialog.setPasswordMode(true);
					passwordDialog.setKeepOpenOnConfirm(true);
					passwordDialog.setConfirmButton(R.string.confirm, new ConfirmListener() {
						@Override
						public void onConfirm() {
							String password = passwordDialog.getInputText();
							if (!FileNameUtils.isValidPassword(password)) {
								ToastUtil.showToast(V2ShakeMashineActivity.this, R.string.psw_format_error);
								return;
							}
							if(ptzController != null){
								ptzController.setRealPlaySecurityPsw(password);
							}
							passwordDialog.dismiss();
						}
					});
					break;
				default:
					break;
			}
		passwordDialog.show();
	}
	
	/**
	 * Bridges controller callbacks to the grid: a position marks the current slot as shooting, a
	 * sub-picture fills it, an error pauses it, and the union result is saved and shown.
	 */
	private class PtzListener implements OnPTZProcessListener{
		@Override
		public void onGetPTZPos(final int cmdId) {
			// ptzResultReceived is checked and set here outside the posted runnable, so the
			// loading dialog closes as soon as the callback arrives.
			if (!ptzResultReceived){
				ptzResultReceived = true;
				dismissLoadingDialog();
			}
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Positions arriving after every slot is filled are ignored, so the list index
					// cannot go past its end.
					if (doneCount >= photoItems.size()){
						return;
					}
					PhotoItem item = photoItems.get(doneCount);
					item.setPtzPos(cmdId);
					item.setShooting(true);
					photoItems.set(doneCount, item);
					photoAdapter.notifyDataSetChanged();
				}
			});

		}

		@Override
		public void onGetPTZSubPicture(final Bitmap subPicture, byte[] data) {
			// The flag is cleared at once, before the UI update runs, so a later error is treated
			// as a fresh one.
			continueOnError = false;//清除错误标记
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					// Only slots before doneCount can hold a picture, so only they need their
					// newest flag cleared.
					for (int i=0;i<doneCount;++i){
						photoItems.get(i).setNewest(false);
					}
					Matrix matrix = new Matrix(); 
					// The sub-picture is shrunk to 100 px wide, keeping its aspect ratio. For
					// example, a 1920x1080 frame gives a scale of about 0.052 and a 100x56 bitmap.
					float scale = 100.0F / subPicture.getWidth();
					matrix.preScale(scale, scale);
					Bitmap newBm = Bitmap.createBitmap(subPicture, 0, 0, subPicture.getWidth(), subPicture.getHeight(), matrix, true); 	
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),newBm);
					PhotoItem item = new PhotoItem();
					item.setDrawable(bitmapDrawable);
					item.setLoaded(true);
					item.setNewest(true);
					item.setShooting(false);
					// A fresh item replaces the placeholder in the current slot, and then
					// doneCount moves on, so the next position callback targets the following
					// slot.
					photoItems.set(doneCount, item);
					doneCount++;
					photoAdapter.notifyDataSetChanged();
					progressBar.setProgress(doneCount);
				}
			});
			
		}

		@Override
		public void onPTZError(XmErrInfo err) {
			if (!ptzResultReceived){
				ptzResultReceived = true;
				dismissLoadingDialog();
			}
			showErrorTip(err.errId, err.errCode);
			if (err.errCode == 500008L){
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						photoAdapter.stopLoading();
						PhotoItem item = photoItems.get(doneCount);
						item.setPtzPos(0);
						photoItems.set(doneCount, item);
						// The first failure offers continue; a failure that comes right after a
						// continue, with no sub-picture in between, offers only exit.
						if (!continueOnError)
							showStillContinueDialog();
						else
							showErrorDialog();
					}
				});
			}
		}

		@Override
		public void onPictureFetchOver() {
			// Sub-picture delivery is finished and the combined picture is being built, so the
			// loading dialog covers the wait until onUnionOver dismisses it.
			showLoadingDialog();
		}

		@Override
		public void onUnionOver(final String picPath) {
			LogUtil.debug("AAAAA", "===onUnionOver===");
			dismissLoadingDialog();
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					DeviceMonitorListener monitor = (DeviceMonitorListener) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
	        		if (monitor instanceof DeviceMonitor){
	        			((DeviceMonitor) monitor).notifyChanged();
	        		}else if (monitor instanceof LanDeviceMonitor){
	        			((LanDeviceMonitor) monitor).notifyChanged();
	        		}
					fromPath = picPath;
					// Any exception from saving is swallowed, and the dismiss animation, which
					// leads to the viewer activity, runs whether or not the copy succeeded.
					try {
						saveCapture();
					} catch (Exception e) {}
					finally{
						playDismissAnimation();
					}
					
				}
			});
			
		}


		@Override
		public void onSecurityEventCb(final XmSecurityEvent xmSecurityEvent) {//主动推送过来，还需要设置密码获取图片

			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showSecurityEvent(xmSecurityEvent);
				}
			});
		
		}

		/**
		 *保存截图，通知相册
		 */
		private void saveCapture() {
			// The target name depends only on cameraId, for example camera 7 gives 7ptz.jpg in the
			// capture directory. Each new result therefore replaces the previous one: the old
			// file, its media row and its CaptureMonitor entry are removed before the copy.
			XmAccount xmAccount = xmSystem.xmGetCurAccount();
			
	    	final String savePath =  CloudPathUtil.getCaptureDir(xmAccount.getmUsername()) + File.separator
					+ cameraId + "ptz" + ".jpg";

	    	final CaptureMonitor m = (CaptureMonitor) MonitorFactory.getMonitor("TAG_Media_MONITOR");
	    	//原文件覆盖的要删除
			deleteAndScanFile(savePath);
			if (m != null) {
				m.removeCapture(savePath);
			}
			FileUtils.copyFile(fromPath, savePath);

			// The broadcast and the gallery insert both carry the new path, so listeners and the
			// system gallery see the fresh copy.
			Intent new_captrue_intent = new Intent("com.pelrelio.new_capture");
			new_captrue_intent.putExtra("camera_capture_path", savePath);
			sendBroadcast(new_captrue_intent);
			GalleryUtil.addImage(getActivityContext(), savePath);
		}

	    /**
	     * Deletes the file, drops its row from the MediaStore image table by path (failures
	     * ignored), then asks the media scanner to rescan that path.
	     */
	    private void deleteAndScanFile(String s) {
			File file = new File(s);
			file.delete();
			ContentResolver resolver = getContentResolver();
			try {
				resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.MediaColumns.DATA + "=?", new String[] {s});
			} catch (Exception e) {
			}
			// Update gallery
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(s)));
			sendBroadcast(intent);
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (ptzController == null)
			return;
		if (ptzController.isPTZPlaying()){
			showLoadingDialog();
			ptzController.stopPTZ(new OnXmSimpleListener() {
				@Override
				public void onSuc() {
					dismissLoadingDialog();

				}
				
				@Override
				public void onErr(XmErrInfo errInfo) {
					
				}
			});
		}
		if (ptzListener != null)
			ptzController.unregisterOnPTZProcessListener(ptzListener);
	}

	/**
	 * Saves to cameraId.jpg in the device directory. Union type 101 selects SmallPtz, 102 MidPtz
	 * and 103 LargePtz, and wdrEnabled is passed as the final flag. Any other type leaves ok
	 * false, which shows the controller's last error and finishes.
	 */
	private void startPtz(){
		if (ptzController == null)
			return;
		XmAccount account = xmSystem.xmGetCurAccount();
		if (account == null)
			return;
		String savePath = CloudPathUtil.getDeviceDir(account.getmUsername(), cameraId) +File.separator+cameraId +".jpg";
		boolean ok = false;
		switch (unionType) {
		case 101:
			if (wdrEnabled == true) {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.SmallPtz, true);
			} else {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.SmallPtz, false);
			}
			break;
		case 102:
			if (wdrEnabled == true) {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.MidPtz, true);
			} else {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.MidPtz, false);
			}
			break;
			
		case 103:
			if (wdrEnabled == true) {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.LargePtz, true);
			} else {
				ok = ptzController.startPTZ(cameraId, savePath, XmPtzMode.LargePtz, false);
			}
			break;
		}
		if (!ok){
			XmErrInfo xmErr = xmSystem.xmGetErrInfo();
			showErrorTip(xmErr.errId,xmErr.errCode);
			finish();
		}
		// Pressing back over the loading dialog stops a running session and finishes only after
		// stopPTZ succeeds; on failure just the dialog closes.
		setOnLoadingBackListener(new LoadingDialog.OncebackListener() {
			
			@Override
			public void onBack(LoadingDialog dialog) {
				if (ptzController.isPTZPlaying()) {
					ptzController.stopPTZ(new OnXmSimpleListener() {

						@Override
						public void onSuc() {
							dismissLoadingDialog();
							uiHandler.post(new Runnable() {
								
								@Override
								public void run() {
									finish();
									playExitAnim();
								}
							});
							
						}
						
						@Override
						public void onErr(XmErrInfo errInfo) {
							dismissLoadingDialog();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Binds the views and fills photoItems with placeholders whose count is set by unionType. An
	 * unknown type leaves the list empty and the progress maximum unchanged.
	 */
	private void initViews(){
		setBarTitle(R.string.union_style_choolse);
		bindClickListener(R.id.btn_bar_back);
		bindClickListener(R.id.goto_play);
		bindClickListener(R.id.show_back_btn);
		titleLayout = (RelativeLayout) findViewById(R.id.maintitle);
		gridView = (GridView) findViewById(R.id.grid_img);
		progressBar = (PwLandProgressBar) findViewById(R.id.progress);
		playButton = (AreaSetButton) findViewById(R.id.goto_play);
		playButton.setText(getResources().getString(R.string.realTime));
		picLayout = (RelativeLayout) findViewById(R.id.show_pic_layout);
		Bitmap bitmap = null;
		BitmapDrawable bitmapDrawable = null;
		photoItems = new ArrayList<PhotoItem>();
		// All placeholder slots share one 1x1 white drawable, and it is stretched to the item size
		// by the adapter's views.
		bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(getResources().getColor(R.color.color_white));
		bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		switch (unionType) {
		case 101:
			for(int i = 0; i < smallCount; i++){
				PhotoItem photoItem = new PhotoItem();
				photoItem.setDrawable(bitmapDrawable);
				photoItem.setLoaded(false);
				photoItem.setNewest(false);
				photoItems.add(photoItem);
			}
			progressBar.setMax(smallCount);
			gridView.setNumColumns(3);
			break;
		case 102:
			for(int i = 0; i < midCount; i++){
				PhotoItem photoItem = new PhotoItem();
				photoItem.setDrawable(bitmapDrawable);
				photoItem.setLoaded(false);
				photoItem.setNewest(false);
				photoItems.add(photoItem);
			}
			progressBar.setMax(midCount);
			gridView.setNumColumns(3);
			break;
		case 103:
			for(int i = 0; i < largeCount; i++){
				PhotoItem photoItem = new PhotoItem();
				photoItem.setDrawable(bitmapDrawable);
				photoItem.setLoaded(false);
				photoItem.setNewest(false);
				photoItems.add(photoItem);
			}
			progressBar.setMax(largeCount);
			gridView.setNumColumns(3);
			break;
		}
		mosaicView = (ImageView) findViewById(R.id.play_mosaic_pic);
		photoAdapter = new PhotoAdapter2(this, (ArrayList<PhotoItem>)photoItems);
		gridView.setAdapter(photoAdapter);
		// Item width needs the grid's measured width, so it is computed after the first layout and
		// the listener then removes itself to run only once. Example: a 1080 px grid with a 16 px
		// spacing gives (1080 - 32) / 3 = 349 px.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final int space_size = getResources().getDimensionPixelOffset(R.dimen.space_size);
				int col_width = gridView.getWidth();
				itemWidth = (col_width - space_size*2)/3;//一行三个，带有padding宽
				gridView.setHorizontalSpacing(space_size);
				gridView.setVerticalSpacing(space_size);
				photoAdapter.setItemWidth(itemWidth);
				gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}
	/**
	 * Fades the grid out. At the start the full combined picture is decoded from fromPath into
	 * mosaicView with zoom up to 8x, and at the end control passes to ShowUnionPicActivity.
	 */
	private void playDismissAnimation() {
		Animation dismissAnim = AnimationUtils.loadAnimation(this, R.anim.anim_dismiss);
		AnimationSet dismissAnimSet = new AnimationSet(true);
		dismissAnimSet.setInterpolator(new DecelerateInterpolator(2f));
		dismissAnimSet.addAnimation(dismissAnim);
		dismissAnimSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Bitmap bitmap = BitmapFactory.decodeFile(fromPath);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
				mosaicView.setImageDrawable(bitmapDrawable);
				zoomHelper = new ImageZoomHelper(mosaicView);
				zoomHelper.setMaxScale(8f);
				zoomHelper.update();
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				openUnionPicActivity();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		gridView.startAnimation(dismissAnimSet);
	}
	@Override
	protected void onViewClick(int resId) {
		// Both back controls take the same stop-then-exit path; the play button leaves for live
		// view.
		switch (resId) {
		case R.id.btn_bar_back:
		case R.id.show_back_btn:
			stopPtzAndExit();
			break;
		case R.id.goto_play:
			startPlayback();
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Landscape hands over to the picture viewer before the base class sees the change.
		handleOrientation(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// If no session is running the activity exits straight away; otherwise it waits for
		// stopPTZ, and a failed stop keeps the user here.
		if (!ptzController.isPTZPlaying()) {
			stopPtzAndExit();
			return;
		}
		showLoadingDialog();
		if (ptzController.isPTZPlaying())
		ptzController.stopPTZ(new OnXmSimpleListener() {
			
			@Override
			public void onSuc() {
				dismissLoadingDialog();
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						finish();
						playExitAnim();
					}
				});
			}
			
			@Override
			public void onErr(XmErrInfo errInfo) {
				dismissLoadingDialog();
			}
		});
	}
	
	private void handleOrientation(Configuration newConfig) {
		// fromPath is assigned only in onUnionOver, so rotating before the result exists passes a
		// null path to the viewer.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			openUnionPicActivity();
			setOrientationLocked(false);
		}
	}
	/**
	 * Passes the camera id, this class's name, the result path and the incoming isFromAddFinish
	 * flag, then finishes so this screen is not kept in the back stack.
	 */
	private void openUnionPicActivity() {
		Intent intent = new Intent(V2ShakeMashineActivity.this, ShowUnionPicActivity.class);
		intent.putExtra("device_camera_id", cameraId);
		intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
		intent.putExtra("FromPath", fromPath);
		intent.putExtra("isFromAddFinish", getIntent().getBooleanExtra("isFromAddFinish", false));
		startActivity(intent);
		finish();
		playExitAnim();
	}
	/**
	 * Opens live view for the same camera with the result path and closes this screen.
	 */
	private void startPlayback(){
		Intent intent = new Intent(this, V2DevicePlayActivity.class);
		intent.putExtra("device_camera_id", cameraId);
		intent.putExtra("FromID", V2ShakeMashineActivity.class.getName());
		intent.putExtra("FromPath", fromPath);
		startActivity(intent);
		finish();
		playExitAnim();
	}
/**
 * Built on first use and reused. Continue sets continueOnError, restarts the grid animation and
 * asks the controller to resume from the failed step; the other button stops and exits.
 */
private void showStillContinueDialog() {
	if (stillContinueDialog == null){
		stillContinueDialog = new MessageDialog(this);
		stillContinueDialog.setMessageText(R.string.joint_pic_progress_err);
		stillContinueDialog.setCancelable(false);
		stillContinueDialog.setConfirmButton(R.string.still_contine, new ConfirmListener() {
			
			@Override
			public void onConfirm() {
				if (ptzController == null)
					return;
				continueOnError = true;
				photoAdapter.resumeLoading();
				ptzController.contineAtLastErrorStep();
			}
		});
		stillContinueDialog.setCancelButton(R.string.try_at_next_time, new CancelCallback() {
			
			@Override
			public void onCancel() {
				stopPtzAndExit();
			}
		});
	}
	stillContinueDialog.show();
}
/**
 * Shown for a failure that follows a continue; its single button stops the session and exits.
 */
private void showErrorDialog(){
	if (errorDialog == null){
		errorDialog = new MessageDialog(this);
		errorDialog.setMessageText(R.string.joint_pic_progress_err);
		errorDialog.setCancelable(false);
		errorDialog.initContent();
		errorDialog.setConfirmButton(R.string.try_at_next_time, new ConfirmListener() {
			
			@Override
			public void onConfirm() {
				stopPtzAndExit();
			}
		});
	}
	errorDialog.show();
}
/**
 * Stops the grid animation and the session first, and finishes only when stopPTZ succeeds. With no
 * session running, the finish is posted to uiHandler like the other exit paths.
 */
private void stopPtzAndExit(){
	if(ptzController.isPTZPlaying()){
		showLoadingDialog();
		photoAdapter.stopLoading();
		ptzController.stopPTZ(new OnXmSimpleListener() {
			
			@Override
			public void onSuc() {
				dismissLoadingDialog();
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						finish();
						playExitAnim();
					}
				});
			}
			
			@Override
			public void onErr(XmErrInfo errInfo) {
				dismissLoadingDialog();
			}
		});
	}else{
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				finish();
				playExitAnim();
			}
		});
	}
}
}
