/*
 * Robolectric tests of the screen's "set as" context menu entries. Each test long-presses a row,
 * picks an entry and answers the storage-permission and write-settings dialogs. The service is
 * then run, and the test checks the last result broadcast, the system's default sound for the
 * type, and the media store row holding the copied asset. setUp mounts external storage, opens the
 * screen and collects every RINGTONE_SET and RINGTONE_ERROR broadcast into results. Each test
 * chooses its path by granting or denying the storage permission and the write-settings app op
 * through Robolectric shadows.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a bundled track as a system sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Application app;
    private Audio587221 screen;
    /**
     * Holds every result broadcast in arrival order; the assertions read the last one.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // External storage counts as mounted in every test; refusesWithAToast then removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Host.open().get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.RINGTONE_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** Long-presses the row and picks the entry; false when the menu has no such entry. */
    private boolean choose(int position, int entry) {
        // The menu is built from the row's view and the chosen item is passed straight to
        // onContextItemSelected. The row must have a bound view holder at that adapter position.
        // Entries are matched by their title text.
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(entry))) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The main looper is idled after the click, so work the dialog button posts has run before the
     * test goes on.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(screen.getMainLooper()).idle();
    }

    /**
     * Runs the started service; the type's default sound must then be the asset's only row in the
     * media store, flagged, in the type's folder, holding the asset's bytes.
     */
    private void assertSet(int type, String folder, String asset, String title, String flag) throws IOException {
        // Runs the started service before its broadcast and the stored sound are checked.
        Host.run();
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(results.size() - 1).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentResolver resolver = app.getContentResolver();
        // Two queries: the default sound's own row (title and type flag), and every audio row
        // whose display name is the asset name and whose relative path is the type's folder plus
        // "/".
        try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.TITLE, flag }, null, null, null);
             Cursor named = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                 MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                 new String[] { asset, folder + "/" }, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title, row.getString(0));
            assertEquals(1, row.getInt(1));
            // Exactly one such row, so setting the same track again replaces its row instead of
            // adding one.
            assertEquals(1, named.getCount());
        }
        // The stored sound must hold the asset's bytes unchanged.
        try (InputStream in = resolver.openInputStream(sound); InputStream bundled = app.getAssets().open(asset)) {
            assertArrayEquals(bundled.readAllBytes(), in.readAllBytes());
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's uid to allowed or errored, which decides
        // whether the screen asks for the settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void answer(boolean granted) {
        // The last request must be for the storage permission alone.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, asked.requestedPermissions);
        if (granted) {
            // On a grant, the permission is also granted in the shadow before the result is
            // delivered, so what runs next finds it held.
            shadowOf(app).grantPermissions(STORAGE);
        }
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    @Test
    public void setsEachKindThroughTheWriteSettingsScreen() throws IOException {
        // Storage is already granted, so only the write-settings step stands between the choice
        // and the service.
        shadowOf(app).grantPermissions(STORAGE);
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        String[] titles = { "Song One", "Song Two", "Song Three" };
        // Row i sets type i: row 0 gives the ringtone from song1.wav, row 1 the notification sound
        // from song2.wav, and row 2 the alarm from song3.wav.
        for (int i = 0; i < 3; i++) {
            // The op is refused first, so each choice must go through the write-settings dialog
            // and screen.
            allowWriteSettings(false);
            assertTrue(choose(i, entries[i]));
            assertEquals(screen.getString(R.string.write_settings_permission_request), message());
            press(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + app.getPackageName(), settings.getDataString());
            // The op is allowed before the result comes back; the result code passed is 0, yet the
            // sound is set.
            allowWriteSettings(true);
            shadowOf(screen).receiveResult(settings, 0, null);
            assertSet(types[i], folders[i], "song" + (i + 1) + ".wav", titles[i], flags[i]);
        }
        // Set again, the track replaces its row.
        assertTrue(choose(2, R.string.audio_context_menu_alarm_sound));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song3.wav", "Song Three", MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void asksForStorageWithAndWithoutTheRationaleDialog() throws IOException {
        // With the rationale due, the choice shows the file-save dialog before asking for
        // anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(choose(2, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.file_save_permission_request), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog makes no permission request.
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertTrue(choose(2, R.string.audio_context_menu_alarm_sound));
        press(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "song3.wav", "Song Three", MediaStore.Audio.Media.IS_ALARM);

        // Without the rationale the permission is asked at once; a refusal sets nothing.
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Clears earlier dialogs, so a null latest dialog proves that none was shown for this
        // choice.
        ShadowDialog.reset();
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        assertNull(ShadowDialog.getLatestDialog());
        answer(false);
        // After a refusal, no service was started and no notification sound was set.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void mediaStoreRefusalIsBroadcastAsAnError() throws IOException {
        shadowOf(app).grantPermissions(STORAGE);
        allowWriteSettings(true);
        // A downloaded file that the media store does not take as audio.
        AudioItem item = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).itemAt(0);
        item.source = AudioItem.Source.REMOTE;
        item.uri = "http://example.com/notes.txt";
        File file = new File(app.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "notes".getBytes());
        // The cache map is the one for the screen's index file; the entry maps the uri to the file
        // and sets the item's flag.
        AudioCacheMap cache = AudioCacheService.getCacheMap(Audio587221.INDEX_FILENAME);
        cache.setItemPath(item.uri, file.getPath());
        cache.setItemFlag(item.uri, true);
        assertTrue(choose(0, R.string.audio_context_menu_alarm_sound));
        Host.run();
        Intent result = results.get(results.size() - 1);
        // The refusal arrives as RINGTONE_ERROR with a message, and no alarm default is set.
        assertEquals(SetRingtoneService.RINGTONE_ERROR, result.getAction());
        assertNotNull(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesWithAToast() {
        // No phone: the ringtone entry goes, and a request made before is refused.
        assertTrue(choose(1, R.string.audio_context_menu_ringtone));
        // The phone type is removed before the answer arrives, so the request made earlier is
        // refused when granted.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answer(true);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(choose(1, R.string.audio_context_menu_ringtone));

        // A permission result with no request waiting names no item of the list.
        screen.onRequestPermissionsResult(3, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        // A live stream cannot become a system sound, so it is refused with a toast.
        playlist.itemAt(0).source = AudioItem.Source.LIVE;
        assertTrue(choose(0, R.string.audio_context_menu_notification_sound));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Without mounted storage the choice ends in a toast, and no service is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(choose(1, R.string.audio_context_menu_alarm_sound));
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
