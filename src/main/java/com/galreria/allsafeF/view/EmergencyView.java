/*
 * Shows a countdown message and, once the countdown finishes, tells the hosting Context that time
 * is over if it implements OnTimeOverListener. start() runs a background task that counts down
 * from the constructor's second value, one step per second, and shows each remaining count in the
 * message text through a format string. start() cancels any earlier task before launching a new
 * one, and cancel() stops only a task that is still running.
 */
package com.galreria.allsafeF.view;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galreria.allsafeF.R;
import com.galreria.allsafeF.base.OnTimeOverListener;

public class EmergencyView extends LinearLayout {

	public static final int EMERGENCY = 30;
	public static final int SEND      = 10;

	private TimeAsyncTask xTimeAsyncTask;

	private TextView xTextView_Message;

	private int second;

	public EmergencyView(Context context, int second) {
		super(context);
		initialization(context);
		// second is read only by start(), so assigning it after inflation is fine.
		this.second = second;
	}

	public void initialization(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_emergency, this, true);

		xTextView_Message = (TextView) findViewById(R.id.message);
	}
	
	public void start() {

		// Cancels the old countdown so that two tasks never write to the message at the same time.
		if (xTimeAsyncTask != null) {
			xTimeAsyncTask.cancel(true);
		}

		xTimeAsyncTask = new TimeAsyncTask();
		xTimeAsyncTask.execute(second);
	}

	public void cancel() {
		if (xTimeAsyncTask != null
				&& xTimeAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
			xTimeAsyncTask.cancel(true);
		}
	}

	private class TimeAsyncTask extends AsyncTask<Integer, Integer, Void> {

		int		totalTime = 0;
		String	format	  = "";

		@Override
		protected void onPreExecute() {
			// The format string is read on the UI thread before the background loop publishes its
			// first value.
			format = getContext().getResources().getString(R.string.EmergencyDialog_Message2_Format);
		}

		@Override
		protected Void doInBackground(Integer... params) {

			totalTime = params[0];

			// With second 3, this publishes 3, 2 and 1 and ends after about three seconds. With
			// zero or a negative value, nothing is published. An interrupt from cancel(true) is
			// swallowed, and the loop then stops on the isCancelled check.
			while (totalTime > 0 && isCancelled() == false) {
				publishProgress(totalTime);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				totalTime--;
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			xTextView_Message.setText(String.format(format, values[0]));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A cancelled countdown never fires onTimeOver.
			if (isCancelled() == false && getContext() instanceof OnTimeOverListener) {
				((OnTimeOverListener)getContext()).onTimeOver();
			}
		}
	}
}
