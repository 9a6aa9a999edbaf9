import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 背景音乐的播放与音量
public final class MenuController{
	public int volume, track = -1;
	// Resource of each track, by its index
	public String[] sources;
	private Player player;

	// One track for each index up to the menu's, menuTrack
	public MenuController(GameScreen screen){
		// The array has menuTrack + 1 entries, so the indexes run from 0 to menuTrack.
		sources = new String[screen.menuTrack + 1];
		for (int i = 0; i < sources.length; i++)
			sources[i] = "/music/" + i + ".wav";
	}

	/**
	 * Keeps the playing track at the current volume. A stopped player is started again while the
	 * sound is on.
	 */
	public final void update(boolean on){
		// With the sound off the player is kept but not touched.
		if (player == null || !on)
			return;
		try{
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			// The level is set only when it differs, so most calls leave the control alone.
			if (control != null && control.getLevel() != volume)
				control.setLevel(volume);
			// This also restarts a track that stopped, for example after a pause.
			if (player.getState() != Player.STARTED)
				player.start();
		} catch (Exception e){}
	}

	/**
	 * Plays the track in a loop and returns whether it plays. With release the current player is
	 * closed first; without it a playing track is kept.
	 */
	public final boolean play(int index, String source, boolean release){
		if (release)
			stop();
		else if (player != null)
			return true;
		// track is set before the player is made, so it holds index even if creation fails.
		track = index;
		try{
			player = Manager.createPlayer(getClass().getResourceAsStream(source), "audio/x-wav");
			// A loop count of -1 repeats the track without end.
			player.setLoopCount(-1);
			player.realize();
			// Applies the volume and starts playing.
			update(true);
			return true;
		} catch (Exception e){
			// On failure the player is null, so update does nothing until the next play.
			player = null;
			return false;
		}
	}

	// Closes the player; the sound is off afterwards, so it returns false.
	public final boolean stop(){
		if (player != null){
			player.close();
			player = null;
		}
		return false;
	}
}
