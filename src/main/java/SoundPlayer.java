/*
 * Wraps WAV bytes in a Nokia Sound object and plays it. Each player records itself in the owner's
 * playingSound field, so starting one first stops whichever player was last recorded there.
 */
import com.nokia.mid.sound.Sound;

public class SoundPlayer
{
	protected Sound      sound;
	private   GameCanvas owner;
	private   byte[]     data;
	
	protected SoundPlayer(GameCanvas host, String soundName, int id )
    {
        owner = host;
		ResourceReader reader = owner.loadRaw(soundName);

		// When loadRaw returns null, sound stays null, which isSoundMissing reports.
		if(reader == null) return;

		data  = reader.data;
        sound = new Sound(data, Sound.FORMAT_WAV);
    }

    public SoundPlayer(GameCanvas host, byte soundData[])
    {
        owner = host;
        data = soundData;
        sound = new Sound(data, Sound.FORMAT_WAV);
    }

	public boolean isSoundMissing() { return (sound == null); }
    
	public final void playOnce() { play(1); }

	public void play(int loop)
	{
		if(owner.playingSound != null) owner.playingSound.stop();
		// A loop count of -1 is passed to Sound.play as 0.
		sound.play((loop == -1) ? 0 : loop);
		owner.playingSound = this;
	}

	public void stop()
	{
		sound.stop();
		owner.playingSound = null;
	}
}
