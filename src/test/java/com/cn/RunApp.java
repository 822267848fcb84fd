/*
 * Starts the backend replacement, launches MainActivity under Robolectric with native graphics,
 * and lets it run for about five seconds. It then saves a PNG of the whole window and a list of
 * the visible TextView texts. During the wait, real sleeps alternate with main-looper idling, so
 * replies that worker threads post to the main thread are handled before the capture.
 */
package com.cn;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.backend.BackendServer;
import com.cn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the backend replacement, then the app from its manifest (CnApplication, then
 * the launcher activity); leaves target/screen.png and target/screen.txt (the visible texts).
 * Not a test: run it with `mvn -B test -Dtest=RunApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// 50 rounds of 100 ms give about 5 s. The sleep lets worker threads make progress, and
		// idling runs whatever they posted.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap has the decor view's size, and the NATIVE graphics mode set on the class
		// makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter out = new PrintWriter(new File("target/screen.txt"), "UTF-8")) {
			printTexts(root, out);
		}
		System.out.println("screen: target/screen.png, texts: target/screen.txt");
	}

	/**
	 * Walks the tree depth-first and prints non-empty texts in child order. A view that is hidden
	 * or off-screen cuts off its whole subtree.
	 */
	private static void printTexts(View view, PrintWriter out) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
