/*
 * Looks up the package's launch activity through the package manager and starts it under
 * Robolectric with native graphics, so views are measured and drawn for real. It then prints the
 * visible view tree and renders the decor view into a PNG file. AppTestCase has already started
 * the test server, so the screen talks to it just as it does in the tests.
 */
package com.galreria.allsafeF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: "mvn -Pstart test" starts the replacement server and the launcher activity under
 * Robolectric, prints the visible views and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestCase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher's class name is resolved by reflection, which is why the cast is unchecked.
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("START launched " + cls.getName() + " against " + server.getUrl());
		View root = activity.getWindow().getDecorView();
		dump(root, "  ");
		// The bitmap takes its size from the laid-out decor view, and native graphics mode is what
		// gives it that size. A width or height of zero would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("START screenshot " + out.getAbsolutePath());
	}

	private static void dump(View view, String indent) {
		// A view that is hidden or gone is skipped together with all its children, so only what is
		// on screen gets printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons and edit fields also print their text in quotes.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
