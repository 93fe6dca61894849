/*
 * A popup that slides in from the bottom and offers two app download links. The activity
 * constructor inflates the layout and delegates to the view constructor, which connects both link
 * labels, the cancel row and the root view to onClick. setUrls must be called before a link is
 * tapped, because onClick passes the stored URL to openUrl. Every tap dismisses the popup first,
 * and only the two link rows go on to open a URL.
 */
package com.pelrelio.activity.more;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myutil.net.DownloadService;
import com.nordaren.utils.AppUtils;

public class DownloadSelectPopup extends PopupWindow implements View.OnClickListener {

    private BaseActivity activity;
    private View contentView;

    public DownloadSelectPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        this.contentView = contentView;
        // Click handlers are attached as soon as the content view exists, before any URLs are set.
        initViews();
    }

    public DownloadSelectPopup(BaseActivity activity) {
        this(LayoutInflater.from(activity).inflate(R.layout.window_upgrade_select, null), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
        this.activity = activity;
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable together with outside touch lets a tap outside the content close
        // the popup.
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.color_translucent_black)));
        setAnimationStyle(R.style.select_pop_window_from_bottom_style);
    }


    private void initViews(){
        TextView btnyingyongbao = ((TextView) contentView.findViewById(R.id.goto_down_yingyongbao));
        btnyingyongbao.setOnClickListener(this);
        // Both labels share one format string, filled with 1 and 2 to tell them apart.
        btnyingyongbao.setText(String.format(contentView.getContext().getString(R.string.goto_down_apk_at_link),1));

        TextView btngg =  ((TextView) contentView.findViewById(R.id.goto_down_google));
        btngg.setText(String.format(contentView.getContext().getString(R.string.goto_down_apk_at_link),2));
        btngg.setOnClickListener(this);
        contentView.findViewById(R.id.goto_down_cancel).setOnClickListener(this);
        // Cancel and root have no case in onClick, so tapping them falls to default after dismiss
        // and only closes the popup.
        contentView.findViewById(R.id.root).setOnClickListener(this);
    }


    /**
     * Both stay null until setUrls supplies them.
     */
    private String yingyongbaoUrl;
    private String googleUrl;

    /**
     * A link to the APK itself is downloaded by DownloadService; others start the browser, only
     * when some app can handle the URI. The false result is ignored by
     * onClick, so nothing happens then.
     */
    private boolean openUrl(String url) {
        if (DownloadService.startIfApk(activity, url)) return true;
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        if (AppUtils.canHandleIntent(activity, it)) {
            activity.startActivity(it);
            activity.onExternalActivityStarted();
            return true;
        }
        return false;
    }

    /**
     * The Google URL comes first and the yingyongbao URL second, the reverse of the field order
     * above.
     */
    public void setUrls(String urlGoole,String urlYingyongbao){
        googleUrl = urlGoole;
        yingyongbaoUrl = urlYingyongbao;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        switch (v.getId()) {
            case R.id.goto_down_google:
                openUrl(googleUrl);
                break;
            case R.id.goto_down_yingyongbao:
                openUrl(yingyongbaoUrl);
                break;
            default:
                break;
        }
    }
}
