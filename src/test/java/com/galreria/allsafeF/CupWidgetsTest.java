/*
 * Checks the red notice dialog and the button widget in isolation. The notice test follows
 * vibration and the opening of its intent on the paused main looper. The button tests send a
 * widget command with a hand-built byte buffer, which reaches the button's click listener only
 * when it names that listener and carries an unchecked flag. The last test sets valid values,
 * feeds invalid ones, and expects each rejection to leave the earlier value.
 */
package com.galreria.allsafeF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.galreria.allsafeF.activity.LoginActivity;
import com.galreria.allsafeF.cup.CupAllSafeNotiDialog;
import com.samsung.android.sdk.cup.ScupButton;
import com.samsung.android.sdk.cup.ScupDialog;
import com.samsung.android.sdk.cup.ScupLabel;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The red notice dialog and the watch button widget. */
public class CupWidgetsTest extends AppTestCase {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Notice dialogs stay in the static open list, so each is finished after the test.
	 */
	@After
	public void closeDialogs() {
		for (ScupDialog dialog : ScupDialog.getOpenDialogs()) {
			dialog.finish();
		}
	}

	@Test
	public void noticeVibratesAndOpensItsIntent() {
		ScupDialog notice = new CupAllSafeNotiDialog(app, "SOS!", new Intent(app, LoginActivity.class));
		CupAllSafeTest.idle(0);
		assertEquals(0xFFFD3547, notice.getBackgroundColor());
		assertEquals(R.drawable.ico_alert, ((ScupLabel) notice.getWidgets().get(0)).getIconResId());
		assertEquals("SOS!", ((ScupLabel) notice.getWidgets().get(1)).getText());
		// One vibration starts at once; by 1600 ms there are three, each of 8, and 800 ms more
		// adds none, so the pattern stops at three.
		assertEquals(1, notice.getVibrations().size());
		CupAllSafeTest.idle(1600);
		assertEquals(Arrays.asList(8, 8, 8), notice.getVibrations());
		CupAllSafeTest.idle(800);
		assertEquals(3, notice.getVibrations().size());

		// The action button starts the dialog's intent with FLAG_ACTIVITY_NEW_TASK, which a
		// non-activity context needs, and closes the notice.
		notice.performActionButton();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(notice.isFinished());

		// Without an intent the notice is still dismissed by back.
		ScupDialog plain = new CupAllSafeNotiDialog(app, "SOS!");
		CupAllSafeTest.idle(0);
		plain.performBack();
		assertTrue(plain.isFinished());
	}

	private static ByteBuffer click(int listenerId, int check) {
		// Seven bytes: a byte 3, the four-byte listener id, a byte 1 and the check byte; 1 + 4 + 1
		// + 1 = 7.
		return ByteBuffer.allocate(7).put((byte) 3).putInt(listenerId).put((byte) 1).put((byte) check);
	}

	@Test
	public void buttonClicksOnlyForItsListener() {
		ScupDialog dialog = new ScupDialog(app);
		ScupButton button = new ScupButton(dialog);
		int[] clicks = { 0 };
		ScupButton.ClickListener listener = b -> clicks[0]++;
		button.setClickListener(listener);
		int id = button.getId();

		// Command 4 with the right listener hash and check 0 clicks once and returns 7, the buffer
		// length.
		assertEquals(7, dialog.performWidgetCommand(id, 4, 2, click(listener.hashCode(), 0), 0));
		assertEquals(1, clicks[0]);
		// Wrong listener id, then check byte 1, then command 3 (which returns 0): none of them
		// click.
		dialog.performWidgetCommand(id, 4, 2, click(listener.hashCode() + 1, 0), 0);
		dialog.performWidgetCommand(id, 4, 2, click(listener.hashCode(), 1), 0);
		assertEquals(0, dialog.performWidgetCommand(id, 3, 2, click(listener.hashCode(), 0), 0));
		assertEquals(1, clicks[0]);
		// Each of the three rejected commands writes one log line under the button's tag.
		assertEquals(3, ShadowLog.getLogsForTag("ScupButton").size());
	}

	@Test
	public void buttonRejectsBadValuesAndKeepsTheLastGoodOnes() {
		ScupButton button = new ScupButton(new ScupDialog(app));
		button.setTextSize(64);
		button.setAlignment(48);
		button.setIconPosition(ScupButton.ICON_POSITION_BELOW);
		button.setPadding(0, 1, 2, 3);
		button.setTextColor(new int[] { 1, 2, 3 });
		// Changing the array returned by the getter must not change the button, as the final
		// assertion shows.
		button.getTextColor()[0] = 9;

		// Zero, a fractional size, alignment 40 or 256, icon position 5, a negative padding and
		// colour arrays of the wrong length are each rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> button.setTextSize(0));
		assertThrows(IllegalArgumentException.class, () -> button.setTextSize(64.5f));
		assertThrows(IllegalArgumentException.class, () -> button.setAlignment(40));
		assertThrows(IllegalArgumentException.class, () -> button.setAlignment(256));
		assertThrows(IllegalArgumentException.class, () -> button.setIconPosition(5));
		assertThrows(IllegalArgumentException.class, () -> button.setPadding(1, 1, 1, -1));
		assertThrows(IllegalArgumentException.class, () -> button.setTextColor(new int[2]));
		assertThrows(IllegalArgumentException.class, () -> button.setBackgroundColor(new int[4]));

		// Every rejected call left the last accepted value in place.
		assertEquals(64f, button.getTextSize(), 0);
		assertEquals(48, button.getAlignment());
		assertEquals(ScupButton.ICON_POSITION_BELOW, button.getIconPosition());
		assertEquals(3f, button.getPaddingBottom(), 0);
		assertArrayEquals(new int[] { 1, 2, 3 }, button.getTextColor());
	}
}
