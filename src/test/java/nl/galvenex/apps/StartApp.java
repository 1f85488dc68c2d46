package nl.galvenex.apps;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: starts the audio host stand-in and the app's launcher screen as a
 * launcher would, runs the services the screen starts, prints what the screen shows and writes
 * target/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AndroidSystem.hostUp();
		AndroidSystem system = new AndroidSystem();
		Intent launch = system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName());
		View screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
				.setup().get().getWindow().getDecorView();
		system.run();

		System.out.println("Screen: " + launch.getComponent().getClassName());
		RecyclerView rows = screen.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			System.out.println(screen.getResources().getResourceEntryName(id) + ": " + ((TextView) screen.findViewById(id)).getText());
		}

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		AndroidSystem.hostDown();
	}
}
