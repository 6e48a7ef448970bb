/*
 * Plays one sound resource at a time through a single shared Player, choosing the MIME type from
 * the file extension. setTracks must run first to supply the file names; playTrack loads a track
 * only when its index differs from the loaded one, and otherwise replays the track already loaded.
 * update is meant to be called periodically: it applies volume changes, then any pending play or
 * stop request, and otherwise starts track 0 or 1 depending on quiet mode, the music setting, the
 * game state and whether the versus screen is showing. Each method that takes a data argument acts
 * only when it is 0.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Player (music) Class used for playing music
 */
public final class MusicPlayer implements PlayerListener {
    static private MusicPlayer mp = null;   // player controller

    public static Player player=null;                  // player itself

    public static int volume = 100;                // player volume
    
    private static VolumeControl vc=null;   // volume control interface
                
    public static boolean enabled=true;          // sound enabled or not
    public static int defaultVolume = volume;    // default sound volume replacement
    private static final String [][] mimeTypes = new String [][] {
          {".amr", "audio/amr"},
          {".mid", "audio/midi"}
    };                                      // mime types of supported files
    
    /**
     * -1 means no track is loaded.
     */
    public static int currentIndex = -1;         // index of current loaded sound
    public static int trackCount = 0;       // number of sounds
    private static String[] tracks=null;           // sound file names
    
    /**
     * -2 means nothing is pending, -1 a pending stop, and any other value a track index for update
     * to play.
     */
    private static int pendingActionID = -2;
    /**
     * update applies this whenever it differs from defaultVolume; setVolume keeps both equal.
     */
    public static int savedVolume = defaultVolume;
    
    public static boolean isLooped = false;
    
    static public void setTracks(int data, String [] tracksList) {
        switch (data) {
            case 0: {
                    tracks = tracksList;
                    trackCount = tracks.length;
                                        
                    if (mp==null) {
                        mp = new MusicPlayer();
                    }                    
                    // Resetting to -1 makes the next playTrack load from the new list even when it
                    // asks for the same index.
                    currentIndex = -1;
                    break;
                }
        }
    }
    
    private static boolean loadTrack(int track) {
        // Free old player resources
        if (player!=null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;                
            } catch (MediaException ex) {
            } catch (Exception ex) {
            }
        }
        vc = null;          // drop old volume control interface
        // prepare variables
        String mimeType = null;
        InputStream is = null;
        
        try {
            // get mime type
            for (int i=0; i<mimeTypes.length; i++) {
                // Every extension is checked and the last match wins; names ending in neither .amr
                // nor .mid are rejected below.
                if (tracks[track].endsWith(mimeTypes[i][0])) {
                    mimeType = mimeTypes[i][1];
                }
            }
            // if type is recognized, then load sound
            if (mimeType != null) {
                // Class.getResourceAsStream resolves names without a leading / relative to the
                // package of the application's class.
                if( (is = Application.instance.getClass().getResourceAsStream(tracks[track])) == null ) {
                    return false;
                }
                
                player = Manager.createPlayer(is, mimeType);
                if (player != null) {
                    // realize comes before getControl; getControl returns null when the device
                    // offers no VolumeControl, which is why vc is checked before use.
                    player.realize();
                    // Finally get VolumeControl to control volume
                    vc = (VolumeControl) player.getControl("VolumeControl");                    
                    player.prefetch();
                }    
            } else {
                return false;
            }
        } catch (MediaException ex) {
        } catch (Exception ex) {
        }        
        if (player == null && is != null) {
            // no player took the stream
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        // Exceptions from createPlayer, realize or prefetch are swallowed, so this line is also
        // reached when player is null and the track still counts as loaded.
        currentIndex = track;
        return true;
    }

    /**
     * Close the player and release it
     */
    public static void shutdown() {
        if (player!=null) {
            try {
                player.stop();
                player.close();
                player = null;                
            } catch (MediaException ex) {
            } catch (Exception ex) {                
            }
        }
        // drop reference to volume control interface (it dies with player)
        vc = null;
        // With the index reset, the next playTrack reloads from the resource instead of
        // restarting.
        currentIndex = -1;
        // prompt garbage collector to clear unused objects
        Application.collectGarbage();
    }

    static public void playTrack(int data, int track, boolean looped) {
        if (!enabled) {
            return;
        }
        switch (data) {
            case 0: {
                    try {
                        
                        // For the same index, a track that is playing is left alone, and a stopped
                        // one is rewound to the start and played again.
                        if (track != currentIndex) {                            
                            if (loadTrack(track)==false) {
                                return;
                            }
                        } else {
                            if (player.getState()==Player.STARTED) {
                                return;
                            } else {
                                player.stop();
                                player.setMediaTime(0);
                            }
                        }
                        
                        // A loop count of -1 repeats without end; 1 plays once.
                        player.setLoopCount(looped?-1:1);
                        if (vc != null) {
                            // Each start reapplies defaultVolume, since a freshly loaded track has
                            // a new VolumeControl.
                            vc.setLevel(defaultVolume);
                        }
                        player.start();                        
                    } catch (MediaException ex) {                    
                    } catch (Exception ex) {
                    }
                    break;
                }
        }
    }
    /**
     * Stop any sound playback (no matter what is playing)
     * @param data sound pack ID; only 0 is handled
     */
    static public void stopPlayback(int data) {
        switch (data) {
            case 0: {
                    shutdown();
                    break;
                }
        }
    }

    static public void setVolume(int data, int volume) {
        switch (data) {
            case 0: {
                    // All three volume fields get the same value, so update then finds no
                    // difference to apply.
                    defaultVolume = volume;
                    savedVolume = volume;
                    MusicPlayer.volume = volume;
                    if (vc != null) {
                        vc.setLevel(defaultVolume);
                    }
                    break;
                }
        }
    }

    static public void setEnabled(boolean enabled) {
        MusicPlayer.enabled = enabled;
        // Disabling stops and releases the player, and playTrack returns at once until sound is
        // enabled again.
        if (!MusicPlayer.enabled) {
            stopPlayback(0);
        }
    }

    
    public final void playerUpdate(Player player, String event, Object eventData) {
    }
    
    /**
     * Applies a changed volume and any pending play or stop request;
     * otherwise starts the theme track that fits the current game state and screen
     */
    static public void update() {
        if (savedVolume != defaultVolume) {
            setVolume(0, savedVolume);
        }
        if ( pendingActionID == -1 ) {
            stopPlayback(0);
            pendingActionID = -2;
            return;
        }
        if ( pendingActionID != -2 ) {
            playTrack(0, pendingActionID, isLooped );
            pendingActionID = -2;
            return;
        }
        
        // Track 0 loops while music is allowed, the state is below 2 and the versus screen is not
        // current; the currentIndex check skips the call once it is loaded.
        if (!Metrics.quietMode && MainMenuCanvas.musicOn && currentIndex!=0 && GameApp.state < 2 && ScreenManager.currentScreen != MainMenuCanvas.versusScreen) {
            playTrack(0, 0, true);
            return;
        }
        // The same rule selects track 1 while the versus screen is current.
        if ( !Metrics.quietMode && MainMenuCanvas.musicOn && currentIndex!=1 && GameApp.state < 2 && ScreenManager.currentScreen == MainMenuCanvas.versusScreen)
        {
            playTrack(0, 1, true);
            return;
        }
    }
    
}
