/*
 * Robolectric tests of the app. The first test opens the Audio587221 screen twice and checks its
 * action bar title, its seek bar, its listed rows and the playlist-manager broadcasts received on
 * each start. Those broadcasts show the first start building and saving the playlist file, while
 * the later start loads it without expanding. The second test reads the decode format of the Glide
 * instance through reflection.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The action prefix shared by the playlist manager's broadcasts; listen strips it so
     * assertions compare short names.
     */
    private static final String PM = "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.";

    /**
     * The returned list fills in the order the broadcasts arrive, so tests can assert their
     * sequence.
     */
    private static List<String> listen(Context context) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category also match;
        // ones with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PM + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example "…broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                seen.add(intent.getAction().substring(PM.length()));
            }
        }, filter);
        return seen;
    }

    /**
     * Reads only the rows RecyclerView has laid out as children, in screen order.
     */
    private static List<String> rows(Audio587221 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void launcherListsTheBundledTracksOnFirstAndLaterStart() {
        Application app = RuntimeEnvironment.getApplication();
        Host.run();
        List<String> seen = listen(app);
        Audio587221 screen = Host.open().get();
        assertEquals("Dangdut Songs", screen.getSupportActionBar().getTitle());
        assertTrue(screen.findViewById(R.id.seekbar) != null);
        assertEquals(List.of("Song One", "Song Two", "Song Three"), rows(screen));
        // On the first start no saved playlist exists, so loading fails before expansion and
        // saving.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        // The file written on the first start is what the second open loads.
        assertTrue(new File(app.getFilesDir(), "Audio587221_playlist.json").exists());

        // Emptied so the assertions below see only broadcasts from the second start.
        seen.clear();
        Audio587221 later = Host.open().get();
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        assertTrue(!seen.contains("PLAYLIST_EXPANDED"));
        assertEquals(List.of("Song One", "Song Two", "Song Three"), rows(later));
    }

    @Test
    public void glidePicksUpGlideConfigurationFromTheManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is called through reflection; PREFER_ARGB_8888 is the format the test
        // expects Glide to be set up with.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
