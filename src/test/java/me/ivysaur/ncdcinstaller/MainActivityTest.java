/*
 * Robolectric tests drive MainActivity through its lifecycle and check how it unpacks the raw ncdc
 * resource to an executable file, how it reports whether a terminal accepting RUN_SCRIPT is
 * installed, and the command it hands that terminal. The start helper can register a fake terminal
 * with the shadow package manager before setup, so the activity is tested with and without a
 * handler. Results are read through getNcdcPath, the status text view and the intents the shadow
 * activity records.
 */
package me.ivysaur.ncdcinstaller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Registration has to come before setup, because setup runs the whole startup lifecycle and
     * intent resolution must already find a DEFAULT-category handler for RUN_SCRIPT.
     */
    private static ActivityController<MainActivity> start(boolean withTerminal) {
        if (withTerminal) {
            ComponentName term = new ComponentName("jackpal.androidterm", "RunScript");
            IntentFilter filter = new IntentFilter("jackpal.androidterm.RUN_SCRIPT");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            pm.addActivityIfNotPresent(term);
            pm.addIntentFilterForActivity(term, filter);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txStatus)).getText().toString();
    }

    @Test
    public void openUnpacksNcdcAndShowsNoTerminal() throws Exception {
        MainActivity activity = start(false).get();
        File ncdc = new File(activity.getNcdcPath());
        // A byte-for-byte comparison with the raw resource, so a partly copied file fails.
        assertArrayEquals(activity.getResources().openRawResource(R.raw.ncdc).readAllBytes(), Files.readAllBytes(ncdc.toPath()));
        assertTrue(ncdc.canExecute());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
        assertEquals("Terminal emulator not available!", status(activity));
    }

    /**
     * Its resources return a four-byte stream that yields at most one byte per read, so unpacking
     * "ncdc" takes four reads and only passes if the copy loops until end of stream.
     */
    public static class OneByteReads extends MainActivity {
        @Override
        public Resources getResources() {
            return new Resources(getAssets(), null, null) {
                @Override
                public InputStream openRawResource(int id) {
                    return new ByteArrayInputStream("ncdc".getBytes()) {
                        @Override
                        public int read(byte[] b, int off, int len) {
                            return super.read(b, off, Math.min(len, 1));
                        }
                    };
                }
            };
        }
    }

    @Test
    public void shortReadsUnpackAllOfNcdc() throws Exception {
        MainActivity activity = Robolectric.buildActivity(OneByteReads.class).setup().get();
        assertEquals("ncdc", Files.readString(new File(activity.getNcdcPath()).toPath()));
    }

    @Test
    public void launchButtonRunsNcdcInTerminal() {
        // Fixing the default zone makes the TZ prefix of the expected command known.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        MainActivity activity = start(true).get();
        // Setup with a terminal present already starts one activity; taking it here leaves the
        // button's intent as the next one.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        View btLaunch = activity.findViewById(R.id.btLaunch);
        btLaunch.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        String sd = Environment.getExternalStorageDirectory().getPath();
        assertEquals("jackpal.androidterm.RUN_SCRIPT", started.getAction());
        // The command sets TZ, HOME, NCDC_DIR and TMPDIR under external storage, runs the unpacked
        // binary, then exits the shell.
        assertEquals("TZ=Europe/Berlin HOME=" + sd + "/ NCDC_DIR=" + sd + "/.ncdc TMPDIR=" + sd
                + "/.ncdc/tmp_dir " + activity.getNcdcPath() + " ; exit",
                started.getStringExtra("jackpal.androidterm.iInitialCommand"));
        // Launching also creates the temporary directory and disables the button.
        assertTrue(new File(sd + "/.ncdc/tmp_dir").isDirectory());
        assertFalse(btLaunch.isEnabled());
    }

    @Test
    public void laterStartDoesNotLaunchAgain() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        // Drains the intent from setup, so the null check below covers only the restart.
        shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().restart();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Ready.", status(activity));
        View btLaunch = activity.findViewById(R.id.btLaunch);
        assertEquals(View.VISIBLE, btLaunch.getVisibility());
        assertTrue(btLaunch.isEnabled());
    }

    @Test
    public void existingNcdcIsKeptAndMadeExecutable() throws Exception {
        File ncdc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ncdc");
        // The file exists with other contents and without execute permission before startup;
        // afterwards its contents are unchanged but it is executable.
        Files.write(ncdc.toPath(), "old".getBytes());
        ncdc.setExecutable(false, false);
        start(false);

        assertEquals("old", Files.readString(ncdc.toPath()));
        assertTrue(ncdc.canExecute());
    }
}
