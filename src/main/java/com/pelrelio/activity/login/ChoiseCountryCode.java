/*
 * Lets the user pick a country from a list read from the countryMap.xml asset, filtered live by a
 * search box. onCreate reads the isNeedToLocation extra and then needs loadCountries to run before
 * initCountryList. loadCountries fills countryInfoList and countryInfos and moves the device
 * locale's country to the front, and initCountryList copies that order into the adapter. A tap
 * either returns the chosen display name to the caller with result code 101, or, when
 * isNeedToLocation is true, asks for confirmation and saves the country code in preferences.
 */
package com.pelrelio.activity.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.entity.CountryInfo;
import com.pelrelio.myutil.location.CountryDetail;
import com.pelrelio.widget.dialog.CancelCallback;
import com.pelrelio.widget.dialog.ConfirmListener;
import com.pelrelio.widget.dialog.MessageDialog;
import com.nordaren.utils.log.LogUtil;
import com.nordaren.utils.xml.XmlReader;

import java.util.ArrayList;
import java.util.List;

public class ChoiseCountryCode extends BaseActivity {
	private ListView countryList;
	private EditText filterEdit;

	/**
	 * countryInfos keeps the XML order for name lookups; countryContainer is the full list shown,
	 * with the locale's country first; filteredCountries is cleared and refilled on each
	 * keystroke.
	 */
	private List<CountryInfo> countryInfos;
	private List<CountryDetail> countryInfoList;
	private List<CountryInfo> countryContainer;
	private List<CountryInfo> filteredCountries;
	private CountryAdapter adapter;
	private SharedPreferences preferences;
	/**
	 * Position the locale's country had in the XML list before loadCountries moved it to the
	 * front.
	 */
	private int defaultCountryIndex;
	/** 是否需要定位 */
	private boolean isNeedToLoation = false;

	private MessageDialog confirmDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choise_countrycode);
		if (getIntent().getExtras() != null) {
			isNeedToLoation = getIntent().getExtras().getBoolean("isNeedToLocation", false);
		}
		LogUtil.debug("AAAAAAAAAA", "isNeedToLoation:"+isNeedToLoation);
		preferences = getSharedPreferences("SHAREDPERENCES_NAME", MODE_PRIVATE);
		loadCountries();
		initCountryList();
	}

	/**
	 * Maps a display name to its code in two steps: display name to entry name through
	 * countryInfos, then entry name to code through countryInfoList. An unknown display name gives
	 * CN.
	 */
	private String getCountryCode(String countryName) {
		for (CountryInfo country : countryInfos) {
			if (countryName.equals(country.getDisplayName())) {
				for (CountryDetail entity : countryInfoList) {
					if (country.getName().equals(entity.getName())) {
						return entity.getCode();
					}
				}
			}
		}
		return "CN";
	}

	/**
	 * Reverse of getCountryCode: code to entry name, then entry name to display name. An unknown
	 * code, such as an empty locale country, gives a fixed fallback name.
	 */
	private String getCountryName(String code) {
		for (CountryDetail entity : countryInfoList) {
			if (code.equals(entity.getCode())) {
				for (CountryInfo country : countryInfos) {
					if (entity.getName().equals(country.getName())) {
						return country.getDisplayName();
					}
				}
			}
		}
		return "中国";
	}

	private void initCountryList() {
		filterEdit = (EditText) findViewById(R.id.filter_edit);
		countryList = (ListView) findViewById(R.id.country_lvcountry);
		countryContainer = buildCountryInfos();
		filteredCountries = new ArrayList<CountryInfo>();
		adapter = new CountryAdapter(this, countryContainer);
		countryList.setAdapter(adapter);
		filterEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Names starting with the typed text come first, then names that only contain it,
				// each group in list order, ignoring case. Typing "ch" puts names beginning with
				// Ch ahead of names with ch inside. An empty filter makes indexOf return 0 for
				// every name, so the whole list comes back.
				filteredCountries.clear();
				List<CountryInfo> priorityCountry = new ArrayList<CountryInfo>();
				for (CountryInfo countryInfo : countryContainer) {
					// 优先显示以关键字打头的国家
					if (countryInfo.getDisplayName().toLowerCase().indexOf(s.toString().toLowerCase()) == 0) {
						priorityCountry.add(countryInfo);
						continue;
					}
					if (countryInfo.getDisplayName().toLowerCase().indexOf(s.toString().toLowerCase()) != -1) {
						filteredCountries.add(countryInfo);
					}
				}
				if (priorityCountry.size() > 0) {
					filteredCountries.addAll(0, priorityCountry);
				}
				adapter.updateData(filteredCountries);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// In the locating flow the tapped name is mapped to a code and a dialog decides.
				// Otherwise the name goes back under the countryname extra with result code 101
				// and the screen closes.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if(isNeedToLoation){
							final String countryName = ((CountryInfo)adapter.getItem(position)).getDisplayName();
							final String countryCode = getCountryCode(countryName);
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showConfirmDialog(countryCode,countryName);
								}
							});
						}else{
							Intent intent = new Intent();
							String countryName = ((CountryInfo)adapter.getItem(position)).getDisplayName();
							intent.putExtra("countryname",countryName);
							setResult(101, intent);
							finish();
							playExitAnimation();
						}
					}
				});
            
			}
		});
		boolean isUseDefaultCountry = isNeedToLoation;
		
		setTitleResource(R.string.choise_countrycode);
		bindClickView(R.id.btn_bar_back);
	}

	private void loadCountries() {

		this.countryInfoList = null;
		this.countryInfos = new ArrayList<CountryInfo>();

		try {
			countryInfoList = XmlReader.parseAsset(this, "countryMap.xml", CountryDetail.class, null);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// filled first: getCountryName looks the names up here
		for (CountryDetail locale : countryInfoList) {
			CountryInfo country = new CountryInfo(locale.getName(), locale.getValue());
			this.countryInfos.add(country);
		}

		// 国家被选为默认国家
		String CountryID = this.getResources().getConfiguration().locale.getCountry();
		String countryName = getCountryName(CountryID);
		LogUtil.debug("AAAAAEEEEE", "CountryID:"+CountryID+", countryName:"+countryName);
		// An entry whose value equals the locale's display name is moved to index 0, so
		// buildCountryInfos later lists it first.
		for (int i = 0; i < countryInfoList.size(); i++)
			if (countryInfoList.get(i).getValue().equals(countryName)) {
				this.defaultCountryIndex = i;
				countryInfoList.add(0, countryInfoList.remove(i));
			}
	}

	/**
	 * Confirm stores the code under keyCountryPolitical and closes the screen without setting a
	 * result. Cancel only dismisses the dialog, leaving the list open for another pick.
	 */
	private void showConfirmDialog(final String countryCode, String countryName) {
		confirmDialog = new MessageDialog(this);
		confirmDialog.setCancelable(false);
		confirmDialog.setTitleText(R.string.dialog_title)
				.setMessageText(String.format(getString(R.string.choice_country_confirm), countryName))
				.setConfirmButton(R.string.confirm, new ConfirmListener() {
					@Override
					public void onConfirm() {
						confirmDialog.dismiss();
						preferences.edit().putString("keyCountryPolitical", countryCode).commit();
						LogUtil.debug("AAAAAAAAAA", "countryCode:"+countryCode);
						finish();
						playExitAnimation();
					}
				}).setCancelButton(R.string.cancel, new CancelCallback() {
					@Override
					public void onCancel() {
						confirmDialog.dismiss();
					}
				});
		confirmDialog.show();
	}

	/**
	 * Builds a fresh list in countryInfoList's current order, which after loadCountries starts
	 * with the locale's country.
	 */
	private List<CountryInfo> buildCountryInfos() {
		List<CountryInfo> infos = new ArrayList<CountryInfo>();
		for (CountryDetail locale : this.countryInfoList) {
			CountryInfo country = new CountryInfo(locale.getName(), locale.getValue());
			infos.add(country);
		}
		return infos;
	}

	/**
	 * Also binds the back button, so setting a title always leaves the back handler in place.
	 */
	@Override
	protected void setTitleResource(int res) {
		((TextView) findViewById(R.id.tv_bar_title)).setText(res);
		bindClickView(R.id.btn_bar_back);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bar_back:
			// Back closes without setResult, so the caller receives no country.
			finish();
			playExitAnimation();
			break;

		}

	}
}
