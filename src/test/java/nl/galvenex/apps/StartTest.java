package nl.galvenex.apps;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsPlaylistAndIdleControls() throws Exception {
		AndroidSystem.hostUp();
		AndroidSystem system = new AndroidSystem();
		Audio433531 screen = Robolectric.buildActivity(Audio433531.class).setup().get();
		system.run();

		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
	}
}
