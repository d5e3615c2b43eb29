import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI sounds through MMAPI. Sounds are numbered in the order play first names
 * them, and playSfx takes that number. A sound that cannot be played is skipped.
 */
public final class SoundPlayer {
    private String[] names = new String[0];
    private Player[] players = new Player[0];
    private int count;

    /** Makes room for count sounds. */
    public final void init(int count) {
        // Earlier names are forgotten, so numbering starts again from 0.
        names = new String[count];
        players = new Player[count];
        this.count = 0;
    }

    /** Plays the named sound (name.mid) at volume 0..100 from the given media time in microseconds. */
    public final void play(String name, int volume, int fromMicros) {
        int i = 0;
        // Numbers follow the order in which play first named each sound.
        while (i < count && !names[i].equals(name)) {
            ++i;
        }
        if (i == count) {
            if (count == names.length) {
                // When every slot is taken, a new name is not played at all.
                return;
            }
            // The name keeps its number even if its sound then fails to play.
            names[count++] = name;
        }
        start(i, volume, fromMicros);
    }

    /** Plays sound number group at full volume from its start. */
    public final void playSfx(int group) {
        if (group < count) {
            start(group, 100, 0);
        }
    }

    private void start(int i, int volume, long fromMicros) {
        // A player that has played to its end may not start again: a new one is tried once, and
        // then the sound is skipped, as on a phone without sound.
        for (int attempt = 0; attempt < 2; ++attempt) {
            try {
                if (players[i] == null) {
                    InputStream in = getClass().getResourceAsStream("/" + names[i] + ".mid");
                    players[i] = Manager.createPlayer(in, "audio/midi");
                    players[i].realize();
                    players[i].prefetch();
                }
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume);
                }
                // The media time is in microseconds.
                players[i].setMediaTime(fromMicros);
                players[i].start();
                return;
            } catch (Exception e) {
                // Dropping the player makes the next attempt create a new one.
                players[i] = null;
            }
        }
    }

    /** Stops whatever plays. */
    public final void stop() {
        for (int i = 0; i < count; ++i) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                }
            } catch (Exception e) {
                // A player that fails to stop is dropped and made anew on its next play.
                players[i] = null;
            }
        }
    }
}
