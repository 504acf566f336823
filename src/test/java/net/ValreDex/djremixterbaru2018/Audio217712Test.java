package net.ValreDex.djremixterbaru2018;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio217712Test {

	private final Device device = new Device();

	@Test
	public void openingShowsThePlaylistWithTheToolbarTitle() {
		Audio217712 screen = device.open(Audio217712.class).get();
		assertEquals("Playlist 1", String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		assertEquals(4, list.getAdapter().getItemCount());
	}
}
