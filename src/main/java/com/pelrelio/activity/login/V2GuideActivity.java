/*
 * Shows the first-run guide as a swipeable row of full-screen images in the device language, with
 * English as the fallback. Each image array ends with a 0 entry, which becomes a final page with
 * no image set. Selecting that page calls finishGuide, which stores SP_KEY_FIRSTLOGIN as false,
 * opens the login screen and closes the guide. The splash screen reads that flag to decide whether
 * to show the guide again.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 新手引导
 *
 */
public class V2GuideActivity extends BaseActivity {

	private SharedPreferences prefs;
	/**
	 * 中文引导图片资源数组
	 */
	private int guideImagesZh[] = { R.drawable.v2_guide1, R.drawable.v2_guide2,
			0 };
	/**
	 * 英文引导图片资源数组
	 */
	private int guideImagesEn[] = { R.drawable.v2_guide1_en,
			R.drawable.v2_guide2_en, 0 };
	/**
	 * 日文引导图片资源数组
	 */
	private int guideImagesJa[] = { R.drawable.v2_guide1_jp,
			R.drawable.v2_guide2_jp, 0 };
	
	/**
	 * 葡萄牙文引导图片资源数组
	 */
	private int guideImagesPt[] = { R.drawable.v2_guide1_pt,
			R.drawable.v2_guide2_pt, 0 };
	/**
	 * 视图page层
	 */
	private ViewPager viewPager;
	/**
	 * 页面适配器
	 */
	private GuidePagerAdapter pagerAdapter;
	/**
	 * View 的容器
	 */
	private List<View> pageViews;

	/**
	 * 获取引导图片资源
	 * 
	 * @return
	 */
	private int[] getGuideImages() {
		// Matches on the language code only: "zh", "en", "ja" and "pt" have their own arrays, and
		// any other language gets the English one.
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.equals("zh"))

			return guideImagesZh;
		else if(language.equals("en"))
			return guideImagesEn;
		else if (language.equals("ja"))
			return guideImagesJa;	
		else 	if (language.equals("pt"))
		return guideImagesPt;
		return guideImagesEn;
	}

	/**
	 * 初始化
	 */
	private void initViewPager() {
		pageViews = new ArrayList<View>();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		int[] guideImage = getGuideImages();// 获取引导图片资源数组
		// One full-size ImageView is built per array entry, so every language gets three pages;
		// the trailing 0 entry sets no image.
		for (int i = 0; i < guideImage.length; i++) {
			ImageView guideView = new ImageView(this);
			guideView.setLayoutParams(lp);
			guideView.setImageResource(guideImage[i]);
			guideView.setScaleType(ImageView.ScaleType.FIT_XY);// 强制图片大小与屏幕适配
			pageViews.add(guideView);
		}

		viewPager = (ViewPager) findViewById(R.id.guide_viewpage);
		pagerAdapter = new GuidePagerAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// Landing on the last page ends the guide, so the user never stays on the
				// imageless page.
				if (arg0 == pageViews.size() - 1) {
					finishGuide();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	/**
	 * 跳至登录界面
	 */
	private void finishGuide() {
		// commit writes synchronously, so the flag is stored before the login screen starts.
		prefs.edit().putBoolean("SP_KEY_FIRSTLOGIN", false).commit();
		startActivity(new Intent(this, LoginActivity.class));
		applyTransition();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_v2_guide);
		prefs = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
		initViewPager();
	}

	// 引导页适配器
	private class GuidePagerAdapter extends PagerAdapter {
		private List<View> Views;

		/**
		 * Holds the prebuilt page views. instantiateItem attaches the view for a position and
		 * returns that view as its key, destroyItem detaches it, and isViewFromObject compares by
		 * identity.
		 */
		public GuidePagerAdapter(List<View> views) {
			Views = views;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(Views.get(position));
		}

		@Override
		public int getCount() {
			if (Views != null) {
				return Views.size();
			}
			return 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(Views.get(position));
			return Views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

}
