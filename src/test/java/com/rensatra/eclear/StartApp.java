/*
 * Opens the login screen through the base class, forces its decor view to a 720 by 1280 pixel
 * layout and draws it into a bitmap saved as PNG. It then walks the same view tree to write one
 * line per visible text view. Both outputs come from the one laid-out tree, so the text file
 * matches the picture.
 */
package com.rensatra.eclear;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rensatra.eclear.Login.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the stand-in server, opens the app at its login screen under Robolectric (the
 * host) against it, and saves what the screen shows as target/screen-login.png and
 * target/screen-login.txt. Run it with the command in README.md; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTestBase {

	@Test
	public void start() throws Exception {
		LoginActivity login = openLogin();
		View root = login.getWindow().getDecorView();
		// Measuring with EXACTLY specs and then laying out fixes the size whatever Robolectric's
		// display is. An unmeasured view has zero width and height, so drawing it would leave the
		// bitmap blank.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream(new File("target/screen-login.png"))) {
			// PNG is lossless, so the quality argument of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		// The target directory must already exist. Both the stream and the writer throw
		// FileNotFoundException otherwise.
		try (PrintWriter texts = new PrintWriter(new File("target/screen-login.txt"), "UTF-8")) {
			writeTexts(root, texts);
		}
		System.out.println("Login screen saved to target/screen-login.png and target/screen-login.txt");
	}

	private static void writeTexts(View view, PrintWriter out) {
		// A view that is not VISIBLE skips its whole subtree, so its children are left out even
		// when they are marked VISIBLE themselves.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Views without an id have NO_ID (-1) and are named by their class, for example
			// "TextView".
			String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
			// Only an empty EditText falls back to its hint, written as "(hint)". A null hint
			// prints "(null)". Other empty text views, Buttons among them, print an empty value.
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString() : "(" + text.getHint() + ")";
			out.println(name + (view.isEnabled() ? "" : " [disabled]") + ": " + shown);
		}
		// The walk is depth-first in child order, so lines follow the on-screen hierarchy from top
		// to bottom.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
