package com.th.ringtone.maker.viewpager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.th.ringtone.maker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.RingtoneBrowserFragment;
import unnamed.RingtoneListFragment;

/**
 * The control screen: the phone-storage list and the SD-card list as two pages, playing through
 * the one player held here.
 */
public class ControlActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PAUSED = 2;
    /**
     * The state is static, so it is shared by every instance and outlives the activity.
     */
    public static int playerState = STATE_IDLE;

    public MediaPlayer mediaPlayer;

    private ViewPager pager;
    private RingtoneListFragment listPage;
    private RingtoneBrowserFragment browserPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_activity);
        listPage = new RingtoneListFragment(this);
        browserPage = new RingtoneBrowserFragment(this);
        pager = (ViewPager) findViewById(R.id.control_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 0 is the list and page 1 is the browser; startEditing relies on this order.
                // The same two instances are always returned.
                return position == 0 ? listPage : browserPage;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        // A swipe does not pause the page it leaves, so playback stops here.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stops the player before clearing the pages' playing marks.
                stopPlayer();
                listPage.clearPlaying();
                browserPage.clearSelection();
            }
        });
    }

    /**
     * Must run before playFile, which uses the player without a null check. The player is created
     * only once.
     */
    public void resetPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Throws when the file cannot be opened or played; the page then shows its message.
     */
    public void playFile(String path) throws IOException {
        // reset() returns the player to idle from any state, which setDataSource requires.
        mediaPlayer.reset();
        // The descriptor may be closed once setDataSource returns, so the stream is closed here.
        try (FileInputStream in = new FileInputStream(new File(path))) {
            mediaPlayer.setDataSource(in.getFD());
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // prepare() is synchronous and blocks until the file is ready.
        mediaPlayer.prepare();
        mediaPlayer.start();
        // Set only when start() returns; a thrown exception leaves the state unchanged.
        playerState = STATE_PLAYING;
    }

    /**
     * The player is kept (reset), so the pages can still ask it whether it plays.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        playerState = STATE_IDLE;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The editor choice of the page on screen: true opens its full editor, false the simple one.
     */
    public void startEditing(boolean fullEditor) {
        if (pager.getCurrentItem() == 0) {
            if (fullEditor) listPage.openRingtoneEditor();
            else listPage.openSimpleEditor();
        } else {
            if (fullEditor) browserPage.editRingtone();
            else browserPage.openSimpleEditor();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a file both pages drop their playing or selected marks.
        playerState = STATE_IDLE;
        listPage.clearPlaying();
        browserPage.clearSelection();
    }
}
