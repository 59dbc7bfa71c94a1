// Stand-in for Samsung's CUP SDK (the watch and its manager app can't be had here), written from
// the app's callers.
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A screen on the watch. The constructor posts onCreate to the main looper, so it runs after the
 * subclass constructor has set its fields; finish() ends in onDestroy. Keeps its title, background
 * color, vibrations, listeners and widgets (layout settings only take effect on a watch);
 * performActionButton, performBack and performWidgetCommand stand in for the watch's input.
 */
public class ScupDialog {

	/** Action button listener. */
	public interface ActionButtonClickListener {
		void onClick(ScupDialog dialog);
	}

	/** Back key listener. */
	public interface BackPressedListener {
		void onBackPressed(ScupDialog dialog);
	}

	private static final AtomicInteger nextDialogId = new AtomicInteger(1);
	private static final List<ScupDialog> openDialogs = Collections.synchronizedList(new ArrayList<ScupDialog>());

	private final Context context;
	private final int dialogId = nextDialogId.getAndIncrement();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable createTask = new Runnable() {
		@Override
		public void run() {
			onCreate();
		}
	};
	private final List<ScupWidgetBase> widgets = new ArrayList<ScupWidgetBase>();
	private int nextWidgetId = 1;

	private boolean finished;
	private String title;
	private int backgroundColor;
	private final List<Integer> vibrations = new ArrayList<Integer>();
	private ActionButtonClickListener actionButtonClickListener;
	private BackPressedListener backPressedListener;

	public ScupDialog(Context context) {
		this.context = context;
		openDialogs.add(this);
		mainHandler.post(createTask);
	}

	/** Runs on the main thread after construction (not at all if finished before). */
	protected void onCreate() {
	}

	/** Runs at the end of finish(). */
	protected void onDestroy() {
	}

	/** Closes the dialog: drops a pending onCreate, then calls onDestroy. Later calls do nothing. */
	public void finish() {
		if (finished) {
			return;
		}
		finished = true;
		mainHandler.removeCallbacks(createTask);
		openDialogs.remove(this);
		onDestroy();
	}

	public Context getContext() {
		return context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setWidgetGap(int gap) {
	}

	public void setWidgetAlignment(int alignment) {
	}

	/** Pushes the dialog's widgets to the watch; nothing to do here. */
	public void update() {
	}

	public void vibrate(int pattern) {
		vibrations.add(pattern);
	}

	/** The patterns passed to vibrate, one per call, in order. */
	public List<Integer> getVibrations() {
		return new ArrayList<Integer>(vibrations);
	}

	public void setActionButtonClickListener(ActionButtonClickListener listener) {
		this.actionButtonClickListener = listener;
	}

	public void setBackPressedListener(BackPressedListener listener) {
		this.backPressedListener = listener;
	}

	public boolean isFinished() {
		return finished;
	}

	/** Widgets built on this dialog and not destroyed, in creation order. */
	public List<ScupWidgetBase> getWidgets() {
		return new ArrayList<ScupWidgetBase>(widgets);
	}

	/** Dialogs built and not yet finished, in creation order. */
	public static List<ScupDialog> getOpenDialogs() {
		synchronized (openDialogs) {
			return new ArrayList<ScupDialog>(openDialogs);
		}
	}

	/** Test driver: the watch's action button. Returns false if finished or no listener is set. */
	public boolean performActionButton() {
		if (finished || actionButtonClickListener == null) {
			return false;
		}
		actionButtonClickListener.onClick(this);
		return true;
	}

	/** Test driver: the watch's back key. Returns false if finished or no listener is set. */
	public boolean performBack() {
		if (finished || backPressedListener == null) {
			return false;
		}
		backPressedListener.onBackPressed(this);
		return true;
	}

	/**
	 * Test driver: a command from the watch for the widget with widgetId, whose values start at
	 * offset in buf. Returns the offset after what the widget read, or offset if no widget on this
	 * dialog has that id.
	 */
	public int performWidgetCommand(int widgetId, int widgetType, int command, ByteBuffer buf, int offset) {
		for (ScupWidgetBase widget : getWidgets()) {
			if (widget.getId() == widgetId) {
				return widget.a(widgetId, widgetType, command, buf, offset);
			}
		}
		return offset;
	}

	int getDialogId() {
		return dialogId;
	}

	int addWidget(ScupWidgetBase widget) {
		widgets.add(widget);
		return nextWidgetId++;
	}

	void removeWidget(ScupWidgetBase widget) {
		widgets.remove(widget);
	}
}
