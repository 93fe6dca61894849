/*
 * Binds each camera row in the main device list: name and sharer, online state, thumbnail, guide
 * image and the action icons with their click handlers. convert runs per row and sets every widget
 * from the CameraItem, then from the shared cameraStatus map and readOnly flag, then from platform
 * checks through XmSystemImpl. Later steps in convert override earlier ones, so their order
 * decides what a row finally shows. Clicks go to the single DeviceActionListener set through
 * setActionListener, and setCameraStatus swaps the status map and rebinds all rows.
 */
package com.pelrelio.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.CameraItem;
import com.pelrelio.myutil.path.CloudPathUtil;
import com.pelrelio.myutil.image.BitmapDecoder;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.image.ImageRequest;
import com.pelrelio.widget.adapter.CommonAdapter;
import com.pelrelio.widget.adapter.ViewHolder;
import com.pelrelio.widget.img.RoundImgView;
import com.pelrelio.widget.listener.ClickListenerWrapper;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.model.XmVersionFeature;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.utils.BitmapFileUtil;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.log.LogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 摄像机列表适配器
 */
public class DeviceListAdapter extends CommonAdapter<CameraItem> {
    /**
     * When true, the setting icon keeps its normal look and opens onSettingClick even while
     * offline, and the share, alarm and cloud controls are hidden.
     */
    private boolean readOnly;
    private DeviceActionListener listener;
    /**
     * Camera id to a status number, read only by convert: the cloud red dot needs exactly 2, the
     * cloud row needs at least 2 online and at least 4 offline. A missing id counts as none of
     * these.
     */
    Map<Integer, Integer> cameraStatus = new HashMap<>();
    /**
     * Filled in convert with each row's root view and the last position bound to it; read only by
     * getItemView.
     */
    HashMap<View, Integer> viewPositions = new HashMap<>();
    private DecodeBitmapLoader decodeLoader = new DecodeBitmapLoader();
    /**
     * Held in a field so it stays reachable while the adapter lives, because convert hands it to
     * the image loader only through a WeakReference.
     */
    private RecycleBitmapLoader recycleLoader=new RecycleBitmapLoader();
    /**
     * Base directory passed to CloudPathUtil.getCameraDir when convert looks for a wireless
     * camera's local guide picture.
     */
    private String cacheDir;

    public DeviceListAdapter(Context context, List<CameraItem> data,
                             boolean readOnly, String cacheDir) {
        super(context, data, R.layout.item_main_devicelist);
        this.readOnly = readOnly;
        this.cacheDir = cacheDir;
    }

    /**
     * Scans viewPositions for the first view whose last bound position equals position, in map
     * iteration order, and returns null when none matches.
     */
    public View getItemView(int position) {
        for (Map.Entry<View, Integer> en : viewPositions.entrySet()) {
            View v = en.getKey();
            int p = en.getValue();
            if (p == position) {
                return v;
            }
        }
        return null;
    }

    /**
     * 设置监听器
     *
     * @param listener
     */
    public void setActionListener(DeviceActionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the row in a fixed order: actions and clicks, name, online block, server check,
     * alarm, cloud, then the readOnly and IoT overrides, each of which can hide or replace what an
     * earlier step set.
     */
    @Override
    public void convert(ViewHolder viewHolder, final CameraItem item, final int position) {
        // Overwrites the entry for this root view, so a view bound again for a new position is
        // found under the new position.
        viewPositions.put(viewHolder.getRootView(), position);//记录View与position的映射关系
        TextView nameTv = (TextView) viewHolder.findView(R.id.dev_name);
        TextView fromUserTv = (TextView) viewHolder.findView(R.id.dev_from_user);
        TextView statusTv = (TextView) viewHolder.findView(R.id.dev_online_text);
        ImageView onOffIv = (ImageView) viewHolder.findView(R.id.dev_online_img);
        FrameLayout thumbnailFl = (FrameLayout) viewHolder.findView(R.id.dev_thumbnail_fram);
        ImageView offlineServerIv=(ImageView)viewHolder.findView(R.id.iv_another_server);
        ImageView shakeIv = (ImageView) viewHolder.findView(R.id.dev_shakemashine);
        ImageView alarmIv = (ImageView) viewHolder.findView(R.id.dev_alarm_switch);
        ImageView shakeGuide=(ImageView)viewHolder.findView(R.id.iv_shake_guide_thumbnail);

        // The shake button appears only for cameras that pass the Feature_360union check, and it
        // is set again on every bind.
        if (XmSystemImpl.getInstance().xmCheckFeature(
                XmFeatureAction.Feature_360union,
                item.getDevInfo().getmCameraId())) {
            shakeIv.setVisibility(View.VISIBLE);
        } else {
            shakeIv.setVisibility(View.GONE);
        }

        final ImageView deleteIv = (ImageView) viewHolder.findView(R.id.dev_delete);
        // These controls are made visible again on every bind, because the readOnly, IoT and cloud
        // steps further down may hide them.
        deleteIv.setVisibility(View.VISIBLE);

        final ImageView shareIv = (ImageView) viewHolder.findView(R.id.dev_share);
        shareIv.setVisibility(View.VISIBLE);

        final ImageView settingIv = (ImageView) viewHolder.findView(R.id.dev_setting);
        settingIv.setVisibility(View.VISIBLE);

        final RelativeLayout cloudRl = (RelativeLayout) viewHolder.findView(R.id.rl_dev_cloud);
        cloudRl.setVisibility(View.VISIBLE);

        final ImageView cloudIv = (ImageView) viewHolder.findView(R.id.dev_cloud);
        cloudIv.setVisibility(View.VISIBLE);

        final ImageView cloudImg = (ImageView) viewHolder.findView(R.id.img_cloud_point);
        cloudImg.setVisibility(View.VISIBLE);

        final RelativeLayout playRl = (RelativeLayout) viewHolder.findView(R.id.dev_play);
        playRl.setVisibility(View.VISIBLE);

        // Camera id is copied into a final local so the delete and share handlers can capture it.
        final int cid = item.getDevInfo().getmCameraId();
        //摇头机
        shakeIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler in this method checks listener first, so clicks do nothing until
                // setActionListener has been called.
                if (listener != null)
                    listener.onShakeClick(item);
            }
        }));
        //云点
        cloudIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCloudClick(item);
            }
        }));
        //删除
        deleteIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDelete(cid);
            }
        }));
        //分享
        shareIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onShare(cid, item.getDevInfo().getmUuid());
            }
        }));
        //配置
        settingIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Offline cameras open onOfflineSettingClick unless readOnly is set; this
                    // matches the add_reset icon shown below for the same case.
                    if (item.isOnline() || readOnly) {
                        listener.onSettingClick(item);
                    } else {
                        listener.onOfflineSettingClick(item);
                    }
                }
            }
        }));
        //播放
        playRl.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onPlayClick(item);
            }
        }));
        //******************************************************************************************
        //摄像机名字
        if (item.getDevInfo().getmOwnerType() == 1) {
            String name = item.getDevInfo().getmName();
            //检查名称是否包含"@"
            int indexOfAt = 0;//@字符的位置
            // Finds the first '@'. A name such as "camA@bob" gives indexOfAt 4, which shows "camA"
            // and "bob" after the share_from text; a name with no '@', or one starting with '@',
            // leaves 0 and is shown whole.
            for (int i = 0; i < name.length(); i++) {
                if (name.charAt(i) == '@') {
                    indexOfAt = i;
                    break;
                }
            }

            if (indexOfAt == 0) {
                //当前摄像机名称不带@
                nameTv.setText(name);
                fromUserTv.setVisibility(View.GONE);
            } else {
                //当前摄像机名称带@，需要分割，并显示分享者
                String devName = name.substring(0, indexOfAt);
                String shareUser = name.substring(indexOfAt + 1, name.length());
                nameTv.setText(devName);
                fromUserTv.setVisibility(View.VISIBLE);
                String shareUserSr = context.getString(R.string.share_from);
                // The sharer part is passed through FileNameUtils.formatName before it is appended
                // to the localized prefix.
                shareUserSr = shareUserSr + FileNameUtils.formatName(shareUser);
                fromUserTv.setText(shareUserSr);
            }
        } else {
            //当前摄像机名称直接显示
            nameTv.setText(item.getDevInfo().getmName());
            fromUserTv.setVisibility(View.GONE);
        }
        //******************************************************************************************

        /**在线状态*/
        if (item.isOnline()) {
            /**当前状态-在线*/
            settingIv.setImageResource(R.drawable.dev_setting_main);//在线配置
            settingIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            /**状态-在线*/
            statusTv.setText(R.string.online);
            statusTv.setTextColor(context.getResources().getColor(R.color.color_primary_grey));//在线状态颜色
            onOffIv.setImageResource(R.drawable.dev_online);
            /**最新拍照/视频地址*/
            if (TextUtils.isEmpty(item.getThumbnailPath())) {
                // The frame is emptied first so it always holds one child, either the tinted
                // default picture or a RoundImgView filled from the thumbnail file.
                thumbnailFl.removeAllViews();
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.camera_online_default);
                imageView.setColorFilter(context.getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
                thumbnailFl.addView(imageView);
            } else {
                //最新视频\照片
                File file = new File(item.getThumbnailPath());
                thumbnailFl.removeAllViews();
                RoundImgView imageView = new RoundImgView(context);
                ImageLoader.with(context).load(file).into(imageView);
                thumbnailFl.addView(imageView);
            }
            //无线摄像机在线时，若有本地图片，在引导控件上显示，没有则显示默认图片
            if(item.getDevInfo().getmDevType()==2){
                String picDir=CloudPathUtil.getCameraDir(cacheDir,item.getDevInfo().getmCameraId());
                String fullPath=picDir+ File.separator+item.getDevInfo().getmCameraId()+".jpg";
                if(new File(fullPath).exists()){
                    statusTv.setTextColor(context.getResources().getColor(R.color.color_secondary_white));
                    ImageRequest req=ImageLoader.with(context).load(new File(fullPath)).placeholder(R.color.color_white).fit();
                    req.into(shakeGuide);
                    shakeGuide.setAlpha((float)0.3);
                }else{//不存在本地图片则显示默认图片
                    ImageLoader.with(context).load(R.color.color_white).placeholder(R.color.color_white).fit().into(shakeGuide);
                }
            }else{//有线摄像机不需要显示引导图片
                ImageLoader.with(context).load(R.color.color_white).placeholder(R.color.color_white).fit().into(shakeGuide);
            }
        } else {
            /**状态-离线*/
            statusTv.setText(R.string.offline);
            statusTv.setTextColor(context.getResources().getColor(R.color.color_primary_grey));
            onOffIv.setImageResource(R.drawable.dev_offline);
            // Offline setting icon: the normal setting icon when readOnly, otherwise add_reset,
            // matching which listener call the setting click makes.
            if (readOnly) {
                settingIv.setImageResource(R.drawable.dev_setting_main);
                settingIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            } else {
                settingIv.setImageResource(R.drawable.add_reset);
                settingIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary), PorterDuff.Mode.SRC_IN);
            }
            /**最新离线录像缩略图*/
            if (TextUtils.isEmpty(item.getThumbnailPath())) {
                thumbnailFl.removeAllViews();
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.camera_offline_default);
                thumbnailFl.addView(imageView);
            } else {
                //最新视频\照片
                File file = new File(item.getThumbnailPath());
                thumbnailFl.removeAllViews();
                RoundImgView imageView = new RoundImgView(context);
                // Unlike the online branch, the offline thumbnail shows camera_offline_default as
                // its placeholder while the file loads.
                ImageLoader.with(context).load(file).placeholder(context.getResources().getDrawable(R.drawable.camera_offline_default)).into(imageView);
                thumbnailFl.addView(imageView);
            }
            //无线摄像机离线时，若有本地图片，在引导控件上显示，没有则显示默认图片
            if(item.getDevInfo().getmDevType()!=2){//有线摄像机不显示图片
                ImageLoader.with(context).load(R.color.color_white).placeholder(R.color.color_white).fit().into(shakeGuide);
            }else{//当前为无线摄像机
                String picDir=CloudPathUtil.getCameraDir(cacheDir,item.getDevInfo().getmCameraId());
                String fullPath=picDir+ File.separator+item.getDevInfo().getmCameraId()+".jpg";
                if(!new File(fullPath).exists()){//不存在本地图片则显示默认图片
                    ImageLoader.with(context).load(R.color.color_white).placeholder(R.color.color_white).fit().into(shakeGuide);
                }else{
                    statusTv.setTextColor(context.getResources().getColor(R.color.color_secondary_white));
                    ImageRequest req=ImageLoader.with(context).load(new WeakReference<BitmapDecoder>(recycleLoader),fullPath,fullPath).placeholder(R.color.color_white).fit();
                    req.into(shakeGuide);
                    shakeGuide.setAlpha((float)0.3);
                }
            }
        }
        //不在通用服务器上的设备显示错误状态
        if (XmSystemImpl.getInstance().xmCheckDevIsCommonServer(item.getDevInfo().getmCameraId())){
            offlineServerIv.setVisibility(View.GONE);
        }else {
            offlineServerIv.setVisibility(View.VISIBLE);
            statusTv.setText(R.string.equipment_offline);
            statusTv.setTextColor(context.getResources().getColor(R.color.color_primary_grey));
            onOffIv.setImageResource(R.drawable.dev_offline);
        }
        // The click passes the server icon view itself to the listener.
        final ImageView clickedServerIcon=offlineServerIv;
        offlineServerIv.setOnClickListener(new ClickListenerWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onServerIconClick(clickedServerIcon);
            }
        }));
        /**报警展示*/
        if (item.getAlarmState() == -1) {
            alarmIv.setImageResource(R.drawable.alarm_switch_on);
            alarmIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary));

            ClickListenerWrapper l = new ClickListenerWrapper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAlarmClick(item);
                }
            });

            alarmIv.setOnClickListener(l);
        } else if (item.getAlarmState() == 0) {
            alarmIv.setImageResource(R.drawable.alarm_switch_on);
            alarmIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary));

            ClickListenerWrapper l = new ClickListenerWrapper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAlarmClick(item);
                }
            });

            alarmIv.setOnClickListener(l);

        } else if (item.getAlarmState() == 1) {
            alarmIv.setImageResource(R.drawable.alarm_switch_off);
            alarmIv.setColorFilter(context.getResources().getColor(R.color.color_icon_primary));

            ClickListenerWrapper l = new ClickListenerWrapper(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onAlarmClick(item);
                }
            });

            alarmIv.setOnClickListener(l);
        }
        // 报警开关的可见性
        if (item.getDevInfo().getmOwnerType() != 2) {
            alarmIv.setVisibility(View.VISIBLE);
        } else {
            alarmIv.setVisibility(View.GONE);
        }

        /**云展示*/

        cloudIv.setEnabled(true);
        cloudIv.setColorFilter(context.getResources().getColor(R.color.color_btn_normal),
                PorterDuff.Mode.SRC_IN);
        cloudRl.setVisibility(View.GONE);
        //设置小红点
        if (cameraStatus.get(item.getDevInfo().getmCameraId()) != null && cameraStatus.get(item.getDevInfo().getmCameraId()) == 2) {
            cloudImg.setVisibility(View.VISIBLE);
        } else {
            cloudImg.setVisibility(View.GONE);
        }
        if (item.getDevInfo().getmOwnerType() == 1) {
            cloudImg.setVisibility(View.GONE);
        }

        if (!item.isOnline()) {
            cloudImg.setVisibility(View.GONE);
        }

        // Online: the cloud row needs the CloudFile_Buy permission and either the minimum cloud
        // version feature for the camera's local version or a status of at least 2. Offline: it
        // needs a status of at least 4, with no permission check, so status 3 hides it.
        if (item.isOnline()) {
            /**在线状态才显示云*/
            if (XmSystemImpl.getInstance().xmCheckPermisson(
                    XmPermissonAction.CloudFile_Buy, item.getDevInfo().getmCameraId())) {
                String versionInfo = XmSystemImpl.getInstance()
                        .xmGetInfoManager(item.getDevInfo().getmCameraId()).xmGetLocalCameraVersion();
                if (XmSystemImpl.getInstance().xmGetInfoManager(item.getDevInfo().getmCameraId())
                        .xmIsValidVersionFeature(XmVersionFeature.Version_MinCloudIPCVersion6, versionInfo)
                        || (cameraStatus.get(item.getDevInfo().getmCameraId()) != null
                        && cameraStatus.get(item.getDevInfo().getmCameraId()) >= 2)) {
                    cloudRl.setVisibility(View.VISIBLE);
                } else {
                    cloudRl.setVisibility(View.GONE);
                }
            } else {
                //没有云服务按钮不显示
                cloudRl.setVisibility(View.GONE);
            }
        } else {
            if (cameraStatus.get(item.getDevInfo().getmCameraId()) != null && cameraStatus.get(item.getDevInfo().getmCameraId()) >= 4) {
                cloudRl.setVisibility(View.VISIBLE);
            } else {
                cloudRl.setVisibility(View.GONE);
            }

        }
        //如果只读，则隐藏分享、报警和云按钮
        if (readOnly) {
            shareIv.setVisibility(View.GONE);
            alarmIv.setVisibility(View.GONE);
            cloudRl.setVisibility(View.GONE);
        }

        // IoT devices are handled last: share and setting become INVISIBLE and keep their space,
        // cloud and alarm are removed, and the thumbnail frame is replaced by the smart lamp
        // picture.
        if(item.getDevInfo().isIotDevice()){
            LogUtil.debug("AAAAAEEEEE","data.getDevInfo().isIotDevice:"+item.getDevInfo().getmName());
            shareIv.setVisibility(View.INVISIBLE);
            settingIv.setVisibility(View.INVISIBLE);
            cloudIv.setVisibility(View.GONE);
            alarmIv.setVisibility(View.GONE);
            thumbnailFl.removeAllViews();
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.pw_smart_lamp);
            thumbnailFl.addView(imageView);
        }
    }

    /**
     * Stores the given map itself as the status source and rebinds every row, so later changes to
     * that map show up only on the next bind.
     */
    public void setCameraStatus(Map<Integer, Integer> e) {
        this.cameraStatus = e;
        this.notifyDataSetChanged();
    }

    private static class DecodeBitmapLoader implements BitmapDecoder {
        @Override
        public Bitmap decode(Object... params) {
            return BitmapFactory.decodeFile((String)params[0]);
        }
    }
    /**
     * Decodes the file at params[0] and returns BitmapFileUtil.transform of it, recycling the
     * decoded source afterwards; returns null when decoding fails.
     */
    private static class RecycleBitmapLoader implements BitmapDecoder{
        @Override
        public Bitmap decode(Object... params) {
            Bitmap src=BitmapFactory.decodeFile((String)params[0]);
            if (src == null) {
                return null;
            }
            Bitmap ret=BitmapFileUtil.transform(src);
            src.recycle();
            return ret;
        }
    }


    /**
     * 设备监听器
     */
    public interface DeviceActionListener {
        void onShakeClick(CameraItem item);
        void onCloudClick(CameraItem item);
        void onDelete(int cameraId);
        void onShare(int cameraId, String xmUuid);
        void onSettingClick(CameraItem item);
        void onPlayClick(CameraItem item);
        void onAlarmClick(CameraItem item);
        void onOfflineSettingClick(CameraItem item);
        void onServerIconClick(View view);
    }
}
