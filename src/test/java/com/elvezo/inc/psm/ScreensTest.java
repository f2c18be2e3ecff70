/*
 * Starts each screen through Host as Android would and checks what it shows: the action bar title
 * where one is set, and the rows "title | description" from its playlist. Audio283842 and
 * Audio283844 show the same three asset tones. Audio283845's rows come from its manager, so only
 * the rows that come straight from its arrays are checked.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Each screen opened from its launcher entry shows its title and its playlist's rows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The three asset tracks in row form, shared by the screens that build their rows from asset
     * arrays.
     */
    private static final List<String> TONES = Arrays.asList(
            "Morning Tone | A short tone at 440 Hz.",
            "Noon Tone | A short tone at 554 Hz.",
            "Evening Tone | A short tone at 659 Hz.");

    private static String title(Activity activity) {
        // The support action bar title, read as a string so it can be compared.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void audio283842ShowsTheAssetTracks() throws Exception {
        Activity activity = new Host().start("Audio283842").get();
        assertEquals("Audio", title(activity));
        assertEquals(TONES, Host.rows(activity));
    }

    @Test
    public void audio283844ShowsTheAssetTracks() throws Exception {
        Activity activity = new Host().start("Audio283844").get();
        // For this screen only the activity type and the rows are checked; its title is not.
        assertTrue(activity instanceof Audio283844);
        assertEquals(TONES, Host.rows(activity));
    }

    @Test
    public void audio283845ShowsWhatItsManagerDelivers() throws Exception {
        Activity activity = new Host().start("Audio283845").get();
        assertEquals("Audio Streams", title(activity));
        List<String> rows = Host.rows(activity);
        // Only the first two rows, which come straight from the arrays, are checked; the rows
        // after them depend on what the manager's expansion fetches.
        assertEquals(TONES.get(0), rows.get(0));
        assertEquals("Local Radio | The live stream of the local stream server.", rows.get(1));
    }
}
