/*
 * Tests MainActivity of the metronome under Robolectric by launching it through launch() and
 * working its views by their shown text with find, view and click. Counts and switches are seeded
 * into and read back from the app's SharedPreferences file. Volume is checked through
 * AudioManager, and beats through the vibrator shadow, the recorded MediaPlayers and the screen
 * color. Beats are posted from the activity's threads, so runPosted waits for them and steps the
 * main looper one task at a time. tearDown pauses any activity still running.
 */
package jp.eldeza.apli.metronome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives MainActivity as Robolectric launches it from the manifest's launcher entry, one test a
 * job of the app. Robolectric's music stream has a maximum volume of 15.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stream whose volume the volume bar is expected to drive and pause to restore.
     */
    private static final int MUSIC = AudioManager.STREAM_MUSIC;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The shadow keeps the length of the last vibration and whether one is running, which the beat
     * tests read.
     */
    private final ShadowVibrator vibrator =
            shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    /**
     * Posted tasks wait on this looper until a test runs them, so a beat's effects can be checked
     * one task at a time.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Every MediaPlayer the app creates, in creation order, filled by the listener set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Set by launch; a second launch replaces it with the new activity's controller.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // The host's media: Robolectric's MediaPlayer plays only what it has been told about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Recording players as they are built lets playing() look them up by their raw resource.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Pausing ends the activity and its metronome, so that no Timer outlives a test. */
    @After
    public void tearDown() {
        // Tests that already paused leave the activity finishing, so it is not paused a second
        // time.
        if (activity != null && !activity.isFinishing()) {
            controller.pause();
        }
    }

    private SharedPreferences prefs() {
        // The same file name and keys the app reads, so values put here before launch() become its
        // starting state.
        return app.getSharedPreferences("pockettimer", Context.MODE_PRIVATE);
    }

    private void launch() throws Exception {
        // Resolving the class from the manifest's launch intent starts whatever activity the app
        // declares as its launcher; setup() then takes it through create, start and resume.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launcher, intent).setup();
        activity = controller.get();
    }

    /** The shown view of the given type whose text is text, or any of that type for null. */
    private <T extends View> T find(Class<T> type, String text) {
        // Depth-first walk from the decor view with a stack; the first match in pop order wins.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(activity.getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View view = views.pop();
            if (type.isInstance(view)
                    && (text == null || text.equals(((TextView) view).getText().toString()))) {
                return type.cast(view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.push(((ViewGroup) view).getChildAt(i));
            }
        }
        // Reaching here means no view in the window matched.
        throw new AssertionError("nothing shows " + text);
    }

    private TextView view(String text) {
        return find(TextView.class, text);
    }

    private void click(String... texts) {
        for (String text : texts) {
            view(text).performClick();
        }
    }

    private static int background(View view) {
        // Only plain color backgrounds can be read this way; any other drawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private int screen() {
        // The first child of the content frame is the layout root, whose color is the flash.
        return background(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private void slide(int percent) {
        SeekBar bar = find(SeekBar.class, null);
        bar.setProgress(percent);
        // setProgress from code does not fire onStopTrackingTouch, so it is called by hand, as the
        // end of a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Whether a player of the raw resource named tone plays, as a device would open it. */
    private boolean playing(String tone) {
        for (MediaPlayer player : players) {
            // The shadow holds the resource id the player was opened with, and its entry name is
            // the file name without extension.
            int source = shadowOf(player).getSourceResId();
            if (app.getResources().getResourceEntryName(source).equals(tone) && player.isPlaying()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper's tasks one at a time, up to the next that the metronome posts from
     * its threads, and leaves what that task posts for the next call.
     */
    private void runPosted() throws InterruptedException {
        Runnable task;
        do {
            // Waits up to 400 × 5 ms, about 2 s, for a background thread to post something.
            for (int i = 0; looper.isIdle() && i < 400; i++) {
                Thread.sleep(5);
            }
            assertFalse("nothing was posted", looper.isIdle());
            // The queue head is read before running it, since the Message is recycled once it has
            // run.
            Message head = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
            task = head.getCallback();
            looper.runOneTask();
        } while (task == null || !task.getClass().getName().startsWith(MainActivity.class.getName()));
    }

    private void assertNoMoreBeats() throws InterruptedException {
        looper.idle();
        // 600 ms is longer than one 500 ms beat at 120 a minute, so a running metronome would post
        // in this time.
        Thread.sleep(600);
        looper.idle();
        assertFalse(vibrator.isVibrating());
    }

    private boolean hasWindowFlag(int flag) {
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void launchShowsKeypadWithDefaults() throws Exception {
        launch();
        assertTrue(hasWindowFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertEquals(Color.RED, background(view("拍:1分間に 000 回")));
        assertEquals(Color.GREEN, background(view("鐘:拍 000 回に1回")));
        assertTrue(find(CheckBox.class, "点滅　").isChecked());
        assertTrue(find(CheckBox.class, "音　　").isChecked());
        assertFalse(find(CheckBox.class, "振動").isChecked());
    }

    @Test
    public void keypadEditsSelectedCountAndSavesEachPress() throws Exception {
        launch();
        // Digits enter from the right, and each press is saved; → drops the last digit, so 125
        // becomes 012.
        click(" １ ", " ２ ", " ５ ");
        assertEquals("125", prefs().getString("HAKU", null));
        click("→");
        view("拍:1分間に 012 回");
        // Selecting the bell field swaps the red and green highlights.
        click("鐘:拍 000 回に1回");
        assertEquals(Color.GREEN, background(view("拍:1分間に 012 回")));
        assertEquals(Color.RED, background(view("鐘:拍 000 回に1回")));
        click(" ７ ", " ０ ");
        assertEquals("070", prefs().getString("KANE", null));
        // This clear empties only the selected bell field and leaves the beat count alone.
        click("クリア");
        view("鐘:拍 000 回に1回");
        view("拍:1分間に 012 回");
        // The all-clear resets both fields, even after 9 was typed.
        click(" ９ ", "オール\nクリア");
        view("拍:1分間に 000 回");
        view("鐘:拍 000 回に1回");
        assertEquals("000", prefs().getString("HAKU", null));
        assertEquals("000", prefs().getString("KANE", null));
    }

    @Test
    public void checkBoxesSwitchAndComeBackAtNextLaunch() throws Exception {
        launch();
        click("点滅　", "音　　", "振動");
        assertEquals(Color.WHITE, find(CheckBox.class, "点滅　").getCurrentTextColor());
        assertEquals(Color.YELLOW, find(CheckBox.class, "振動").getCurrentTextColor());
        assertFalse(prefs().getBoolean("useSoundFlg", true));
        // Pausing finishes this activity, and the second launch starts a new one that reads the
        // saved switches.
        controller.pause();
        launch();
        assertFalse(find(CheckBox.class, "点滅　").isChecked());
        assertFalse(find(CheckBox.class, "音　　").isChecked());
        assertTrue(find(CheckBox.class, "振動").isChecked());
        assertEquals(Color.YELLOW, find(CheckBox.class, "振動").getCurrentTextColor());
    }

    @Test
    public void finishAcceptsOnlyBeatCountsFrom1To240() throws Exception {
        launch();
        click("設定完了");
        assertEquals("拍数は１～２４０の間で入力してください", ShadowToast.getTextOfLatestToast());
        // 241 is over the limit and shows a second toast; → and 0 then turn 241 into 024 and then
        // 240, which is accepted.
        click(" ２ ", " ４ ", " １ ", "設定完了");
        assertEquals(2, ShadowToast.shownToastCount());
        view("拍:1分間に 241 回");
        click("→", " ０ ", "設定完了");
        view("1分間の拍数：240回　鐘：000回に一回");
    }

    @Test
    public void readyVolumeBarSetsAndSavesMusicVolume() throws Exception {
        prefs().edit().putString("HAKU", "120").commit();
        launch();
        click("設定完了");
        // The asserted numbers fit percent × 15 / 100 on the 15-step stream: 50 gives 7.5 saved
        // and a volume of 7, and 80 gives 12.
        assertEquals(50, find(SeekBar.class, null).getProgress());
        assertEquals(7.5f, prefs().getFloat("vol", -1), 0.001f);
        assertEquals(7, audio.getStreamVolume(MUSIC));
        slide(80);
        assertEquals(12, audio.getStreamVolume(MUSIC));
        assertEquals(12f, prefs().getFloat("vol", -1), 0.001f);
        // Going back to settings and finishing again shows the bar at the saved 80.
        click("設定", "設定完了");
        assertEquals(80, find(SeekBar.class, null).getProgress());
    }

    @Test
    public void startBeatsPlainlyAndAccentsEveryMthBeat() throws Exception {
        // A bell of 002 accents every second beat: the first beat plays soundlow and flashes white
        // for 50 ms of vibration, and the second plays soundhigh and flashes yellow for 100 ms.
        prefs().edit().putString("HAKU", "120").putString("KANE", "002")
                .putBoolean("useVibFlg", true).commit();
        launch();
        click("設定完了", "スタート");
        runPosted();
        assertEquals(Color.WHITE, screen());
        assertEquals(50, vibrator.getMilliseconds());
        assertTrue(playing("soundlow"));
        assertFalse(playing("soundhigh"));
        Thread.sleep(20);
        looper.idle();
        assertEquals("the flash lasts", Color.WHITE, screen());
        // The flash is still white after 20 ms and black once the looper clock moves on another
        // 100 ms.
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(Color.BLACK, screen());
        runPosted();
        assertEquals(Color.YELLOW, screen());
        assertEquals(100, vibrator.getMilliseconds());
        assertTrue(playing("soundhigh"));
    }

    @Test
    public void noAccentForBellZeroAndSwitchedOffSignalsLeftOut() throws Exception {
        // At 240 a minute, beats come every 250 ms; with the bell at zero none is accented, and
        // with sound and blinking off the screen stays black and no player starts.
        prefs().edit().putString("HAKU", "240").putBoolean("useVibFlg", true)
                .putBoolean("useSoundFlg", false).putBoolean("useBlinkerFlg", false).commit();
        launch();
        click("設定完了", "スタート");
        for (int beat = 0; beat < 2; beat++) {
            runPosted();
            assertEquals(Color.BLACK, screen());
            assertEquals(50, vibrator.getMilliseconds());
        }
        assertFalse(playing("soundlow") || playing("soundhigh"));
    }

    @Test
    public void runningVolumeBarSetsAndSavesMusicVolume() throws Exception {
        prefs().edit().putString("HAKU", "120").commit();
        launch();
        click("設定完了", "スタート");
        // 30 percent of 15 is 4.5, which is saved, and the stream holds 4.
        slide(30);
        assertEquals(4, audio.getStreamVolume(MUSIC));
        assertEquals(4.5f, prefs().getFloat("vol", -1), 0.001f);
    }

    @Test
    public void stopEndsBeatsAndVibration() throws Exception {
        prefs().edit().putString("HAKU", "120").putBoolean("useVibFlg", true).commit();
        launch();
        click("設定完了", "スタート");
        runPosted();
        assertTrue(vibrator.isVibrating());
        click("ストップ");
        view("スタート");
        assertNoMoreBeats();
    }

    @Test
    public void settingsReturnsToKeypadWithSavedCounts() throws Exception {
        prefs().edit().putString("HAKU", "120").putString("KANE", "004").commit();
        launch();
        click("設定完了", "設定");
        // Back at the keypad the beat field is selected again and both saved counts are shown.
        assertEquals(Color.RED, background(view("拍:1分間に 120 回")));
        view("鐘:拍 004 回に1回");
    }

    @Test
    public void menuShowsPagesInWebView() throws Exception {
        launch();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The first item loads the bundled privacy page and the second a /home/ page with
        // JavaScript on; each check looks up the WebView again after its item is selected.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals("プライバシーポリシー", menu.getItem(0).getTitle());
        WebView page = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("privacy_policy.html"));
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals("Developer Home Page", menu.getItem(1).getTitle());
        page = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/home/"));
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pauseRestoresVolumeAndScreenAndStopsBeats() throws Exception {
        // Volume 2 is set before launch so that pause can be seen to restore it after launch
        // applied the saved 6.
        audio.setStreamVolume(MUSIC, 2, 0);
        prefs().edit().putFloat("vol", 6f).putString("HAKU", "120")
                .putBoolean("useVibFlg", true).commit();
        launch();
        assertEquals(6, audio.getStreamVolume(MUSIC));
        assertTrue(hasWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        click("設定完了", "スタート");
        runPosted();
        controller.pause();
        assertEquals(2, audio.getStreamVolume(MUSIC));
        assertFalse(hasWindowFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        assertTrue(activity.isFinishing());
        assertNoMoreBeats();
    }
}
