/*
 * Drives the launcher activity under Robolectric and checks its screen, its dialogs and toasts,
 * the overscan it asks for, the restoreboot preference, the preset file and what a boot broadcast
 * then does. Every test begins with the overscan file deleted, so overscan() returns null until
 * some action in that test writes it. The roottools.path property decides where su is looked for
 * and is cleared after each test. Clicks, selections and broadcasts are followed by idle() so that
 * work posted to the main looper has run before anything is asserted.
 */
package com.ixnovel.onehandenabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melnykov.fab.FloatingActionButton;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** What the app does, run as Android (Robolectric) runs the app, against the `wm` stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Read once at class load; if WM_OVERSCAN_FILE is unset, getenv gives null and the File
     * constructor throws, so no test in the class can run.
     */
    private static final File OVERSCAN = new File(System.getenv("WM_OVERSCAN_FILE"));

    /**
     * Gives each test fresh directories, removed afterwards; used for a search path with no su and
     * for a su script that refuses.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Deleting first means a null from overscan() proves nothing in this test set overscan;
        // delete on a missing file just returns false.
        OVERSCAN.delete();
    }

    @After
    public void tearDown() {
        // Without this, a no-su folder set by one test would keep su hidden in later tests,
        // because RootTools prefers the property over PATH.
        System.clearProperty("roottools.path");
    }

    /** Starts the activity that the manifest's launcher entry names. */
    private MainActivity start() throws Exception {
        // Taking the class from the launch intent also checks that the manifest's launcher entry
        // names MainActivity; asSubclass or the cast throws if it names something else.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and idle() then runs what
        // those steps posted, so dialogs and toasts exist before a test looks for them.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(type, launch).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String overscan() throws Exception {
        // trim drops the trailing newline; null means nothing has written the file since setUp.
        return OVERSCAN.exists() ? Files.readString(OVERSCAN.toPath()).trim() : null;
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener at once; idle() then flushes whatever the listener
        // posted.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private File presetFile() {
        // The parent directory may not exist yet, so tests that write presets create it first.
        return new File(app.getFilesDir(), "OneHandEnabler/Preset.txt");
    }

    private void boot() {
        // idle() is what delivers the broadcast to the registered boot receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test
    public void startShowsTheScreenWithTheSwitchOff() throws Exception {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertFalse(((Switch) activity.findViewById(R.id.switchonehand)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxRestoreboot)).isChecked());
        Spinner spinner = activity.findViewById(R.id.spinner);
        // With no preset file the spinner holds only its prompt entry.
        assertEquals(1, spinner.getCount());
        assertEquals("Select a preset", spinner.getItemAtPosition(0));
        assertEquals(View.GONE, activity.findViewById(R.id.layouthide).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutsave).getVisibility());
        assertFalse(((FloatingActionButton) activity.findViewById(R.id.fab)).isVisible());
        // These hold only when su on PATH opens a shell whose id -u prints 0; otherwise the
        // no-root dialog or the denied toast would be there.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutSuTheNoRootDialogOffersUninstall() throws Exception {
        // An empty folder as the only search directory means findSu returns null, so
        // isRootAvailable is false.
        System.setProperty("roottools.path", tmp.newFolder().getPath());
        start();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No root", dialog.getTitleView().getText().toString());
        assertTrue(dialog.getContentView().getText().toString().startsWith("This phone is not rooted."));
        assertNotNull(dialog.getIconView().getDrawable());
        assertEquals("OK", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        idle();
        // The shadow application records the started intent instead of running it, so the
        // uninstall request can be inspected.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        assertEquals("package:com.ixnovel.onehandenabler", started.getDataString());
    }

    @Test
    public void aRefusingSuGivesTheDeniedToast() throws Exception {
        File dir = tmp.newFolder();
        File su = new File(dir, "su");
        // This su writes to stderr and exits 1, so Shell.run sees the process end before its end
        // marker and throws IOException, which the Shell constructor turns into
        // RootDeniedException; isRootAvailable is still true because the file exists and is
        // executable.
        Files.writeString(su.toPath(), "#!/bin/sh\necho 'Permission denied' >&2\nexit 1\n");
        su.setExecutable(true);
        System.setProperty("roottools.path", dir.getPath());
        start();
        assertEquals("Root access denied", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSwitchShowsTheEditorAndOffResetsOverscan() throws Exception {
        MainActivity activity = start();
        Switch onOff = activity.findViewById(R.id.switchonehand);
        // setChecked fires the switch's listener: turning it on only reveals the editor and writes
        // no overscan, while turning it off writes reset.
        onOff.setChecked(true);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouthide).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutsave).getVisibility());
        assertTrue(((FloatingActionButton) activity.findViewById(R.id.fab)).isVisible());
        assertNull(overscan());
        onOff.setChecked(false);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layouthide).getVisibility());
        assertEquals("reset", overscan());
    }

    @Test
    public void applySetsOverscanLeftTopRightBottomWithEmptyFieldsAsZero() throws Exception {
        MainActivity activity = start();
        // Blank fields count as 0 and the order written is left, top, right, bottom, so left 20
        // and bottom 300 give 20,0,0,300.
        type(activity, R.id.editTextleft, "20");
        type(activity, R.id.editTextbottom, "300");
        click(activity, R.id.buttonsave);
        assertEquals("20,0,0,300", overscan());
        // The checkbox starts checked, so 1 is stored; the default of -1 tells an unwritten key
        // apart.
        assertEquals(1, app.getSharedPreferences("Dati", Context.MODE_PRIVATE).getInt("restoreboot", -1));
    }

    @Test
    public void aValueThatIsNotAnIntegerRunsNothingButTheFlagIsSaved() throws Exception {
        MainActivity activity = start();
        // "12a" is not an integer, so no overscan is written, yet the restoreboot flag is still
        // stored.
        type(activity, R.id.editTexttop, "12a");
        click(activity, R.id.buttonsave);
        assertNull(overscan());
        assertEquals(1, app.getSharedPreferences("Dati", Context.MODE_PRIVATE).getInt("restoreboot", -1));
    }

    @Test
    public void theResetButtonResetsOverscan() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.buttonreset);
        assertEquals("reset", overscan());
    }

    @Test
    public void theFloatingButtonSavesAPreset() throws Exception {
        MainActivity activity = start();
        type(activity, R.id.editTexttop, "10");
        type(activity, R.id.editTextleft, "25");
        click(activity, R.id.fab);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With no presets yet, the proposed name is Preset 0.
        assertEquals("Preset 0", dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("Narrow");
        idle();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Narrow", spinner.getItemAtPosition(1));
        // Presets are stored as name=top/bottom/left/right/ plus a newline, blanks as 0: top 10
        // and left 25 give 10/0/25/0/.
        assertEquals("Narrow=10/0/25/0/\n", Files.readString(presetFile().toPath()));
    }

    @Test
    public void choosingAPresetFillsTheFieldsAndTheFirstEntryClearsThem() throws Exception {
        presetFile().getParentFile().mkdirs();
        Files.writeString(presetFile().toPath(), "Wide=10/0/25/0/\n");
        MainActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinner);
        spinner.setSelection(1);
        idle();
        assertEquals("10", text(activity, R.id.editTexttop));
        // A stored 0 comes back as an empty field, not as "0".
        assertEquals("", text(activity, R.id.editTextbottom));
        assertEquals("25", text(activity, R.id.editTextleft));
        assertEquals("", text(activity, R.id.editTextright));
        // Position 0 is the prompt entry; choosing it empties the fields.
        spinner.setSelection(0);
        idle();
        assertEquals("", text(activity, R.id.editTexttop));
        assertEquals("", text(activity, R.id.editTextleft));
    }

    @Test
    public void savedPresetsLoadAtStartSkippingALineWithoutEqualsAndKeepingEqualsInAName() throws Exception {
        presetFile().getParentFile().mkdirs();
        // "broken" has no '=' and is skipped, so the count is the prompt, A and B=2; the last line
        // splits at its last '=', giving top 5, bottom 6, left 7, right 8.
        Files.writeString(presetFile().toPath(), "A=1/2/3/4/\nbroken\nB=2=5/6/7/8/\n");
        MainActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(3, spinner.getCount());
        assertEquals("B=2", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        idle();
        assertEquals("5", text(activity, R.id.editTexttop));
        assertEquals("8", text(activity, R.id.editTextright));
    }

    @Test
    public void bootResetsOverscanOnceSavedWithRestoreChecked() throws Exception {
        boot();
        // Before anything is saved, restoreboot is unset and boot writes nothing.
        assertNull(overscan());
        MainActivity activity = start();
        click(activity, R.id.buttonsave);
        // Saving with every field empty applies 0,0,0,0 and stores restoreboot 1, so the next boot
        // writes reset.
        assertEquals("0,0,0,0", overscan());
        boot();
        assertEquals("reset", overscan());
    }

    @Test
    public void bootLeavesOverscanAloneWhenRestoreIsUnchecked() throws Exception {
        MainActivity activity = start();
        ((CheckBox) activity.findViewById(R.id.checkBoxRestoreboot)).setChecked(false);
        type(activity, R.id.editTextright, "40");
        click(activity, R.id.buttonsave);
        // Unchecking stores 0, so boot leaves the last applied 0,0,40,0 in place.
        assertEquals(0, app.getSharedPreferences("Dati", Context.MODE_PRIVATE).getInt("restoreboot", -1));
        boot();
        assertEquals("0,0,40,0", overscan());
    }
}
