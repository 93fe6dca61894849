/*
 * Builds a general message dialog on the dialog_info layout, with a title, a message, confirm and
 * cancel buttons, optional extra buttons and an optional single-line input. BaseDialog's
 * constructor binds all views in initViews, so the fluent setters can be called straight after
 * construction. Confirm and cancel clicks go through onClick, which runs the stored callback and
 * then dismisses; confirm instead stays open when keepOpenOnConfirm is set. showInput swaps the
 * content area for an EditText with length and allowed-character filters, plus a watcher that
 * strips forbidden characters, and getInputText reads it back. The back key runs the cancel
 * callback without dismissing.
 */
package com.pelrelio.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelrelio.R;
import com.nordaren.utils.FileNameUtils;
import com.nordaren.utils.InputFilters;

public class MessageDialog extends BaseDialog implements View.OnClickListener {
	/**
	 * Fields that initViews assigns must stay without initializers. initViews runs inside the
	 * BaseDialog constructor, and initializers run after it, so they would overwrite those values.
	 */
	private TextView messageView;
	private ProgressBar progressBar;
	private Button confirmButton;
	private Button cancelButton;
	private LinearLayout buttonLayout;
	private WebView webView;
	private EditText inputView = null;
	private RelativeLayout contentLayout;
	private CancelCallback cancelCallback = null;
	private ConfirmListener confirmCallback = null;
	private FrameLayout dividerView;
	private FrameLayout titleLinePlaceholder;
	private FrameLayout titleLine;
	/**
	 * When true, the confirm button runs its callback but leaves the dialog open.
	 */
	private boolean keepOpenOnConfirm;
	private TextView titleView;
	private ScrollView scrollView;
	private int maxHeight = 400;
	private LinearLayout.LayoutParams dividerParams;
	private int spacing = 0;

	private boolean persistent;

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
	public MessageDialog(Context context) {
		super(context, R.style.PwDialog, R.layout.dialog_info);

		// set width, height and gravity
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		WindowManager m = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		window.setGravity(Gravity.CENTER);
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		maxHeight = (int) (m.getDefaultDisplay().getHeight()/2.0f);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// The changed gravity and wrap-content sizes take effect only once they are written back
		// with setAttributes.
		window.setAttributes(lp);

		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				
			}
		});
	}
	public MessageDialog setTitleText(int titleTextId) {
		titleView.setText(titleTextId);
		
		return this;
	}
	public MessageDialog addButton(int buttonTextId, final View.OnClickListener listener) {
		return addButton(getContext().getString(buttonTextId), listener);
	}
	public MessageDialog setCancelButton(int messageId, CancelCallback c) {
		// The callback is run by onClick when the cancel button is clicked, and by onKeyUp on the
		// back key.
		cancelButton.setText(messageId);
		this.cancelCallback = c;
		return this;
	}
	/**
	 * 设置确认按钮的回调
	 */
	public MessageDialog setConfirmButton(int messageId, ConfirmListener c) {
		confirmButton.setText(messageId);
		// Run by onClick before the dismiss that keepOpenOnConfirm decides.
		this.confirmCallback = c;
		return this;
	}
	
	public MessageDialog setTitleText(String titleText) {
		titleView.setText(titleText);
		
		return this;
	}
	public MessageDialog addButton(
			String buttonText, final View.OnClickListener listener) {
		// Each call adds a new divider, sized by the shared dividerParams, followed by a weight-1
		// button, after whatever the button row already holds.
		dividerView = new FrameLayout(getContext());
		dividerView.setBackgroundColor(Color.argb(255, 102, 102, 102));
		
		Button button = new Button(getContext());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss is requested before the listener runs.
				MessageDialog.this.dismiss();
				listener.onClick(v);
			}
		});
		button.setText(buttonText);
		button.setTextColor(getContext().getResources().getColor(R.color.color_primary_black));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dimen_pelrelio_text_small));
		button.setBackgroundResource(R.drawable.dialog_btn_selector);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		buttonLayout.addView(dividerView, dividerParams);
		buttonLayout.addView(button, buttonParams);
		return this;
	}
	/**
	 * 设置取消按钮的回调
	 */
	public MessageDialog setCancelButton(String messageId, CancelCallback c) {
		// A null text keeps the current label but still replaces the callback, so passing null for
		// both clears it.
		if (messageId != null) {
			cancelButton.setText(messageId);
		}
		this.cancelCallback = c;
		return this;
	}
	/**
	 * 设置确认按钮的回调
	 */
	public MessageDialog setConfirmButton(String messageId, ConfirmListener c) {
		if (messageId != null) {
			confirmButton.setText(messageId);
		}
		this.confirmCallback = c;
		return this;
	}
	/**
	 * 设置输入框
	 */
	public MessageDialog showInput(boolean flag, int hintId) {
		return showInput(flag, getContext().getResources().getString(hintId));
	}
	
	/**
	 * 设置输入框
	 */
	public MessageDialog showInput(boolean flag, String hintId) {
		// maxLength -1 adds no length filter, no allowed characters means no character filter, and
		// nothing is forbidden.
		return showInput(flag, hintId, -1, false, null, null);
	}
	/**
	 * 设置输入框
	 */
	public MessageDialog showInput(boolean flag, String hintStr, int maxLength, String allowedCharsStr, final String forbiddenCharsStr) {
		// Passes byte_char as true, which selects InputFilters.LengthLimitFilter for the length
		// limit.
		return showInput(flag, hintStr, maxLength, true, allowedCharsStr, forbiddenCharsStr);
	}
	
	/**
	 * 设置输入框
	 */
	public MessageDialog showInput(boolean flag, String hintStr, int maxLength, boolean byte_char, String allowedCharsStr, final String forbiddenCharsStr) {
		if (flag) {
			// The input view is reused across calls and shared with setPasswordMode, so an input
			// type set there survives.
			if (inputView == null) {
				inputView = new EditText(getContext());
				inputView.setId(R.id.dialog_content_id);
			}
			inputView.setHint(hintStr);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			inputView.setBackgroundDrawable(null);
			inputView.setSingleLine();
			// Sized to the filters added below. A non-empty allowed set with maxLength 10 gives 2;
			// maxLength -1 with no allowed set gives 0.
			InputFilter filter[] = new InputFilter[!TextUtils.isEmpty(allowedCharsStr) ? (maxLength > 0 ? 2 : 1) : (maxLength > 0 ? 1 : 0)];
			int index = 0;
			if (maxLength > 0) {
				if (byte_char) {
					// byte_char picks InputFilters.LengthLimitFilter; otherwise the platform
					// LengthFilter caps the number of chars.
					filter[index++] = new InputFilters.LengthLimitFilter(maxLength);
				} else {
					filter[index++] = new InputFilter.LengthFilter(maxLength);
				}
			}
			if (!TextUtils.isEmpty(allowedCharsStr)) {
				filter[index++] = new InputFilters.AllowedCharsFilter(allowedCharsStr);
			}
			// With no filters the call is skipped, so filters from an earlier call stay on the
			// reused view.
			if (filter.length > 0) {
				inputView.setFilters(filter);
			}
			inputView.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Runs after every change; an empty forbidden set leaves the text as typed.
					if (TextUtils.isEmpty(forbiddenCharsStr))
						return;
					String str = inputView.getText().toString();
					String str2 = FileNameUtils.removeChars(str, forbiddenCharsStr);
					// setText below re-enters this method, and the recursion stops once
					// removeChars returns an equal string.
					if (!str.equals(str2)) {
						int fn = str.length() - str2.length();
						inputView.setText(str2);
						// Moves the cursor back by the number of chars removed from the end of the
						// inserted text. Inserting 2 chars at position 2 of a 2-char text, with
						// removeChars returning 3 of the 4 chars, gives 2 + 2 - 1 = 3.
						inputView.setSelection(start + count - fn);
					}
				}
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			FrameLayout divider = new FrameLayout(getContext());
			RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			dividerParams.addRule(RelativeLayout.BELOW, inputView.getId());
			divider.setBackgroundColor(Color.argb(255, 102, 102, 102));
			// Whatever the content area held is replaced. Because the same inputView is removed
			// and re-added, repeated calls do not duplicate it.
			contentLayout.removeAllViews();
			contentLayout.addView(inputView, params);
		}
		return this;
	}
	
	@Override
	public void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
		webView = (WebView) findViewById(R.id.dialog_webview);
		titleLinePlaceholder = (FrameLayout) findViewById(R.id.titlelinespreate);
		titleLine = (FrameLayout) findViewById(R.id.titleline);
		titleView = (TextView) findViewById(R.id.dialog_title);
		messageView = (TextView) findViewById(R.id.dialog_content);
		scrollView = (ScrollView) findViewById(R.id.dialog_scroll);
		messageView.setId(R.id.dialog_content_id);
		cancelButton = (Button) findViewById(R.id.dialog_cancel);
		confirmButton = (Button) findViewById(R.id.dialog_ok);
		buttonLayout = (LinearLayout) findViewById(R.id.dialog_btn_layout);
		contentLayout = (RelativeLayout) findViewById(R.id.dialog_content_layout);

		// 1 px wide, full height and weight 0; this one instance sizes every divider that
		// addButton adds.
		dividerParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		
		// Both buttons share onClick, which tells them apart by id.
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	/**
	 * Only hides the button; a cancel callback that is set still runs on the back key.
	 */
	public MessageDialog hideCancel() {
		cancelButton.setVisibility(View.GONE);

		return this;
	}

	/**
	 * Other names callers use for the setters above.
	 */
	public MessageDialog hideNegativeButton() { return hideCancel(); }
	public MessageDialog setSingleButton() { return hideCancel(); }
	/**
	 * Not an override: BaseDialog's initContent is private, and its constructor calls only its
	 * own.
	 */
	public MessageDialog initContent() { return hideCancel(); }
	public MessageDialog withTitle(int titleId) { return setTitleText(titleId); }
	public MessageDialog withTitle(String title) { return setTitleText(title); }
	public MessageDialog withMessage(int messageId) { return setMessageText(messageId); }
	public MessageDialog withMessage(String message) { return setMessageText(message); }
	public MessageDialog setMessage(int messageId) { return setMessageText(messageId); }
	public MessageDialog setMessageRes(int messageId) { return setMessageText(messageId); }
	public MessageDialog withPositiveButton(int textId, ConfirmListener c) { return setConfirmButton(textId, c); }
	public MessageDialog withPositiveButton(String text, ConfirmListener c) { return setConfirmButton(text, c); }
	public MessageDialog setPositiveButton(int textId, ConfirmListener c) { return setConfirmButton(textId, c); }
	public MessageDialog withNegativeButton(String text, CancelCallback c) { return setCancelButton(text, c); }
	public MessageDialog setNegativeButton(int textId, CancelCallback c) { return setCancelButton(textId, c); }
	/**
	 * Goes through the five-argument showInput, so the length limit uses
	 * InputFilters.LengthLimitFilter.
	 */
	public MessageDialog setEditMode(boolean flag, String hint, int maxLength, String allowedChars, String forbiddenChars) {
		return showInput(flag, hint, maxLength, allowedChars, forbiddenChars);
	}
	public MessageDialog setEditText(String text) { return setInputText(text); }
	public String getEditText() { return getInputText(); }

	public MessageDialog setMessageText(int messageId) {
		messageView.setText(messageId);
		
		return this;
	}
	
	public MessageDialog setMessageText(String messageId) {
		messageView.setText(messageId);
		
		return this;
	}
	
	public MessageDialog setKeepOpenOnConfirm(boolean keepOpenOnConfirm) {
	    this.keepOpenOnConfirm = keepOpenOnConfirm;
	    
	    return this;
	}
	
	/**
	 * Does nothing until showInput or setPasswordMode has created the input view; otherwise it
	 * puts the cursor at the end of the new text.
	 */
	public MessageDialog setInputText(String text) {
		if (inputView != null) {
			inputView.setText(text);
			Editable etext = inputView.getText();
			Selection.setSelection(etext, etext.length());
		}
		
		return this;
	}
	
	public String getInputText() {
		if (inputView != null) {
			return inputView.getText().toString();
		}
		
		// With no input view yet, the result is an empty string, not null.
		return "";	
	}
	
	/**
	 * Creates the input view if needed but does not add it; showInput(true, ...) places it.
	 * Non-password mode sets the visible-password variation of the text class.
	 */
	public void setPasswordMode(boolean isPasswrodMode) {
		if (inputView == null) {
			inputView = new EditText(getContext());
			inputView.setId(R.id.dialog_content_id);
		}
		
		if (isPasswrodMode) {
			inputView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		} else {
			inputView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
			inputView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}
	}
	
	public void clearInput() {
		if (inputView != null) {
			inputView.setText(null);
		}
	}

	@Override
	public void onClick(View v) {
		// Callbacks run before dismiss, and any other view using this listener only dismisses.
		int id = v.getId();
		switch (id) {
		case R.id.dialog_cancel:
			if (cancelCallback != null)
				cancelCallback.onCancel();
			MessageDialog.this.dismiss();
			break;
		case R.id.dialog_ok:
			if (confirmCallback != null)
				confirmCallback.onConfirm();
			if (!keepOpenOnConfirm) {
			    MessageDialog.this.dismiss();
			}
			break;
		default:
			MessageDialog.this.dismiss();
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// With a cancel callback the key is consumed and super.onKeyUp is skipped, so the back key
		// does not close the dialog and the callback must dismiss it if needed. Without a callback
		// the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cancelCallback != null) {
				cancelCallback.onCancel();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Keeps the window title and also shows the text in the layout's own title view.
	 */
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		setTitleText(titleId);
	}
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		setTitleText(title.toString());
	}
}
