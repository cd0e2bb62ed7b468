/*
 * Wraps a MIDI track, loaded from the host as raw bytes, in an MMAPI Player. loop stops the player
 * registered in host.playingMusic. createPlayer then builds a new player from the track bytes,
 * realizes it, sets the loop count, prefetches and starts it, registers this instance on the host
 * and sets volume 50. stopAndDetach releases the player and clears the host reference.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource through a Player, and uses host.playingMusic to hold the track that is
 * playing now.
 */
public class MusicPlayer
    {

        /**
         * track is null when loadRaw finds nothing; isTrackMissing reports that, and createPlayer
         * then fails inside its first try.
         */
        protected MusicPlayer( GameCanvas canvas, String musicName )
        {
            host = canvas;
            track = host.loadRaw(musicName);
        }

        public boolean isTrackMissing()
        {
            return track == null;
        }

        /**
         * MMAPI volume levels run 0 to 100. Nothing happens before a player exists, and any
         * failure is ignored.
         */
        public void setVolume( int value )
        {
            if( player != null )
            {
                try
                {
                    VolumeControl volumeControl = (VolumeControl)player.getControl( "VolumeControl" );
                    if( volumeControl != null )
                    {
                        volumeControl.setLevel( value );
                    }
                }
                catch( Throwable e )
                {
                }
            }
        }

        /**
         * Stops whatever track host.playingMusic holds before building a new player, so only one
         * track plays at a time.
         */
        public void loop( int count )
        {
            try
            {
                loopCount = count;
                MusicPlayer playing = host.playingMusic;
                if( playing != null )
                {
                    // If this instance is the one registered, its own player is released here
                    // before createPlayer replaces it.
                    playing.stopAndDetach();
                }
            }
            catch( Exception ex )
            {
            }
            createPlayer();
        }

        public void createPlayer()
        {

                // Each step has its own try, so one failure does not skip the later steps. If
                // creation fails, player is not reassigned and the remaining calls on it throw and
                // are caught.
                try
                {
                    player = Manager.createPlayer( new ByteArrayInputStream( track.data, 0, track.getLength() ), "audio/midi" );
                }
                catch( Exception ex )
                {
                }
                try
                {
                    player.realize();
                }
                catch( Exception ex )
                {
                }
                try
                {
                    // This comes before start because MMAPI rejects setLoopCount on a started
                    // player; a count of -1 loops indefinitely.
                    player.setLoopCount( loopCount );
                }
                catch( Exception ex )
                {
                }
                try
                {
                    player.prefetch();
                }
                catch( Exception ex )
                {
                }
                try
                {
                    player.start();
                }
                catch( Exception ex )
                {
                }
                // The instance is registered even when a step above failed.
                host.playingMusic = this;
                setVolume( 50 );

        }
        public void releasePlayer()
        {

                // Each call is guarded separately, and player is set to null at the end whatever
                // happened.
                try
                {
                    player.stop();
                }
                catch( Exception ex )
                {
                }
                try
                {
                    player.close();
                }
                catch( Exception ex )
                {
                }
                try
                {
                    player.deallocate();
                }
                catch( Exception ex )
                {
                }
                player = null;

        }
        public void stopAndDetach()
        {
            releasePlayer();
            // Clears the host reference unconditionally, even when another instance is registered
            // there.
            host.playingMusic = null;
        }
        protected Player player;
        private GameCanvas host;
        private ResourceReader track;
        private int loopCount;
    }
