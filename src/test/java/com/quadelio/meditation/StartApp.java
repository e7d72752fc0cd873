/*
 * Launches the timer screen from the package's launch intent and walks its view tree, printing
 * visible list items and non-empty text. It then inflates the timer menu into a throwaway popup to
 * print the item titles, and draws the window into a PNG. Native graphics mode is set on the class
 * so that drawing produces real pixels.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host, as a launcher would: prints what the timer screen
 * shows and writes its picture to target/timer-screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The package manager's launch intent is used, so the entry a launcher would pick is what
		// starts.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class, launch).setup().get();

		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getString(R.string.app_name) + " ==");
		print(decor);
		// The popup is never shown; it only supplies a Menu to inflate the timer menu into so its
		// titles can be read.
		PopupMenu popup = new PopupMenu(activity, decor);
		popup.getMenuInflater().inflate(R.menu.timer_menu, popup.getMenu());
		Menu menu = popup.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}

		// Sized from the laid-out decor view; createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so a missing target directory
		// makes the open fail.
		try (FileOutputStream out = new FileOutputStream("target/timer-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/timer-screen.png");
	}

	private static void print(View view) {
		// Views that are not VISIBLE, with all their children, are skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// AdapterView is tested before ViewGroup because it is one; its items are printed through
		// their toString instead of walking child views.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("list: " + list.getItemAtPosition(i));
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
