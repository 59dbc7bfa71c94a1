/*
 * Builds AlertDialog builders with custom title and message views, and reports every button press,
 * list pick and cancel to the owning Activity. Titles and messages are Objects holding either a
 * String or an Integer string resource id. createChoice adds a negative button to createConfirm,
 * while createSelect and createEmergency build their own dialogs. Every listener dismisses the
 * dialog and then calls sendOnDialogResult.
 */
package com.galreria.allsafeF.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.view.EmergencyView;

public class DialogHelper {

	public static final String BUNDLE_TITLE = "DialogHelper.Bundle.Title";
	public static final String BUNDLE_MESSAGE = "DialogHelper.Bundle.Message";
	public static final String BUNDLE_POSITIVE = "DialogHelper.Bundle.Positive";
	public static final String BUNDLE_NEGATIVE = "DialogHelper.Bundle.Negative";
	public static final String BUNDLE_DIALOG_TYPE = "DialogHelper.Bundle.Dialog.Type";
	public static final String BUNDLE_STRING_ARRAY = "DialogHelper.Bundle.StringArray";
	public static final String BUNDLE_TIME = "DialogHelper.Bundle.Time";

	/**
	 * The title is set first, and the message view becomes the builder's content view. A title or
	 * message of any other type keeps the layout's own text.
	 */
	public static AlertDialog.Builder create(Context context, Object title,
			Object message) {
		AlertDialog.Builder xBuilder = new AlertDialog.Builder(context);
		xBuilder = setCustomTitle(context, xBuilder, title);
		return setCustomMessage(context, xBuilder, message);

	}

	public static AlertDialog.Builder setCustomTitle(Context context,
			AlertDialog.Builder xBuilder, Object title) {
		// Inflated with the application context, so the layout takes the application's theme
		// rather than the Activity's.
		View titleView = View.inflate(context.getApplicationContext(),
				R.layout.view_dialog_title, null);

		if (title instanceof String) {
			String convertTitle = (String) title;
			((TextView) titleView.findViewById(R.id.title))
					.setText(convertTitle);
		} else if (title instanceof Integer) {
			int convertTitle = (Integer) title;
			((TextView) titleView.findViewById(R.id.title))
					.setText(convertTitle);
		}
		xBuilder.setCustomTitle(titleView);
		return xBuilder;
	}

	public static AlertDialog.Builder setCustomMessage(Context context,
			AlertDialog.Builder xBuilder, Object message) {
		View messageView = View.inflate(context.getApplicationContext(),
				R.layout.view_dialog_message, null);

		if (message instanceof String) {
			String convertMessage = (String) message;
			((TextView) messageView.findViewById(R.id.message))
					.setText(convertMessage);
		} else if (message instanceof Integer) {
			int convertMessage = (Integer) message;
			((TextView) messageView.findViewById(R.id.message))
					.setText(convertMessage);
		}
		xBuilder.setView(messageView);

		return xBuilder;
	}

	/**
	 * Refills an already built dialog through the same view ids the custom layouts use; a missing
	 * view is skipped.
	 */
	public static void prepare(Dialog dialog, Object title, Object message) {
		TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
		if (titleTextView != null)
			setText(titleTextView, title);

		TextView messageTextView = (TextView) dialog.findViewById(R.id.message);
		if (messageTextView != null)
			setText(messageTextView, message);
	}

	public static void prepare(Dialog dialog, Object title,
			CharSequence[] list, int positive) {

	}

	public static void prepare(Dialog dialog, Object title, int second,
			int positive, int negative) {

	}

	/**
	 * Anything that is not a String is unboxed as an Integer resource id, so null or another type
	 * throws here. setCustomTitle and setCustomMessage instead ignore such values.
	 */
	public static void setText(TextView textView, Object text) {
		if (text instanceof String) {
			String convertMessage = (String) text;
			textView.setText(convertMessage);
		} else {
			int convertMessage = (Integer) text;
			textView.setText(convertMessage);
		}
	}

	/**
	 * Integer codes for dialog kinds; only INDICATOR has the top bit set, so it never equals the
	 * others.
	 */
	public static final class TYPE {
		public static final int INDICATOR = 0x80000000;
		public static final int CONFIRM = 0x00000001;
		public static final int CHOICE = 0x00000002;
		public static final int SELECT = 0x00000003;
		public static final int EMERGENCY = 0x00000004;
	}

	/**
	 * which is a DialogInterface BUTTON_ constant, or a zero-based list index from createSelect.
	 */
	public interface OnDialogResult {
		public void onDialogResult(int requestCode, int which);
	}

	/**
	 * Cancelling, for example with the back key, reports BUTTON_NEUTRAL, so callers can tell a
	 * cancel from the positive button.
	 */
	public static AlertDialog.Builder createConfirm(final Activity activity,
			final int requestCode, Object title, Object message, int positive) {
		AlertDialog.Builder xDialogBuilder = DialogHelper.create(activity,
				title, message);

		xDialogBuilder
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_POSITIVE);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_NEUTRAL);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consumes only the first press of the search key; other keys, back
						// included, keep their default handling.
						return keyCode == KeyEvent.KEYCODE_SEARCH
								&& event.getRepeatCount() == 0;
					}
				});

		return xDialogBuilder;
	}

	/**
	 * Reuses createConfirm's title, message, positive button, cancel and key handling, and only
	 * adds the negative button.
	 */
	public static AlertDialog.Builder createChoice(final Activity activity,
			final int requestCode, Object title, Object message, int positive,
			int negative) {
		AlertDialog.Builder xDialogBuilder = createConfirm(activity,
				requestCode, title, message, positive);

		xDialogBuilder.setNegativeButton(negative,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_NEGATIVE);
					}
				});

		return xDialogBuilder;
	}

	/**
	 * The list takes the message's place. Item indices are 0 or more, so they never clash with the
	 * negative BUTTON_ constants used by the positive button and cancel.
	 */
	public static AlertDialog.Builder createSelect(final Activity activity,
			final int requestCode, Object title, final CharSequence[] list,
			int positive) {
		AlertDialog.Builder xDialogBuilder = new AlertDialog.Builder(activity);

		setCustomTitle(activity, xDialogBuilder, title);

		xDialogBuilder
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_POSITIVE);
					}
				})
				.setItems(list, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the list position, e.g. 2 for the third entry.
						sendOnDialogResult(activity, requestCode, which);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_NEUTRAL);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH
								&& event.getRepeatCount() == 0;
					}
				});

		return xDialogBuilder;
	}

	/**
	 * Both buttons and cancel call emergencyView.cancel() before dismissing, so the view is
	 * cancelled however the dialog closes.
	 */
	public static AlertDialog.Builder createEmergency(final Activity activity,
			final EmergencyView emergencyView, final int requestCode,
			Object title, int positive, int negative) {
		AlertDialog.Builder xDialogBuilder = new AlertDialog.Builder(activity);

		setCustomTitle(activity, xDialogBuilder, title);

		xDialogBuilder
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						emergencyView.cancel();
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_POSITIVE);
					}
				})
				.setNegativeButton(negative, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						emergencyView.cancel();
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_NEGATIVE);
					}
				}).setView(emergencyView)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						emergencyView.cancel();
						dialog.dismiss();
						sendOnDialogResult(activity, requestCode,
								DialogInterface.BUTTON_NEUTRAL);
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						return keyCode == KeyEvent.KEYCODE_SEARCH
								&& event.getRepeatCount() == 0;
					}
				});

		return xDialogBuilder;
	}
	/**
	 * An Activity that does not implement OnDialogResult gets no callback, though the dialog still
	 * closes.
	 */
	private static void sendOnDialogResult(Activity activity, int requestCode,
			int which) {
		if (activity instanceof OnDialogResult)
			((OnDialogResult) activity).onDialogResult(requestCode, which);

	}

}
