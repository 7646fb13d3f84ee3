/*
 * Launches the app at its sign-in activity and sizes its window to 480 by 800 pixels. It draws the
 * window into a bitmap of the same size, writes that bitmap as a PNG and then prints every
 * visible, non-empty text in the view tree. The launch goes through AppTest, so the server setup
 * and database teardown of the other tests apply here too.
 */
package com.pribeto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (README: mvn test -Dtest=AppStart): the host's part only. Builds the launcher activity, runs its
 * start-up to the sign-in screen, prints the texts the screen shows and saves it as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Login login = launch();
		View screen = login.getWindow().getDecorView();
		// EXACTLY specs of 480 by 800 give the view the bitmap's own size, so the draw below fills
		// the picture instead of drawing at whatever size the window last had.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(screen);
		System.out.println("The screen is saved in target/start-screen.png");
	}

	/**
	 * Walks the tree depth first, in child order. A view that is not VISIBLE ends the walk for its
	 * whole subtree, because children of a hidden parent are not on screen either.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
