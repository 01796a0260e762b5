/*
 * Runs a timed arcade round in one activity: the player drags a shooter sprite sideways, holding a
 * finger on it fires bullets upward, and zombies enter from above and move down. Seven
 * java.util.Timer instances each forward one tick Runnable to the UI thread, so the shared slot
 * arrays and flags are changed on the UI thread rather than on the timer threads. Zombies and
 * bullets live in fixed slots (15 and 35) marked idle or running: spawn ticks fill the lowest idle
 * slot, move ticks advance running slots, and the hit tick frees both slots on overlap.
 * GameInitProc resets the slots and starts the timers once the play layout is set, and
 * GameOverProc stops them once per round, either when time runs out or when a zombie reaches the
 * shooter. Alongside this, an interstitial ad gates the first move from the loading layout to the
 * menu, and small rotating pools of MediaPlayer play the effects.
 */
package com.qualenix.zombieassault;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Indices into MiscSoundArray; PlayMiscSound indexes that array directly, so each value must
     * match the position of its sound there.
     */
    final private static int SOUND_ID_ENDING = 0;
    final private static int SOUND_ID_HIT_BODY = 1;
    final private static int SOUND_ID_MENU_BACK = 2;
    final private static int SOUND_MENU_CHOOSE = 3;
    final private static int SOUND_SND_GAME_MENU = 4;

    /**
     * Flags for HideShowZombie and HideShowBullet; any other value leaves the view's visibility as
     * it was.
     */
    final private static int HIDE_OBJ = 0;
    final private static int SHOW_OBJ = 1;

    /**
     * Shooter facing, also used as an index into ShooterImageArray, so the values must stay 0 and
     * 1.
     */
    final private static int SHOOTER_LEFT = 0;
    final private static int SHOOTER_RIGHT = 1;

    final private static int BULLET_STATE_IDLE = 0;
    final private static int BULLET_STATE_RUN = 1;

    final private static int ZOMBIE_STATE_IDLE = 0;
    final private static int ZOMBIE_STATE_RUN = 1;

    /**
     * These counts must equal the lengths of the per-slot arrays below and the number of views the
     * index switches map, or the loops would index past an array.
     */
    final private static int MAX_BULLET_COUNT = 35;
    final private static int MAX_ZOMBIE_COUNT = 15;

    /**
     * Starting value for iTimeSeconds; the count tick takes one off per second and a round is won
     * when it reaches zero.
     */
    final private static int MAX_TIME = 90;

    /**
     * Two animation frames; each Zombie_Image entry is 0 or 1 and selects one of them.
     */
    final private static Integer[] ZombieImageArray = new Integer[] {
        R.drawable.zombie_01,
        R.drawable.zombie_02 };

    final private static Integer[] ShooterImageArray = new Integer[] {
        R.drawable.player_01,
        R.drawable.player_02 };

    /**
     * PlayThemeSound picks one of these at random for each round and loops it.
     */
    final private static Integer[] ThemeSoundArray = new Integer[] {
        R.raw.mayday_on_mars_30sec,
        R.raw.under_cover_of_darkness_loop_d };

    /**
     * Order matters: each position must match the SOUND_ID constant that refers to it.
     */
    final private static Integer[] MiscSoundArray = new Integer[] {
        R.raw.ending,
        R.raw.hit_body_02,
        R.raw.menu_back,
        R.raw.menu_choose,
        R.raw.snd_game_menu };

    /**
     * PlayShootSound picks one of these at random for every bullet fired.
     */
    final private static Integer[] ShootSoundArray = new Integer[] {
        R.raw.gun_shoot,
        R.raw.machinegun_fire,
        R.raw.pistol_fire,
        R.raw.shotgun_fire };

    /**
     * Banners for the loading, menu and play layouts, loaded by AddBannerAdView1, 2 and 3 after
     * the matching layout is set.
     */
    private AdView mAdView1;
    private AdView mAdView2;
    private AdView mAdView3;
    private InterstitialAd mInterstitialAd;

    /**
     * Rotation counters for the two sound pools; each cycles 0, 1, 2 and picks which of the three
     * players the next sound uses.
     */
    int iSoundPlayer;
    int iShootPlayer;

    /**
     * Looping round music; it is null when no round is playing.
     */
    MediaPlayer ThemePlayer;

    MediaPlayer SoundPlayer1;
    MediaPlayer SoundPlayer2;
    MediaPlayer SoundPlayer3;

    MediaPlayer ShootPlayer1;
    MediaPlayer ShootPlayer2;
    MediaPlayer ShootPlayer3;

    /**
     * Sprite sizes measured from the play layout's views in GameInitProc's posted Runnable; they
     * are zero until that runs.
     */
    private float fZombieWidth;
    private float fZombieHeight;

    private float fShooterWidth;
    private float fShooterHeight;

    /**
     * Shooter's top-left in screen pixels: x follows the drag, y is taken once from the view's
     * laid-out position and then kept.
     */
    private float fShooter_x;
    private float fShooter_y;

    private float fBulletWidth;
    private float fBulletHeight;

    /**
     * SHOOTER_LEFT or SHOOTER_RIGHT; picks the shooter image and the side of centre that bullets
     * leave from.
     */
    private int iShooterPos;
    private int iTimeSeconds;

    /**
     * iKills counts the current round, iBestScore keeps the highest round score since onCreate,
     * and iLevel rises by one for each round survived and is only displayed.
     */
    private int iKills;
    private int iBestScore;
    private int iLevel;

    /**
     * bShooting is true while a finger is down on the shooter; bOverFailed is set just before
     * GameOverProc to pick the lose or win path; bGameOver makes every tick return early and stops
     * GameOverProc from running twice; bFirstInterstialAd turns true when the first interstitial
     * closes, after which the ad callbacks no longer change layout.
     */
    private boolean bShooting;
    private boolean bOverFailed;
    private boolean bGameOver;
    private boolean bFirstInterstialAd = false;

    /**
     * Per-slot zombie state; slot i is drawn by view imageViewZombie(i+1).
     */
    private Integer[] Zombie_State = new Integer[] {
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE,
            ZOMBIE_STATE_IDLE };

    /**
     * Current frame (0 or 1) for each zombie slot.
     */
    private Integer[] Zombie_Image = new Integer[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    /**
     * Top-left position of each zombie slot in screen pixels.
     */
    private float[] Zombie_x = new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    private float[] Zombie_y = new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    /**
     * Per-slot bullet state; slot j is drawn by view imageViewBullet(j+1).
     */
    private Integer[] Bullet_State = new Integer[] {
            BULLET_STATE_IDLE,  // 0
            BULLET_STATE_IDLE,  // 1
            BULLET_STATE_IDLE,  // 2
            BULLET_STATE_IDLE,  // 3
            BULLET_STATE_IDLE,  // 4
            BULLET_STATE_IDLE,  // 5
            BULLET_STATE_IDLE,  // 6
            BULLET_STATE_IDLE,  // 7
            BULLET_STATE_IDLE,  // 8
            BULLET_STATE_IDLE,  // 9
            BULLET_STATE_IDLE,  // 10
            BULLET_STATE_IDLE,  // 11
            BULLET_STATE_IDLE,  // 12
            BULLET_STATE_IDLE,  // 13
            BULLET_STATE_IDLE,  // 14
            BULLET_STATE_IDLE,  // 15
            BULLET_STATE_IDLE,  // 16
            BULLET_STATE_IDLE,  // 17
            BULLET_STATE_IDLE,  // 18
            BULLET_STATE_IDLE,  // 19
            BULLET_STATE_IDLE,  // 20
            BULLET_STATE_IDLE,  // 21
            BULLET_STATE_IDLE,  // 22
            BULLET_STATE_IDLE,  // 23
            BULLET_STATE_IDLE,  // 24
            BULLET_STATE_IDLE,  // 25
            BULLET_STATE_IDLE,  // 26
            BULLET_STATE_IDLE,  // 27
            BULLET_STATE_IDLE,  // 28
            BULLET_STATE_IDLE,  // 29
            BULLET_STATE_IDLE,  // 30
            BULLET_STATE_IDLE,  // 31
            BULLET_STATE_IDLE,  // 32
            BULLET_STATE_IDLE,  // 33
            BULLET_STATE_IDLE };// 34

    /**
     * Top-left position of each bullet slot in screen pixels.
     */
    private float[] Bullet_x = new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    private float[] Bullet_y = new float[] {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0 };

    /**
     * Each timer drives one tick; GameOverProc cancels and nulls them, and GameInitProc builds new
     * ones each round, because a cancelled java.util.Timer cannot take new tasks.
     */
    private Timer TimerShootZombie;
    private Timer TimerCount;
    private Timer TimerBulletMove;
    private Timer TimerNewBullet;
    private Timer TimerZombieImage;
    private Timer TimerZombieMove;
    private Timer TimerNewZombie;

    /**
     * Runs every 50 ms: a bullet hits when its top-left point lies inside a running zombie's
     * rectangle, so only that single point of the bullet is tested. Example: zombie at (100, 200)
     * sized 80x80; a bullet at (150, 250) hits, one at (190, 250) misses because 190 > 180.
     */
    private Runnable TimerShootZombie_Tick = new Runnable() {
        @Override
        public void run() {

            // Ticks already posted to the UI thread can still run after the timers are cancelled;
            // this check keeps them from changing a finished round.
            if (bGameOver)
                return;

            int i,j;
            for (i=0; i<MAX_ZOMBIE_COUNT; i++) {
                if (Zombie_State[i] == ZOMBIE_STATE_RUN) {
                    for (j=0; j<MAX_BULLET_COUNT; j++) {
                        if (Bullet_State[j] == BULLET_STATE_RUN)  {
                            if (Bullet_x[j] >= Zombie_x[i] &&
                                Bullet_x[j] <= Zombie_x[i] + fZombieWidth &&
                                Bullet_y[j] >= Zombie_y[i] &&
                                Bullet_y[j] <= Zombie_y[i] + fZombieHeight) {

                                // The zombie and the bullet are both returned to idle so their
                                // slots can be reused by the spawn timers, and the inner loop
                                // stops, so no later bullet can match this zombie on the same tick.
                                Zombie_State[i] = ZOMBIE_STATE_IDLE;
                                HideShowZombie(i, HIDE_OBJ);

                                Bullet_State[j] = BULLET_STATE_IDLE;
                                HideShowBullet(j, HIDE_OBJ);

                                // One kill is counted per zombie, and the text is refreshed at
                                // once so the counter stays in step with the hits.
                                iKills++;
                                ChangeScoreText();
                                PlayMiscSound(SOUND_ID_HIT_BODY);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    private Runnable TimerNewZombie_Tick = new Runnable() {
        @Override
        public void run() {

            if (bGameOver)
                return;

            // At most one zombie per second enters, in the lowest idle slot; when all 15 slots are
            // running the tick does nothing.
            Random rand = new Random();

            int i;
            for (i=0; i<MAX_ZOMBIE_COUNT; i++) {
                if (Zombie_State[i] == ZOMBIE_STATE_IDLE) {

                    Zombie_State[i] = ZOMBIE_STATE_RUN;
                    // A reused slot may hold frame 1 from its last run, so it is reset to start on
                    // frame 0.
                    Zombie_Image[i] = 0;
                    // A negative start y puts the zombie above the top edge, so it slides into
                    // view as it moves down.
                    Zombie_y[i] = 0 - fBulletHeight;
                    // nextInt(W - 2*zw) gives 0 to W-2*zw-1, and adding zw keeps the zombie at
                    // least one width from both side edges. Example: W 1080, zw 100 gives x from
                    // 100 to 979. nextInt needs a positive bound, so the screen must be wider than
                    // two zombie widths.
                    Zombie_x[i] = rand.nextInt((int)(getScreenWidth() - fZombieWidth * 2)) + fZombieWidth;

                    // The position and frame are set before the view is shown, so it never appears
                    // at the slot's old place.
                    ChangeZombiePos(i);
                    ChangeZombieImage(i);

                    HideShowZombie(i, SHOW_OBJ);
                    break;
                }
            }
        }
    };

    /**
     * Each running zombie moves down 2 px per period from GetScreenMoveTime; for example a 5 ms
     * period on a 1080-wide screen is nominally 400 px per second.
     */
    private Runnable TimerZombieMove_Tick = new Runnable() {
        @Override
        public void run() {
            if (bGameOver)
                return;

            int i;
            for (i=0; i<MAX_ZOMBIE_COUNT; i++) {
                if (Zombie_State[i] == ZOMBIE_STATE_RUN) {
                    Zombie_y[i] += 2;
                    ChangeZombiePos(i);

                    // The round is lost when the zombie's top is within half a zombie height above
                    // the shooter's top, or lower, and the boxes overlap sideways. Example:
                    // shooter x 500, width 120, zombie width 100: any zombie x from 400 to 620
                    // counts.
                    if (Zombie_y[i] >= (fShooter_y - fZombieHeight / 2) &&
                            Zombie_x[i] >= fShooter_x - fZombieWidth &&
                            Zombie_x[i] <= fShooter_x + fShooterWidth) {

                        bOverFailed = true;
                        GameOverProc();
                        // Returning here stops the other zombies from moving on this tick;
                        // GameOverProc has already set bGameOver, so later ticks return early too.
                        return;

                    }
                    else if (Zombie_y[i] >= fShooter_y + fZombieHeight) {
                        Zombie_State[i] = ZOMBIE_STATE_IDLE;
                        HideShowZombie(i, HIDE_OBJ);
                    }
                }
            }
        }
    };

    /**
     * Every 400 ms each running zombie flips between its two frames, giving a two-frame walk.
     */
    private Runnable TimerZombieImage_Tick = new Runnable() {
        @Override
        public void run() {

            if (bGameOver)
                return;

            int i;
            for (i=0; i<MAX_ZOMBIE_COUNT; i++) {
                if (Zombie_State[i] == ZOMBIE_STATE_RUN) {
                    if (Zombie_Image[i] > 0) {
                        Zombie_Image[i] = 0;
                    }
                    else {
                        Zombie_Image[i] = 1;
                    }

                    ChangeZombieImage(i);
                }
            }
        }
    };

    /**
     * Runs once per second; reaching zero clears bOverFailed so GameOverProc takes the win path
     * and raises the level.
     */
    private Runnable TimerCount_Tick = new Runnable() {
        @Override
        public void run() {

            if (bGameOver)
                return;

            iTimeSeconds--;
            if (iTimeSeconds <= 0) {
                bOverFailed = false;
                GameOverProc();
            }
        }
    };

    /**
     * While the shooter is held, every 50 ms one bullet starts in the lowest idle slot, up to 20
     * per second; if all 35 slots are busy, no shot and no sound happen.
     */
    private Runnable TimerNewBullet_Tick = new Runnable() {
        @Override
        public void run() {

            if (bGameOver)
                return;

            if (!bShooting)
                return;

            int i;
            for (i=0; i<MAX_BULLET_COUNT; i++) {

                if (Bullet_State[i] == BULLET_STATE_IDLE) {
                    Bullet_State[i] = BULLET_STATE_RUN;
                    PlayShootSound();

                    // Left facing fires from the shooter's centre; right facing fires one bullet
                    // width left of it, so the bullet's right edge is on the centre. Example:
                    // shooter x 500, width 120, bullet width 10 gives x 560 facing left and 550
                    // facing right.
                    if (iShooterPos == SHOOTER_LEFT) {
                        Bullet_x[i] = fShooter_x + fShooterWidth / 2;
                    }
                    else {
                        Bullet_x[i] = fShooter_x + fShooterWidth / 2 - fBulletWidth;
                    }

                    // Bullets start level with the shooter's top edge.
                    Bullet_y[i] = fShooter_y;

                    ChangeBulletPos(i);
                    HideShowBullet(i, SHOW_OBJ);

                    break;
                }
            }
        }
    };

    /**
     * Each running bullet moves up 6 px per period from GetBulletMoveTime and frees its slot once
     * it is fully above the screen, that is when y is at or below minus its height.
     */
    private Runnable TimerBulletMove_Tick = new Runnable() {
        @Override
        public void run() {

            if (bGameOver)
                return;

            int i;
            for (i=0; i<MAX_BULLET_COUNT; i++) {
                if (Bullet_State[i] == BULLET_STATE_RUN) {
                    Bullet_y[i] -= 6;
                    ChangeBulletPos(i);

                    if (Bullet_y[i] <= 0 - fBulletHeight) {
                        Bullet_State[i] = BULLET_STATE_IDLE;
                        HideShowBullet(i, HIDE_OBJ);
                    }
                }
            }
        }
    };

    /**
     * onCreate shows only the loading layout; the change to the menu happens in the interstitial
     * listener. Best score and level start at 0 and 1 and last for the life of the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        iBestScore = 0;
        iLevel = 1;

        // The Mobile Ads SDK is set up with the app id from string resources before any ad request
        // is made.
        MobileAds.initialize(this,
            getResources().getString(R.string.ad_app_id));

        // The loading layout must be current before AddBannerAdView1, which looks up its banner
        // view in it.
        setContentView(R.layout.layout_loading);

        AddBannerAdView1();

        // One interstitial object serves the whole activity; onAdClosed requests a new ad into it
        // after each showing.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(
            getResources().getString(R.string.ad_interstitial_id));

        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

                // Until the first interstitial has closed, a loaded ad is shown at once over the
                // loading screen; later loads wait to be shown from the game-over button.
                if (!bFirstInterstialAd) {
                    mInterstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // If the first ad fails to load, the menu is shown straight away so the app does
                // not stay on the loading screen. Later failures leave the current layout as it is.
                if (!bFirstInterstialAd) {
                    setContentView(R.layout.activity_main);
                    AddBannerAdView2();
                }
            }

            @Override
            public void onAdClosed() {

                // The first close moves from the loading screen to the menu; the flag then keeps
                // later closes from resetting the layout.
                if (!bFirstInterstialAd) {
                    setContentView(R.layout.activity_main);
                    AddBannerAdView2();
                    bFirstInterstialAd = true;
                }

                // Each close requests a fresh ad so one can be ready for the next return from a
                // finished round.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The game ends with the activity: the ticks already queued return early, and no timer or
        // player outlives it.
        bGameOver = true;
        // After a finished round the timers are already null, hence the null checks.
        for (Timer timer : new Timer[] {TimerCount, TimerNewZombie, TimerZombieMove,
                TimerZombieImage, TimerShootZombie, TimerNewBullet, TimerBulletMove}) {
            if (timer != null)
                timer.cancel();
        }
        for (MediaPlayer player : new MediaPlayer[] {ThemePlayer, SoundPlayer1, SoundPlayer2,
                SoundPlayer3, ShootPlayer1, ShootPlayer2, ShootPlayer3}) {
            if (player != null)
                player.release();
        }

        super.onDestroy();
    }

    /**
     * Each AddBannerAdView method must run while its layout is current, since findViewById looks
     * only in the current content view; this one serves the loading layout.
     */
    public void AddBannerAdView1() {
        mAdView1 = (AdView) findViewById(R.id.adViewBanner1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest);
    }

    /**
     * Banner for the menu layout; called after each switch to activity_main.
     */
    public void AddBannerAdView2() {
        mAdView2 = (AdView) findViewById(R.id.adViewBanner2);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView2.loadAd(adRequest);
    }

    /**
     * Banner for the play layout; called after each switch to layout_play.
     */
    public void AddBannerAdView3() {
        mAdView3 = (AdView) findViewById(R.id.adViewBanner3);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView3.loadAd(adRequest);
    }

    /**
     * Click handler keyed on view id: the game-over button returns to the menu and shows an
     * interstitial if one is ready, and the play button starts a round. Other ids do nothing.
     */
    public void onClickFunctionButton(View v){

        switch (v.getId()) {
            case R.id.imageButtonOverButton:
                PlayMiscSound(SOUND_ID_MENU_BACK);
                // Replacing the content view drops the play layout's views; the round's timers
                // were already stopped by GameOverProc before this button became visible.
                setContentView(R.layout.activity_main);
                AddBannerAdView2();

                // When no ad is loaded, the menu simply shows without one.
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
                else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                break;

            case R.id.imageButtonPlay:
                PlayMiscSound(SOUND_MENU_CHOOSE);
                // The play layout must be set first, because GameInitProc and DragShooterProc both
                // look up their views in it.
                setContentView(R.layout.layout_play);
                AddBannerAdView3();
                GameInitProc();
                DragShooterProc();
                break;
        }
    }

    /**
     * Resets the round and starts all seven timers. Sprite sizes and the shooter's start are set
     * in a posted Runnable because view sizes are zero until the new layout has been measured.
     */
    private void GameInitProc() {
        ImageView ivShooter = (ImageView) findViewById(R.id.imageViewShooter);
        ImageView ivZombie = (ImageView) findViewById(R.id.imageViewZombie1);
        ImageView ivBullet = (ImageView) findViewById(R.id.imageViewBullet1);

        // post defers this code until after the layout pass, so getWidth and getHeight return the
        // real sizes here.
        ivZombie.post(new Runnable() {
            @Override
            public void run() {
                fZombieWidth = ivZombie.getWidth();
                fZombieHeight = ivZombie.getHeight();

                fShooterWidth = ivShooter.getWidth();
                fShooterHeight = ivShooter.getHeight();
                fShooter_y = ivShooter.getY();

                fBulletWidth = ivBullet.getWidth();
                fBulletHeight = ivBullet.getHeight();

                Random rand = new Random();
                // nextInt(W - sw) gives 0 to W-sw-1, so the whole shooter starts on screen.
                // Example: W 1080, sw 120 gives x from 0 to 959.
                fShooter_x = rand.nextInt((int) (getScreenWidth() - fShooterWidth));

                ChangeShooterPos();

                // The starting facing depends on which half of the screen the shooter's left edge
                // is in.
                if (fShooter_x < getScreenWidth() / 2) {
                    iShooterPos = SHOOTER_LEFT;
                    ChangeShooterImage(SHOOTER_LEFT);
                } else {
                    iShooterPos = SHOOTER_RIGHT;
                    ChangeShooterImage(SHOOTER_RIGHT);
                }
            }
        });

        // bGameOver must be cleared before the timers start, or their ticks would all return
        // early.
        bGameOver = false;
        HideOverScreen();

        iKills = 0;
        ChangeScoreText();

        // iLevel only changes in GameOverProc, so this shows the level earned by earlier rounds.
        ChangeLevelText();

        // A press still held when the last game ended is not carried into this one.
        bShooting = false;

        // Every slot goes back to idle and is hidden; views keep last round's positions, but stay
        // invisible until a spawn tick moves and shows them.
        int i;
        for (i=0; i<MAX_ZOMBIE_COUNT; i++) {
            Zombie_State[i] = ZOMBIE_STATE_IDLE;
            HideShowZombie(i, HIDE_OBJ);
        }

        for (i=0; i<MAX_BULLET_COUNT; i++) {
            Bullet_State[i] = BULLET_STATE_IDLE;
            HideShowBullet(i, HIDE_OBJ);
        }

        // The timers start last, after state is reset, because each is scheduled with no delay and
        // ticks right away.
        iTimeSeconds = MAX_TIME;
        StartCountTimer();
        StartNewBullet();
        StartMoveBullet();
        StartNewZombieTimer();
        StartZombieMoveTimer();
        StartZombieImageTimer();
        StartShootZombieTimer();

        // PlayThemeSound releases any earlier theme player before starting a new random track.
        PlayThemeSound();
    }

    /**
     * Ends the round once: the early return makes a second call, such as the count and move ticks
     * both ending it, harmless. A win raises the level and a loss does not; the best score is
     * updated before the over screen shows it.
     */
    private void GameOverProc() {

        if (bGameOver)
            return;

        bGameOver = true;

        StopThemeSound();

        if (bOverFailed) {
            PlayMiscSound(SOUND_SND_GAME_MENU);
        }
        else {
            PlayMiscSound(SOUND_ID_ENDING);
            iLevel++;
        }

        // A tie leaves the best score as it is.
        if (iKills > iBestScore)
            iBestScore = iKills;

        // Cancel stops future runs and null marks the timer as stopped for onDestroy; ticks
        // already posted still run but return on bGameOver.
        if (TimerCount != null) {
            TimerCount.cancel();
            TimerCount = null;
        }

        if (TimerNewZombie != null) {
            TimerNewZombie.cancel();
            TimerNewZombie = null;
        }

        if (TimerZombieMove != null) {
            TimerZombieMove.cancel();
            TimerZombieMove = null;
        }

        if (TimerZombieImage != null) {
            TimerZombieImage.cancel();
            TimerZombieImage = null;
        }

        if (TimerShootZombie != null) {
            TimerShootZombie.cancel();
            TimerShootZombie = null;
        }

        if (TimerNewBullet != null) {
            TimerNewBullet.cancel();
            TimerNewBullet = null;
        }

        if (TimerBulletMove != null) {
            TimerBulletMove.cancel();
            TimerBulletMove = null;
        }

        ShowOverScreen();
    }

    /**
     * Down on the shooter starts firing, move drags it so its centre follows the finger's raw
     * screen x, and up stops firing. Returning true claims the gesture, which Android needs so
     * that later MOVE and UP events reach this listener.
     */
    private void DragShooterProc() {

        ImageView ivShooter = (ImageView) findViewById(R.id.imageViewShooter);

        ivShooter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (view.getId() == R.id.imageViewShooter) {
                            if (bGameOver)
                                break;

                            bShooting = true;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (view.getId() == R.id.imageViewShooter) {
                            if (bGameOver)
                                break;

                            // getRawX is in screen coordinates, the same space as setX here.
                            // Example: finger at 600, shooter width 120 gives x 540.
                            fShooter_x = event.getRawX() - fShooterWidth / 2;

                            ChangeShooterPos();

                            // Facing flips only when the left edge crosses the screen centre, and
                            // the current facing is checked first so the image is set only on a
                            // change.
                            if (iShooterPos == SHOOTER_LEFT && fShooter_x > getScreenWidth() / 2) {
                                iShooterPos = SHOOTER_RIGHT;
                                ChangeShooterImage(SHOOTER_RIGHT);
                            }
                            else if (iShooterPos == SHOOTER_RIGHT && fShooter_x < getScreenWidth() / 2) {
                                iShooterPos = SHOOTER_LEFT;
                                ChangeShooterImage(SHOOTER_LEFT);
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (view.getId() == R.id.imageViewShooter) {
                            // If the game ends mid-press, bShooting stays true until GameInitProc
                            // resets it, and the new-bullet tick checks bGameOver first.
                            if (bGameOver)
                                break;

                            bShooting = false;
                        }
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Collision checks every 50 ms with no first delay; the TimerTask runs on the Timer's own
     * thread, so it only hands the tick to the UI thread.
     */
    private void StartShootZombieTimer() {
        TimerShootZombie = new Timer();
        TimerShootZombie.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerShootZombieMethod();
            }
        }, 0, 50);
    }

    /**
     * runOnUiThread runs the tick at once if already on the UI thread, otherwise it posts it
     * there.
     */
    private void TimerShootZombieMethod() {
        this.runOnUiThread(TimerShootZombie_Tick);
    }

    /**
     * One spawn try per second.
     */
    private void StartNewZombieTimer() {
        TimerNewZombie = new Timer();
        TimerNewZombie.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerNewZombieMethod();
            }
        }, 0, 1000);
    }

    private void TimerNewZombieMethod() {
        this.runOnUiThread(TimerNewZombie_Tick);
    }

    /**
     * The period comes from the screen width, so zombies cross wider screens at a higher pixel
     * speed.
     */
    private void StartZombieMoveTimer() {
        int time = GetScreenMoveTime();

        TimerZombieMove = new Timer();
        TimerZombieMove.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerZombieMoveMethod();
            }
        }, 0, time);
    }

    private void TimerZombieMoveMethod() {
        this.runOnUiThread(TimerZombieMove_Tick);
    }

    /**
     * Frame flip every 400 ms.
     */
    private void StartZombieImageTimer() {
        TimerZombieImage = new Timer();
        TimerZombieImage.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerZombieImageMethod();
            }
        }, 0, 400);
    }

    private void TimerZombieImageMethod() {
        this.runOnUiThread(TimerZombieImage_Tick);
    }

    /**
     * With no first delay, the first tick runs at once and takes 90 to 89, so a survived round
     * ends about 89 seconds after it starts.
     */
    private void StartCountTimer() {
        TimerCount = new Timer();
        TimerCount.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerCountMethod();
            }
        }, 0, 1000);
    }

    private void TimerCountMethod() {
        this.runOnUiThread(TimerCount_Tick);
    }

    /**
     * A fire try every 50 ms, acted on only while bShooting is set.
     */
    private void StartNewBullet() {
        TimerNewBullet = new Timer();
        TimerNewBullet.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerNewBulletMethod();
            }
        }, 0, 50);
    }

    private void TimerNewBulletMethod() {
        this.runOnUiThread(TimerNewBullet_Tick);
    }

    /**
     * The period comes from the screen width, as for the zombie move timer.
     */
    private void StartMoveBullet() {
        int time = GetBulletMoveTime();

        TimerBulletMove = new Timer();
        TimerBulletMove.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerBulletMoveMethod();
            }
        }, 0, time);
    }

    private void TimerBulletMoveMethod() {
        this.runOnUiThread(TimerBulletMove_Tick);
    }

    /**
     * Maps slot 0 to 14 onto imageViewZombie1 to 15; an index outside that range leaves the first
     * view chosen. The slot's frame number then picks the background drawable.
     */
    private void ChangeZombieImage(Integer idx) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewZombie1);

        switch (idx) {
            case 0:
                iv = (ImageView) findViewById(R.id.imageViewZombie1);
                break;
            case 1:
                iv = (ImageView) findViewById(R.id.imageViewZombie2);
                break;
            case 2:
                iv = (ImageView) findViewById(R.id.imageViewZombie3);
                break;
            case 3:
                iv = (ImageView) findViewById(R.id.imageViewZombie4);
                break;
            case 4:
                iv = (ImageView) findViewById(R.id.imageViewZombie5);
                break;
            case 5:
                iv = (ImageView) findViewById(R.id.imageViewZombie6);
                break;
            case 6:
                iv = (ImageView) findViewById(R.id.imageViewZombie7);
                break;
            case 7:
                iv = (ImageView) findViewById(R.id.imageViewZombie8);
                break;
            case 8:
                iv = (ImageView) findViewById(R.id.imageViewZombie9);
                break;
            case 9:
                iv = (ImageView) findViewById(R.id.imageViewZombie10);
                break;
            case 10:
                iv = (ImageView) findViewById(R.id.imageViewZombie11);
                break;
            case 11:
                iv = (ImageView) findViewById(R.id.imageViewZombie12);
                break;
            case 12:
                iv = (ImageView) findViewById(R.id.imageViewZombie13);
                break;
            case 13:
                iv = (ImageView) findViewById(R.id.imageViewZombie14);
                break;
            case 14:
                iv = (ImageView) findViewById(R.id.imageViewZombie15);
                break;
        }

        iv.setBackgroundResource(ZombieImageArray[Zombie_Image[idx]]);
    }

    /**
     * Same slot-to-view mapping; places the view at the slot's absolute x and y.
     */
    private void ChangeZombiePos(Integer idx) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewZombie1);

        switch (idx) {
            case 0:
                iv = (ImageView) findViewById(R.id.imageViewZombie1);
                break;
            case 1:
                iv = (ImageView) findViewById(R.id.imageViewZombie2);
                break;
            case 2:
                iv = (ImageView) findViewById(R.id.imageViewZombie3);
                break;
            case 3:
                iv = (ImageView) findViewById(R.id.imageViewZombie4);
                break;
            case 4:
                iv = (ImageView) findViewById(R.id.imageViewZombie5);
                break;
            case 5:
                iv = (ImageView) findViewById(R.id.imageViewZombie6);
                break;
            case 6:
                iv = (ImageView) findViewById(R.id.imageViewZombie7);
                break;
            case 7:
                iv = (ImageView) findViewById(R.id.imageViewZombie8);
                break;
            case 8:
                iv = (ImageView) findViewById(R.id.imageViewZombie9);
                break;
            case 9:
                iv = (ImageView) findViewById(R.id.imageViewZombie10);
                break;
            case 10:
                iv = (ImageView) findViewById(R.id.imageViewZombie11);
                break;
            case 11:
                iv = (ImageView) findViewById(R.id.imageViewZombie12);
                break;
            case 12:
                iv = (ImageView) findViewById(R.id.imageViewZombie13);
                break;
            case 13:
                iv = (ImageView) findViewById(R.id.imageViewZombie14);
                break;
            case 14:
                iv = (ImageView) findViewById(R.id.imageViewZombie15);
                break;
        }

        iv.setX(Zombie_x[idx]);
        iv.setY(Zombie_y[idx]);
    }

    /**
     * Maps bullet slot 0 to 34 onto imageViewBullet1 to 35 and places that view at the slot's
     * position.
     */
    private void ChangeBulletPos(Integer idx) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewBullet1);

        switch (idx) {
            case 0:
                iv = (ImageView) findViewById(R.id.imageViewBullet1);
                break;
            case 1:
                iv = (ImageView) findViewById(R.id.imageViewBullet2);
                break;
            case 2:
                iv = (ImageView) findViewById(R.id.imageViewBullet3);
                break;
            case 3:
                iv = (ImageView) findViewById(R.id.imageViewBullet4);
                break;
            case 4:
                iv = (ImageView) findViewById(R.id.imageViewBullet5);
                break;
            case 5:
                iv = (ImageView) findViewById(R.id.imageViewBullet6);
                break;
            case 6:
                iv = (ImageView) findViewById(R.id.imageViewBullet7);
                break;
            case 7:
                iv = (ImageView) findViewById(R.id.imageViewBullet8);
                break;
            case 8:
                iv = (ImageView) findViewById(R.id.imageViewBullet9);
                break;
            case 9:
                iv = (ImageView) findViewById(R.id.imageViewBullet10);
                break;
            case 10:
                iv = (ImageView) findViewById(R.id.imageViewBullet11);
                break;
            case 11:
                iv = (ImageView) findViewById(R.id.imageViewBullet12);
                break;
            case 12:
                iv = (ImageView) findViewById(R.id.imageViewBullet13);
                break;
            case 13:
                iv = (ImageView) findViewById(R.id.imageViewBullet14);
                break;
            case 14:
                iv = (ImageView) findViewById(R.id.imageViewBullet15);
                break;
            case 15:
                iv = (ImageView) findViewById(R.id.imageViewBullet16);
                break;
            case 16:
                iv = (ImageView) findViewById(R.id.imageViewBullet17);
                break;
            case 17:
                iv = (ImageView) findViewById(R.id.imageViewBullet18);
                break;
            case 18:
                iv = (ImageView) findViewById(R.id.imageViewBullet19);
                break;
            case 19:
                iv = (ImageView) findViewById(R.id.imageViewBullet20);
                break;
            case 20:
                iv = (ImageView) findViewById(R.id.imageViewBullet21);
                break;
            case 21:
                iv = (ImageView) findViewById(R.id.imageViewBullet22);
                break;
            case 22:
                iv = (ImageView) findViewById(R.id.imageViewBullet23);
                break;
            case 23:
                iv = (ImageView) findViewById(R.id.imageViewBullet24);
                break;
            case 24:
                iv = (ImageView) findViewById(R.id.imageViewBullet25);
                break;
            case 25:
                iv = (ImageView) findViewById(R.id.imageViewBullet26);
                break;
            case 26:
                iv = (ImageView) findViewById(R.id.imageViewBullet27);
                break;
            case 27:
                iv = (ImageView) findViewById(R.id.imageViewBullet28);
                break;
            case 28:
                iv = (ImageView) findViewById(R.id.imageViewBullet29);
                break;
            case 29:
                iv = (ImageView) findViewById(R.id.imageViewBullet30);
                break;
            case 30:
                iv = (ImageView) findViewById(R.id.imageViewBullet31);
                break;
            case 31:
                iv = (ImageView) findViewById(R.id.imageViewBullet32);
                break;
            case 32:
                iv = (ImageView) findViewById(R.id.imageViewBullet33);
                break;
            case 33:
                iv = (ImageView) findViewById(R.id.imageViewBullet34);
                break;
            case 34:
                iv = (ImageView) findViewById(R.id.imageViewBullet35);
                break;
        }

        iv.setX(Bullet_x[idx]);
        iv.setY(Bullet_y[idx]);
    }

    /**
     * INVISIBLE keeps the view measured in the layout, which GameInitProc relies on when it reads
     * imageViewZombie1's size after hiding every zombie.
     */
    private void HideShowZombie(Integer idx, Integer iHide) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewZombie1);

        switch (idx) {
            case 0:
                iv = (ImageView) findViewById(R.id.imageViewZombie1);
                break;
            case 1:
                iv = (ImageView) findViewById(R.id.imageViewZombie2);
                break;
            case 2:
                iv = (ImageView) findViewById(R.id.imageViewZombie3);
                break;
            case 3:
                iv = (ImageView) findViewById(R.id.imageViewZombie4);
                break;
            case 4:
                iv = (ImageView) findViewById(R.id.imageViewZombie5);
                break;
            case 5:
                iv = (ImageView) findViewById(R.id.imageViewZombie6);
                break;
            case 6:
                iv = (ImageView) findViewById(R.id.imageViewZombie7);
                break;
            case 7:
                iv = (ImageView) findViewById(R.id.imageViewZombie8);
                break;
            case 8:
                iv = (ImageView) findViewById(R.id.imageViewZombie9);
                break;
            case 9:
                iv = (ImageView) findViewById(R.id.imageViewZombie10);
                break;
            case 10:
                iv = (ImageView) findViewById(R.id.imageViewZombie11);
                break;
            case 11:
                iv = (ImageView) findViewById(R.id.imageViewZombie12);
                break;
            case 12:
                iv = (ImageView) findViewById(R.id.imageViewZombie13);
                break;
            case 13:
                iv = (ImageView) findViewById(R.id.imageViewZombie14);
                break;
            case 14:
                iv = (ImageView) findViewById(R.id.imageViewZombie15);
                break;
        }

        if (iHide == HIDE_OBJ) {
            iv.setVisibility(View.INVISIBLE);
        } else if (iHide == SHOW_OBJ) {
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * As for zombies, INVISIBLE keeps imageViewBullet1 measured so GameInitProc can read its size
     * after hiding it.
     */
    private void HideShowBullet(Integer idx, Integer iHide) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewBullet1);

        switch (idx) {
            case 0:
                iv = (ImageView) findViewById(R.id.imageViewBullet1);
                break;
            case 1:
                iv = (ImageView) findViewById(R.id.imageViewBullet2);
                break;
            case 2:
                iv = (ImageView) findViewById(R.id.imageViewBullet3);
                break;
            case 3:
                iv = (ImageView) findViewById(R.id.imageViewBullet4);
                break;
            case 4:
                iv = (ImageView) findViewById(R.id.imageViewBullet5);
                break;
            case 5:
                iv = (ImageView) findViewById(R.id.imageViewBullet6);
                break;
            case 6:
                iv = (ImageView) findViewById(R.id.imageViewBullet7);
                break;
            case 7:
                iv = (ImageView) findViewById(R.id.imageViewBullet8);
                break;
            case 8:
                iv = (ImageView) findViewById(R.id.imageViewBullet9);
                break;
            case 9:
                iv = (ImageView) findViewById(R.id.imageViewBullet10);
                break;
            case 10:
                iv = (ImageView) findViewById(R.id.imageViewBullet11);
                break;
            case 11:
                iv = (ImageView) findViewById(R.id.imageViewBullet12);
                break;
            case 12:
                iv = (ImageView) findViewById(R.id.imageViewBullet13);
                break;
            case 13:
                iv = (ImageView) findViewById(R.id.imageViewBullet14);
                break;
            case 14:
                iv = (ImageView) findViewById(R.id.imageViewBullet15);
                break;
            case 15:
                iv = (ImageView) findViewById(R.id.imageViewBullet16);
                break;
            case 16:
                iv = (ImageView) findViewById(R.id.imageViewBullet17);
                break;
            case 17:
                iv = (ImageView) findViewById(R.id.imageViewBullet18);
                break;
            case 18:
                iv = (ImageView) findViewById(R.id.imageViewBullet19);
                break;
            case 19:
                iv = (ImageView) findViewById(R.id.imageViewBullet20);
                break;
            case 20:
                iv = (ImageView) findViewById(R.id.imageViewBullet21);
                break;
            case 21:
                iv = (ImageView) findViewById(R.id.imageViewBullet22);
                break;
            case 22:
                iv = (ImageView) findViewById(R.id.imageViewBullet23);
                break;
            case 23:
                iv = (ImageView) findViewById(R.id.imageViewBullet24);
                break;
            case 24:
                iv = (ImageView) findViewById(R.id.imageViewBullet25);
                break;
            case 25:
                iv = (ImageView) findViewById(R.id.imageViewBullet26);
                break;
            case 26:
                iv = (ImageView) findViewById(R.id.imageViewBullet27);
                break;
            case 27:
                iv = (ImageView) findViewById(R.id.imageViewBullet28);
                break;
            case 28:
                iv = (ImageView) findViewById(R.id.imageViewBullet29);
                break;
            case 29:
                iv = (ImageView) findViewById(R.id.imageViewBullet30);
                break;
            case 30:
                iv = (ImageView) findViewById(R.id.imageViewBullet31);
                break;
            case 31:
                iv = (ImageView) findViewById(R.id.imageViewBullet32);
                break;
            case 32:
                iv = (ImageView) findViewById(R.id.imageViewBullet33);
                break;
            case 33:
                iv = (ImageView) findViewById(R.id.imageViewBullet34);
                break;
            case 34:
                iv = (ImageView) findViewById(R.id.imageViewBullet35);
                break;
        }

        if (iHide == HIDE_OBJ) {
            iv.setVisibility(View.INVISIBLE);
        } else if (iHide == SHOW_OBJ) {
            iv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the kill counter in the play layout, so it must be called only while that layout is
     * shown.
     */
    private void ChangeScoreText() {
        TextView tvScore = (TextView)findViewById(R.id.textViewKills);
        tvScore.setText(String.format("%d", iKills));
    }

    private void ChangeLevelText() {
        TextView tvLevel = (TextView)findViewById(R.id.textViewLevel);
        tvLevel.setText(String.format("%d", iLevel));
    }

    /**
     * Hides the four game-over views at the start of a round.
     */
    private void HideOverScreen() {
        ImageButton ibOver = (ImageButton)findViewById(R.id.imageButtonOverButton);
        ibOver.setVisibility(View.INVISIBLE);

        TextView tvScore = (TextView) findViewById(R.id.textViewOverScore);
        tvScore.setVisibility(View.INVISIBLE);

        TextView tvHi = (TextView) findViewById(R.id.textViewOverHiScore);
        tvHi.setVisibility(View.INVISIBLE);

        ImageView ivOver = (ImageView) findViewById(R.id.imageViewOverPrompt);
        ivOver.setVisibility(View.INVISIBLE);
    }


    /**
     * Fills in the round score and best score and shows the game-over views; the over button then
     * leads back to the menu through onClickFunctionButton.
     */
    private void ShowOverScreen() {
        ImageButton ibOver = (ImageButton)findViewById(R.id.imageButtonOverButton);
        ibOver.setVisibility(View.VISIBLE);

        TextView tvScore = (TextView)findViewById(R.id.textViewOverScore);
        tvScore.setText(String.format("%d", iKills));
        tvScore.setVisibility(View.VISIBLE);

        TextView tvHi = (TextView)findViewById(R.id.textViewOverHiScore);
        tvHi.setText(String.format("%d", iBestScore));
        tvHi.setVisibility(View.VISIBLE);

        ImageView ivOver = (ImageView)findViewById(R.id.imageViewOverPrompt);
        ivOver.setVisibility(View.VISIBLE);
    }



    /**
     * iPos must be SHOOTER_LEFT or SHOOTER_RIGHT to index the two-entry image array.
     */
    private void ChangeShooterImage(int iPos) {
        ImageView iv = (ImageView) findViewById(R.id.imageViewShooter);
        iv.setBackgroundResource(ShooterImageArray[iPos]);
    }

    /**
     * The saved y is applied again on each call, even though only x changes while dragging.
     */
    private void ChangeShooterPos() {
        ImageView iv = (ImageView) findViewById(R.id.imageViewShooter);
        iv.setX(fShooter_x);
        iv.setY(fShooter_y);
    }

    /**
     * MediaPlayer.create returns a prepared player, so start can be called on it right away;
     * looping is then turned on, so the track repeats until StopThemeSound.
     */
    private void PlayThemeSound() {

        if (ThemePlayer != null) {
            ThemePlayer.release();
            ThemePlayer = null;
        }

        Random rand = new Random();
        int index = rand.nextInt(ThemeSoundArray.length);

        ThemePlayer = MediaPlayer.create(this, ThemeSoundArray[index]);
        ThemePlayer.start();
        ThemePlayer.setLooping(true);
    }

    /**
     * Stops and releases the theme; null marks that no theme is playing, so PlayThemeSound and
     * onDestroy skip it.
     */
    private void StopThemeSound() {
        if (ThemePlayer != null) {
            ThemePlayer.stop();
            ThemePlayer.release();
            ThemePlayer = null;
        }
    }

    // Cycles through three players in turn for each new sound
    private void PlayMiscSound(int SoundIndex) {

        // Each call releases whatever the chosen player last played, so up to three effects can
        // overlap and a fourth cuts off the oldest. Example: calls 1, 2 and 3 use players 1, 2 and
        // 3, and call 4 releases player 1 and reuses it.
        if (iSoundPlayer == 0) {

            if (SoundPlayer1 != null) {
                SoundPlayer1.release();
                SoundPlayer1 = null;
            }

            SoundPlayer1 = MediaPlayer.create(this, MiscSoundArray[SoundIndex]);
            SoundPlayer1.start();

            iSoundPlayer++;
        }
        else if (iSoundPlayer == 1) {

            if (SoundPlayer2 != null) {
                SoundPlayer2.release();
                SoundPlayer2 = null;
            }

            SoundPlayer2 = MediaPlayer.create(this, MiscSoundArray[SoundIndex]);
            SoundPlayer2.start();

            iSoundPlayer++;
        }
        else {

            if (SoundPlayer3 != null) {
                SoundPlayer3.release();
                SoundPlayer3 = null;
            }

            SoundPlayer3 = MediaPlayer.create(this, MiscSoundArray[SoundIndex]);
            SoundPlayer3.start();

            iSoundPlayer = 0;
        }
    }

    /**
     * Same three-player rotation with its own counter, so shots never cut off menu or hit sounds.
     * At the fastest fire rate of one shot per 50 ms, each player is reused after 150 ms, which
     * cuts off longer shot sounds.
     */
    private void PlayShootSound() {

        Random rand = new Random();
        int index = rand.nextInt(ShootSoundArray.length);

        if (iShootPlayer == 0) {

            if (ShootPlayer1 != null) {
                ShootPlayer1.release();
                ShootPlayer1 = null;
            }

            ShootPlayer1 = MediaPlayer.create(this, ShootSoundArray[index]);
            ShootPlayer1.start();

            iShootPlayer++;
        }
        else if (iShootPlayer == 1) {

            if (ShootPlayer2 != null) {
                ShootPlayer2.release();
                ShootPlayer2 = null;
            }

            ShootPlayer2 = MediaPlayer.create(this, ShootSoundArray[index]);
            ShootPlayer2.start();

            iShootPlayer++;
        }
        else {

            if (ShootPlayer3 != null) {
                ShootPlayer3.release();
                ShootPlayer3 = null;
            }

            ShootPlayer3 = MediaPlayer.create(this, ShootSoundArray[index]);
            ShootPlayer3.start();

            iShootPlayer = 0;
        }
    }

    /**
     * Reads the system display metrics rather than the activity's, so it needs no context and can
     * be static; the value is in pixels.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Move period in ms for zombies, chosen by screen width so speed grows with the screen.
     * Example: width 480 gives 9 ms, nominally about 222 px per second; width 1080 gives 5 ms, 400
     * px per second.
     */
    private int GetScreenMoveTime() {
        int width = getScreenWidth();

        if (width <= 480)
            return 9;
        else if (width > 480 & width <= 768)
            return 7;
        else if (width > 768 & width <= 1080)
            return 5;
        else if (width > 1080)
            return 4;
        else
            return 9;
    }

    /**
     * Move period in ms for bullets, which move 6 px per tick. Example: width 720 falls in the 481
     * to 768 band and gives 3 ms, nominally 2000 px per second.
     */
    private int GetBulletMoveTime() {
        int width = getScreenWidth();

        if (width <= 480)
            return 4;
        else if (width > 480 & width <= 768)
            return 3;
        else if (width > 768 & width <= 1080)
            return 2;
        else if (width > 1080)
            return 1;
        else
            return 3;
    }
}
