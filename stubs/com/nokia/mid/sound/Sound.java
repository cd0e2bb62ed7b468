// Stand-in for the Nokia UI API's Sound, which no registry serves: a silent device that keeps the
// members the game calls.
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_WAV = 5;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
	}

	public void stop()
	{
	}
}
