/*
 * Robolectric tests that play MainActivity through its loading, menu, game and game-over screens
 * using real elapsed time, because the game's timers run on their own threads. Those timers post
 * work to the main looper, so the waiting helpers sleep and idle the looper in 5 ms steps. A media
 * info provider records every sound source the activity sets, and played() looks a raw resource up
 * in that record. Connectivity is cut through the ConnectivityManager shadow, which makes the
 * interstitial's next load report a network error. The helpers build on one another: launch, then
 * startGame, then killFirstZombie or loseGame, and a game has to be running before a zombie can be
 * fought or reached.
 */
package com.qualenix.zombieassault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives MainActivity as a player does: clicks on the layout's buttons, touches on the shooter,
 * and real time for the game's timers while the main looper is idled in step with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The exact message the activity is expected to log under tag "TAG" when the over button is
     * pressed with no interstitial loaded; logged() compares whole messages, so any change in
     * wording breaks the two tests that use it.
     */
    private static final String NOT_LOADED = "The interstitial wasn't loaded yet.";

    /**
     * Every data source the activity's media players were given, in order and with repeats, which
     * is how the count of gun sounds can exceed the number of distinct shots. JUnit builds a fresh
     * test instance for each test, so the list starts empty every time.
     */
    private final List<DataSource> sounds = new ArrayList<>();

    @Before
    public void setUp() {
        // A device's decoder knows the length of every sound; Robolectric is told it here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording here, rather than by querying players, still catches short sounds whose
            // players have already been released.
            sounds.add(source);
            // A 60 000 ms duration with no preparation delay, so a prepared sound never ends
            // during a test.
            return new ShadowMediaPlayer.MediaInfo(60_000, 0);
        });
    }

    @Test
    public void launchShowsLoadingThenInterstitialThenMenu() {
        // create() alone leaves the activity on its first layout, the one holding adViewBanner1;
        // the menu's play button is not inflated until the interstitial's load has answered.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertNotNull(view(activity, "adViewBanner1"));
        assertNull(view(activity, "imageButtonPlay"));

        // Resuming and then idling runs the posted load callback. With a connected default network
        // it reports loaded, and the activity moves to the menu layout with adViewBanner2.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(view(activity, "imageButtonPlay"));
        assertNotNull(view(activity, "adViewBanner2"));
    }

    @Test
    public void launchWithoutNetworkShowsMenuAtOnce() {
        // The load fails here, yet the menu must still appear, so a failed load has to lead to the
        // menu just as a loaded one does.
        MainActivity activity = launchOffline();

        assertNotNull(view(activity, "imageButtonPlay"));
        assertNotNull(view(activity, "adViewBanner2"));
    }

    @Test
    public void playStartsAGame() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // setup() has already run create through visible; the idle lets the queued load answer, so
        // the play button exists before the click.
        shadowOf(Looper.getMainLooper()).idle();
        view(activity, "imageButtonPlay").performClick();

        assertTrue(played(R.raw.menu_choose));
        assertNotNull(view(activity, "adViewBanner3"));
        assertEquals("0", text(activity, "textViewKills"));
        assertEquals("1", text(activity, "textViewLevel"));
        for (String over : new String[] {"imageButtonOverButton", "textViewOverScore", "textViewOverHiScore", "imageViewOverPrompt"})
            assertEquals(View.INVISIBLE, view(activity, over).getVisibility());
        // The layout provides 15 zombie views and 35 bullet views, and a new game must start with
        // every one of them hidden.
        for (int i = 1; i <= 15; i++)
            assertEquals(View.INVISIBLE, view(activity, "imageViewZombie" + i).getVisibility());
        for (int i = 1; i <= 35; i++)
            assertEquals(View.INVISIBLE, view(activity, "imageViewBullet" + i).getVisibility());
        assertTrue(activity.ThemePlayer.isPlaying());
        assertTrue(played(R.raw.mayday_on_mars_30sec) || played(R.raw.under_cover_of_darkness_loop_d));

        // Gives the game's timers 200 ms to place the shooter before its position is checked.
        run(200);
        View shooter = view(activity, "imageViewShooter");
        assertTrue(shooter.getX() >= 0 && shooter.getX() + shooter.getWidth() <= MainActivity.getScreenWidth());
        // The shooter's drawable depends on which half of the screen it stands in: player_01 on
        // the left half and player_02 from the middle onward.
        assertEquals(shooter.getX() < MainActivity.getScreenWidth() / 2 ? R.drawable.player_01 : R.drawable.player_02,
            shadowOf(shooter.getBackground()).getCreatedFromResId());

        // Leaving the screen ends the game with it: the music is released and its seven timers
        // stop (games left by other tests may still run theirs).
        MediaPlayer theme = activity.ThemePlayer;
        // java.util.Timer names its threads "Timer-" followed by a number, so this counts every
        // live timer thread in the JVM, including threads left running by earlier tests.
        long timers = timerThreads();
        controller.pause().stop().destroy();
        // Cancelled timer threads end on their own schedule, so they get 100 ms to finish before
        // being counted again.
        Thread.sleep(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        assertTrue(timerThreads() <= timers - 7);
    }

    @Test
    public void holdingFiresFromTheShooterAndDraggingMovesAndFlipsIt() {
        MainActivity activity = startGame(launch());
        View shooter = view(activity, "imageViewShooter");

        // ACTION_DOWN starts firing and ACTION_MOVE drags. Raw x 100 centres the shooter on the
        // finger, so a 40 px wide shooter ends up at x 60, which is on the left half and uses
        // player_01.
        touch(shooter, MotionEvent.ACTION_DOWN, 0);
        touch(shooter, MotionEvent.ACTION_MOVE, 100);
        assertEquals(100 - shooter.getWidth() / 2f, shooter.getX(), 0);
        assertEquals(R.drawable.player_01, shadowOf(shooter.getBackground()).getCreatedFromResId());

        // Off screen no zombie can reach the shooter while it fires.
        touch(shooter, MotionEvent.ACTION_MOVE, -1000);
        // After 400 ms of holding, every bullet still in flight must share the expected x, here
        // -1000 exactly, and sit at or above the shooter's top.
        run(400);
        assertBulletsAt(activity, -1000);

        touch(shooter, MotionEvent.ACTION_MOVE, 2000);
        // Raw x 2000 lies past the middle of the screen, so the shooter flips to player_02; the
        // bullets are then expected at 2000 minus a bullet's width.
        assertEquals(R.drawable.player_02, shadowOf(shooter.getBackground()).getCreatedFromResId());
        run(400);
        View bullet = view(activity, "imageViewBullet1");
        assertBulletsAt(activity, 2000 - bullet.getWidth());

        // Releasing stops fire. The remaining 400 ms let the bullets in flight leave the screen,
        // after which every bullet view has to be free again.
        touch(shooter, MotionEvent.ACTION_UP, 2000);
        run(400);
        int shots = 0;
        for (DataSource sound : sounds)
            for (int id : new int[] {R.raw.gun_shoot, R.raw.machinegun_fire, R.raw.pistol_fire, R.raw.shotgun_fire})
                if (sound.equals(source(id)))
                    shots++;
        // Each recorded load of any of the four gun sounds counts as a shot, and two 400 ms holds
        // must have produced more than five.
        assertTrue(shots > 5);
        for (int i = 1; i <= 35; i++) {
            bullet = view(activity, "imageViewBullet" + i);
            assertEquals(View.INVISIBLE, bullet.getVisibility());
            // A fired bullet is freed only once it is wholly above the screen.
            assertTrue(bullet.getY() == 0 || bullet.getY() <= -bullet.getHeight());
        }
    }

    @Test
    public void zombiesSpawnWithinTheEdgesFallWalkAndAreFreedPastTheShooter() {
        MainActivity activity = launch();
        // The start time is taken before the game begins, so the elapsed time used below can only
        // overstate how many zombies are allowed.
        Instant start = Instant.now();
        startGame(activity);
        View shooter = view(activity, "imageViewShooter");
        // Standing off screen keeps the first zombie from reaching the shooter, so it walks all
        // the way down instead of ending the game.
        touch(shooter, MotionEvent.ACTION_MOVE, -1000);
        View zombie = view(activity, "imageViewZombie1");

        // A zombie spawns at least one width in from the left edge, more than one width in from
        // the right edge, and less than one height from the top.
        waitFor(() -> zombie.getVisibility() == View.VISIBLE, 500);
        assertTrue(zombie.getX() >= zombie.getWidth());
        assertTrue(zombie.getX() < MainActivity.getScreenWidth() - zombie.getWidth());
        assertTrue(zombie.getY() < zombie.getHeight());
        float y = zombie.getY();
        int frame = shadowOf(zombie.getBackground()).getCreatedFromResId();
        // In 450 ms the zombie has to move down and swap between its two walking frames, zombie_01
        // and zombie_02.
        run(450);
        assertTrue(zombie.getY() > y);
        assertEquals(frame == R.drawable.zombie_01 ? R.drawable.zombie_02 : R.drawable.zombie_01,
            shadowOf(zombie.getBackground()).getCreatedFromResId());

        // Every poll also caps the visible zombies at one plus the whole seconds elapsed: at 2.7
        // s, for example, no more than 3 may be on screen.
        waitFor(() -> {
            int visible = 0;
            for (int i = 1; i <= 15; i++)
                if (view(activity, "imageViewZombie" + i).getVisibility() == View.VISIBLE)
                    visible++;
            assertTrue(visible <= 1 + Duration.between(start, Instant.now()).toMillis() / 1000);
            return zombie.getVisibility() == View.INVISIBLE;
        }, 4000);
        // The first zombie is freed only once it is at least one zombie height below the shooter's
        // top edge.
        assertTrue(zombie.getY() >= shooter.getY() + zombie.getHeight());
    }

    @Test
    public void aBulletInAZombieKillsItAndCounts() {
        MainActivity activity = startGame(launch());
        View zombie = killFirstZombie(activity);

        assertEquals("1", text(activity, "textViewKills"));
        assertEquals(View.INVISIBLE, zombie.getVisibility());
        assertTrue(played(R.raw.hit_body_02));
    }

    @Test
    public void aZombieReachingTheShooterLosesTheGame() {
        MainActivity activity = startGame(launch());
        loseGame(activity);

        // Losing releases the theme player and clears the field, so a null ThemePlayer is the sign
        // that the music was stopped.
        assertNull(activity.ThemePlayer);
        assertTrue(played(R.raw.snd_game_menu));
        // The ending sound belongs to a win, so a loss must not load it.
        assertFalse(played(R.raw.ending));
        // No zombie was killed, so the score is 0, and the best score kept is 0 as well.
        assertEquals("0", text(activity, "textViewOverScore"));
        assertEquals("0", text(activity, "textViewOverHiScore"));
        assertEquals(View.VISIBLE, view(activity, "imageViewOverPrompt").getVisibility());

        // Every timer has stopped, and the shooter no longer answers.
        View zombie = view(activity, "imageViewZombie1");
        View shooter = view(activity, "imageViewShooter");
        // Positions are captured first so that a held drag and 300 ms of waiting can prove that
        // neither the zombies nor the shooter moves after the game ends.
        float zombieY = zombie.getY();
        float shooterX = shooter.getX();
        touch(shooter, MotionEvent.ACTION_DOWN, 0);
        touch(shooter, MotionEvent.ACTION_MOVE, shooterX + 100);
        run(300);
        assertEquals(zombieY, zombie.getY(), 0);
        assertEquals(shooterX, shooter.getX(), 0);
        for (int i = 1; i <= 35; i++)
            assertEquals(View.INVISIBLE, view(activity, "imageViewBullet" + i).getVisibility());

        view(activity, "imageButtonOverButton").performClick();
        startGame(activity);
        // A loss keeps the level at 1 for the next game.
        assertEquals("1", text(activity, "textViewLevel"));
    }

    @Test
    public void surviving90SecondsWinsRaisesTheLevelAndKeepsTheBestScore() {
        MainActivity activity = startGame(launch());
        View shooter = view(activity, "imageViewShooter");
        killFirstZombie(activity);
        // After one kill the shooter moves off screen and fires from there, so no zombie can reach
        // it; the game should then end in a win at around 90 s, and the wait allows 95 s.
        touch(shooter, MotionEvent.ACTION_MOVE, -1000);
        touch(shooter, MotionEvent.ACTION_DOWN, 0);

        waitFor(() -> view(activity, "imageButtonOverButton").getVisibility() == View.VISIBLE, 95_000);
        touch(shooter, MotionEvent.ACTION_UP, 0);
        assertTrue(played(R.raw.ending));
        assertNull(activity.ThemePlayer);
        String best = text(activity, "textViewOverScore");
        assertTrue(Integer.parseInt(best) >= 1);
        // The first win sets the best score to this game's score, at least 1.
        assertEquals(best, text(activity, "textViewOverHiScore"));

        view(activity, "imageButtonOverButton").performClick();
        startGame(activity);
        assertEquals("2", text(activity, "textViewLevel"));
        assertEquals("0", text(activity, "textViewKills"));
        // Held as the last game ended, the shooter does not fire in the next one untouched.
        for (int i = 1; i <= 35; i++)
            assertEquals(View.INVISIBLE, view(activity, "imageViewBullet" + i).getVisibility());
        // Losing the next game with no kills scores 0 but leaves the best score unchanged, so the
        // best only keeps the highest score seen.
        loseGame(activity);
        assertEquals("0", text(activity, "textViewOverScore"));
        assertEquals(best, text(activity, "textViewOverHiScore"));
    }

    @Test
    public void overButtonGoesToTheMenuAndShowsTheLoadedInterstitial() {
        MainActivity activity = launch();
        // Two rounds are run because an interstitial is loaded only once. The second round finds
        // one loaded only if closing the first one requested another load.
        for (int game = 0; game < 2; game++) {
            loseGame(startGame(activity));
            // Clearing the record means played(menu_back) below sees this round's sounds only.
            sounds.clear();
            view(activity, "imageButtonOverButton").performClick();
            // The idle runs the posted close callback and the new load that follows it.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(played(R.raw.menu_back));
            assertNotNull(view(activity, "imageButtonPlay"));
            assertNotNull(view(activity, "adViewBanner2"));
            // Shown, and another one requested when it closed.
            assertFalse(logged(NOT_LOADED));
        }

        // The next interstitial fails to load while a new game is on; the game goes on.
        goOffline();
        loseGame(startGame(activity));
        view(activity, "imageButtonOverButton").performClick();
        startGame(activity);
        assertNotNull(view(activity, "imageViewShooter"));
    }

    @Test
    public void overButtonWithNoInterstitialLoadedLogsIt() {
        // With no network no interstitial ever loads, so pressing the over button has to log
        // NOT_LOADED and still open the menu.
        MainActivity activity = launchOffline();
        loseGame(startGame(activity));
        view(activity, "imageButtonOverButton").performClick();

        assertNotNull(view(activity, "imageButtonPlay"));
        assertTrue(logged(NOT_LOADED));
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The idle lets the interstitial's answer arrive, so the activity is on the menu when
        // launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity launchOffline() {
        goOffline();
        return launch();
    }

    private static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // InterstitialAd checks the active network when its posted load runs, so this affects only
        // loads that have not answered yet.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private MainActivity startGame(MainActivity activity) {
        view(activity, "imageButtonPlay").performClick();
        // The 200 ms covers the game's first timer ticks, which place the shooter and show the
        // starting counters.
        run(200);
        return activity;
    }

    /** Drags the shooter under the first zombie once it has spawned. */
    private View standUnderFirstZombie(MainActivity activity) {
        View zombie = view(activity, "imageViewZombie1");
        waitFor(() -> zombie.getVisibility() == View.VISIBLE, 500);
        // Dragging to the zombie's centre x puts the shooter's centre there, since a drag centres
        // the shooter on the raw x.
        touch(view(activity, "imageViewShooter"), MotionEvent.ACTION_MOVE, zombie.getX() + zombie.getWidth() / 2f);
        return zombie;
    }

    /** Fires from under the first zombie until it is hit. */
    private View killFirstZombie(MainActivity activity) {
        View zombie = standUnderFirstZombie(activity);
        View shooter = view(activity, "imageViewShooter");
        touch(shooter, MotionEvent.ACTION_DOWN, 0);
        // Fire is held until the kill counter leaves "0", for up to 1 s, and then released so that
        // later steps start with the shooter free.
        waitFor(() -> !text(activity, "textViewKills").equals("0"), 1000);
        touch(shooter, MotionEvent.ACTION_UP, 0);
        return zombie;
    }

    /** Stands still under the first zombie until it reaches the shooter. */
    private void loseGame(MainActivity activity) {
        standUnderFirstZombie(activity);
        // A zombie walking down onto the shooter must end the game within 3 s.
        waitFor(() -> view(activity, "imageButtonOverButton").getVisibility() == View.VISIBLE, 3000);
    }

    private void assertBulletsAt(MainActivity activity, float x) {
        int seen = 0;
        for (int i = 1; i <= 35; i++) {
            View bullet = view(activity, "imageViewBullet" + i);
            if (bullet.getVisibility() == View.VISIBLE) {
                assertEquals(x, bullet.getX(), 0);
                assertTrue(bullet.getY() <= view(activity, "imageViewShooter").getY());
                seen++;
            }
        }
        // At least one bullet has to be visible, or the checks in the loop would pass without
        // checking anything.
        assertTrue(seen > 0);
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }

    private static View view(MainActivity activity, String name) {
        // The id is resolved by name at run time, so a view that the current layout does not hold
        // comes back null, which the launch tests rely on.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(MainActivity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    private static void touch(View view, int action, float rawX) {
        // The event carries only the x; y and meta state are 0. It goes straight to the view's own
        // touch handling, and recycling it afterwards returns it to the pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, rawX, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static DataSource source(int rawId) {
        // Sources are compared by this URI string, so played() matches only sounds set from a raw
        // resource in this package.
        return DataSource.toDataSource("android.resource://com.qualenix.zombieassault/" + rawId);
    }

    private boolean played(int rawId) {
        return sounds.contains(source(rawId));
    }

    private static boolean logged(String message) {
        // Items are read from ShadowLog under tag "TAG", and a message must match in full.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG"))
            if (item.msg.equals(message))
                return true;
        return false;
    }

    /** Lets real time pass for the game's timers, running what they post as it comes. */
    private static void run(long millis) {
        // The condition is never true and the wait is not required, so the full time passes while
        // posted work keeps running.
        waitFor(() -> false, millis, false);
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        waitFor(condition, millis, true);
    }

    private static void waitFor(BooleanSupplier condition, long millis, boolean required) {
        Instant end = Instant.now().plusMillis(millis);
        while (Instant.now().isBefore(end)) {
            // The condition is checked before sleeping, so one that is already true returns
            // without idling the looper at all.
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The 5 ms of real sleep let the timer threads post their work, and idling the
            // looper's clock by 5 ms then runs what they posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        if (required)
            fail("timed out");
    }
}
