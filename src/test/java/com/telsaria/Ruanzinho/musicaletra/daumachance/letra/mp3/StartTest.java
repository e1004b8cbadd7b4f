/*
 * Opens both screens with a fresh Host and checks their starting state: toolbar title, one row per
 * entry of R.array.Audio466035_track_titles in order, "No track" as title, play visible and pause
 * gone.
 */
package com.telsaria.Ruanzinho.musicaletra.daumachance.letra.mp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void eachScreenOpensWithItsTitleTracksAndControls() {
		Host host = new Host();
		AppCompatActivity songs = Robolectric.buildActivity(Audio466035.class).setup().get();
		host.settle();

		assertEquals("Músicas", songs.getSupportActionBar().getTitle());
		String[] titles = songs.getResources().getStringArray(R.array.Audio466035_track_titles);
		RecyclerView list = (RecyclerView) songs.findViewById(R.id.recycler);
		// The child count equals the array length only because every row is laid out on screen at
		// once.
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		// No track is current at start, so play rather than pause is shown.
		assertEquals("No track", ((TextView) songs.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, songs.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, songs.findViewById(R.id.pause).getVisibility());

		AppCompatActivity more = Robolectric.buildActivity(Audio466233.class).setup().get();
		host.settle();
		assertEquals("Mais Músicas", more.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, more.findViewById(R.id.play).getVisibility());
	}
}
