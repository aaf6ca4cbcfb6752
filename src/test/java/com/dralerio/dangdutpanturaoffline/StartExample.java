/*
 * Opens the launcher screen through Host and prints its action-bar title, the text of each
 * playlist row, the track title and the playback controls that are visible. It asserts nothing, so
 * it only reports the screen's state.
 */
package com.dralerio.dangdutpanturaoffline;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): opens the launcher screen as Android does, with the host's part for its real
 * services, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Audio587221 screen = Host.open().get();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildCount counts only the row views the list has attached, so rows that are not laid
        // out are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText());
        }
        System.out.println("Track title: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        // names and ids are parallel arrays, so index i of one must match index i of the other.
        String[] names = {"play", "pause", "prev", "next", "indicator_shuffle", "indicator_repeat", "seekbar"};
        int[] ids = {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar};
        StringBuilder visible = new StringBuilder("Visible controls:");
        for (int i = 0; i < ids.length; i++) {
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                visible.append(' ').append(names[i]);
            }
        }
        System.out.println(visible);
    }
}
