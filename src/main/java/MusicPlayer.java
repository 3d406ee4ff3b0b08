/*
 * Wraps one media player for the MIDI resource shape.mid; play(0) starts it, and any other id does
 * nothing.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

public class MusicPlayer
{
    private Player player;
    
    public MusicPlayer()
    {
        try {
        	player = Manager.createPlayer( "/shape.mid" );
        } catch (Exception e) {
        	System.out.println("can't load");
        }
    }

    public void play(int id)
    {
        try {
        	switch(id) {
        	    case 0:
                    player.start();
                    break;
        	}
        } catch (Exception e) {
        	System.out.println("can't play");
        }
    }
}
