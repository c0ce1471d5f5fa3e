/*
 * Loads each MIDI track into its own player when constructed, leaving a slot empty if the resource
 * can't be read or prepared. playTrack always calls stop first, so at most one track sounds at a
 * time, and then starts the chosen track looping only while soundOption is 0. stop forgets the
 * current player after halting it, so a second stop does nothing.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The music: three MIDI tracks, /snd/0.mid to /snd/2.mid, one played at a time and looped while
 * sound is on.
 */
public class SoundManager
{
    // 0 sound on, 1 sound off
    public static byte soundOption;
    private static Player[] tracks = new Player[3];
    private static Player current;

    public SoundManager()
    {
        for (int i = 0; i < tracks.length; i++)
        {
            try
            {
                tracks[i] = Manager.createPlayer(Level.openResource(getClass(), "/snd/" + i + ".mid"), "audio/midi");
                tracks[i].realize();
            }
            catch (IOException e)
            {
                System.out.println("track " + i + " unreadable");
            }
            catch (MediaException e)
            {
                System.out.println("track " + i + " unplayable");
            }
        }
    }

    public static void playTrack(int n)
    {
        stop();
        // With sound off or an unloaded track, the music simply falls silent after the stop above.
        if (soundOption != 0 || tracks[n] == null)
        {
            return;
        }
        try
        {
            current = tracks[n];
            // A loop count of -1 makes the MIDP player repeat the track without end.
            current.setLoopCount(-1);
            current.start();
        }
        catch (MediaException e)
        {
            System.out.println("track " + n + " not started");
        }
    }

    public static void stop()
    {
        if (current == null)
        {
            return;
        }
        try
        {
            current.stop();
        }
        catch (MediaException e)
        {
            System.out.println("track not stopped");
        }
        current = null;
    }
}
