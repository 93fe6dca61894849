/*
 * Lets the user pick a date and a 24-hour time, shows the choice in a label as it changes and, on
 * confirm, hands it to a TimeSelectListener as seconds. The picker listeners copy each change into
 * the year to minute fields, and the confirm button reads those fields. The reported time is
 * therefore the last one picked, or the opening time if nothing was touched.
 */
package com.pelrelio.activity.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.myutil.TimeUtils;

import java.text.ParseException;
import java.util.Calendar;

public class TimeSelectPopup extends PopupWindow {
	
	private Context context;
	private View contentView;
	private TimeSelectListener listener;
	
	@ViewInject(R.id.datePicker)
	private DatePicker datePicker;
	@ViewInject(R.id.timePicker)
	private TimePicker timePicker;
	@ViewInject(R.id.time_set_cancel)
	private Button cancelButton;
	@ViewInject(R.id.time_set_sure)
	private Button confirmButton;
	@ViewInject(R.id.tv_time)
	private TextView timeText;
	
	/**
	 * Month is zero-based, as Calendar and DatePicker give it; one is added only for the label and
	 * for the parsed string.
	 */
	private int year,month,day,hour,minute;
	public TimeSelectPopup(Context context) {
		this(LayoutInflater.from(context).inflate(R.layout.popup_playback_timeselect, null),LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		this.context = context;
		setFocusable(true);
		setOutsideTouchable(true);
	}
	
	public TimeSelectPopup(View contentView, int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		this.contentView = contentView;
		initListeners();
	}
	public void setTimeSelectListener(TimeSelectListener listener) {
		this.listener = listener;
	}
	private void initListeners(){
		ViewUtils.inject(this, contentView);
		initDateTime();
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener!=null) {
					try {
						// Builds an unpadded string, for example month index 0, hour 9 and minute
						// 5 become -1- and 9:5:00; a ParseException only prints its trace, and the
						// listener is not called.
						String dateTimeString =year+"-"+(month+1)+"-"+day+" "+hour+":"+minute+":00" ;
						long seconds = TimeUtils.parseDateTimeToSeconds(dateTimeString);
						listener.onTimeSelected(seconds);
					} catch (ParseException e) {
						e.printStackTrace();
					}finally{
						dismiss();
					}
				}
				// The popup closes whether or not a listener is set and whether or not parsing
				// succeeds.
				dismiss();
			}
		});
	}
	/**
	 * Expects a month that is already one-based and pads only hour and minute, so 9:05 shows as
	 * 09:05 while month and day stay unpadded after the fixed prompt prefix.
	 */
	private void updateTimeText(int year,int month,int day,int hour,int minute){
		String hourString = String.valueOf(hour);
		String minuteString = String.valueOf(minute);
		if (hour<10) {
			hourString = "0"+hourString;
		}
		if (minute<10) {
			minuteString = "0"+minuteString;
		}
		String timeString = "请选择搜索的时间:"+year+"-"+month+"-"+day+" "+hourString+":"+minuteString;
		timeText.setText(timeString);
	}
	/**
	 * Seeds the fields and the label from the current time before wiring the pickers, so
	 * confirming without touching them reports the current minute.
	 */
	private void initDateTime(){
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		updateTimeText(year, month+1, day, hour, minute);
		datePicker.init(year, month, day, new OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker picker, int newYear,int newMonth, int newDay) {
				year = newYear;
				month = newMonth;
				day = newDay;
				updateTimeText(newYear, newMonth+1, newDay, hour, minute);
			}
		});
		// The 24-hour view matches the HOUR_OF_DAY value stored above.
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker arg0, int newHour, int newMinute) {
				hour = newHour;
				minute = newMinute;
				updateTimeText(year, month+1, day, newHour, newMinute);
			}
		});
	}
	
	/**
	 * Receives the chosen minute as seconds from TimeUtils.parseDateTimeToSeconds, built with
	 * seconds fixed at zero.
	 */
	public interface TimeSelectListener{
		void onTimeSelected(long seconds);
	}
	
}
