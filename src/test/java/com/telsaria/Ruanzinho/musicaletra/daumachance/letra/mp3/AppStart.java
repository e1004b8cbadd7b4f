/*
 * A Robolectric run with no assertions. For each launcher activity the package manager lists, it
 * builds and sets up the activity and lets Host run services and the looper until quiet. It then
 * prints the action bar title and the text of each shown track row, and saves a PNG of the window.
 * It fails only when something throws, for example an activity that is not an AppCompatActivity or
 * has no recycler view.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host, Robolectric: opens each launcher screen of the manifest as the
 * launcher does, writes a picture of its window to target/screens/, and prints its toolbar title
 * and the track rows it shows. Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			// A new Host is made per screen, before the activity, so the AsyncTask executor, the
			// bind target and the temp folder are in place when the activity starts.
			Host host = new Host();
			Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
			AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen,
					new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().get();
			host.settle();
			System.out.println(screen.getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
			RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Only rows laid out at this moment are children of the RecyclerView, so a long list
			// prints just its visible part.
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
			}
			System.out.println("  " + picture(activity, screen.getSimpleName()));
		}
	}

	private static File picture(Activity activity, String name) throws IOException {
		View window = activity.getWindow().getDecorView();
		// NATIVE graphics mode lets the decor view really draw into this bitmap; the window must
		// already have a non-zero size, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
