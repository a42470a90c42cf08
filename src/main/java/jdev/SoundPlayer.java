package jdev;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Wrapper around MIDP javax.microedition.media handling WAV/MID/AMR/MP3 playback.
 * <p>
 * Usage: construct once with the target platform string,
 * then call {@link #createPlayer(InputStream, String, int)} or
 * {@link #loadPlayer(String, int)} to get a {@link Player}, {@link #play(Player)}
 * to start it, {@link #stop(Player)} to stop, {@link #close(Player)} / {@link #release(Player)}
 * to free it.
 */
public class SoundPlayer {

    /** Running platform id; on "NOKIA" players are not deallocated on release. */
    public String platform;
    /** MIME type per sound format index: 0=WAV, 1=MID, 2=MP3, 3=AMR. */
    public final String[] mimeTypes;

    {
        // Index order matters: createPlayer and loadPlayer pick entries by these fixed positions.
        mimeTypes = new String[]{ "audio/x-wav", "audio/midi", "audio/mpeg", "audio/amr" };
    }

    /**
     * @param aPlatform name of the running platform; "NOKIA" skips deallocation on release.
     */
    public SoundPlayer( String aPlatform ) {
        platform = aPlatform;
    }

    /** Wrap a byte array as a ByteArrayInputStream, or null if anything goes wrong. */
    public InputStream toStream( byte[] data ) {
        try {
            return new ByteArrayInputStream( data );
        } catch ( Exception e ) {
            return null;
        }
    }

    /**
     * Build (but don't start) a Player from an in-memory stream.
     * @param stream  source stream; returns null if it's null.
     * @param ext     one of "wav","mid","mp3","amr".
     * @param loops   loop count (1 = play once, -1 = forever).
     */
    public Player createPlayer( InputStream stream, String ext, int loops ) {
        if ( stream == null ) {
            return null;
        }
        Player p = null;
        try {
            if ( ext.equals( "mid" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[1] );
            } else if ( ext.equals( "wav" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[0] );
            } else if ( ext.equals( "mp3" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[2] );
            } else if ( ext.equals( "amr" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[3] );
            } else {
                return null;
            }
        } catch ( Exception e ) {
            return null;
        }
        // Reached only when p was created; every failure path has already returned null.
        p.setLoopCount( loops );
        return p;
    }

    /**
     * Load a Player directly from a classpath resource. The extension is pulled
     * from the file name (e.g. "sound21.mid" -> "mid").
     * @param name   resource path.
     * @param loops  loop count (1 = play once, -1 = forever).
     */
    public Player loadPlayer( String name, int loops ) {
        Player p = null;
        try {
            // A missing resource gives a null stream; Manager then throws and this method returns
            // null.
            InputStream stream = getClass().getResourceAsStream( name );
            // The extension runs from the first dot to the end, so "a.b.mid" gives "b.mid" and
            // yields null.
            String ext = name.substring( name.indexOf( '.' ) + 1, name.length() );
            if ( ext.equals( "mid" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[1] );
            } else if ( ext.equals( "wav" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[0] );
            } else if ( ext.equals( "mp3" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[2] );
            } else if ( ext.equals( "amr" ) ) {
                p = Manager.createPlayer( stream, mimeTypes[3] );
            } else {
                return null;
            }
        } catch ( Exception e ) {
            return null;
        }
        p.setLoopCount( loops );
        return p;
    }

    /** Start playback if not already started. */
    public void play( Player p ) {
        try {
            if ( p.getState() != Player.STARTED ) {
                p.start();
            }
        } catch ( Exception e ) {
        }
    }

    /** Stop playback if currently running. */
    public void stop( Player p ) {
        try {
            if ( p.getState() == Player.STARTED ) {
                p.stop();
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Stop the player if running and, unless the platform is "NOKIA",
     * deallocate it.
     */
    public void release( Player p ) {
        try {
            if ( p.getState() == Player.STARTED ) {
                p.stop();
            }
            // Throws NullPointerException if platform is null, which is caught and printed here.
            if ( !platform.equals( "NOKIA" ) ) {
                p.deallocate();
            }
        } catch ( Exception e ) {
            System.out.println( e );
        }
    }

    /** Stop and fully close a player. */
    public void close( Player p ) {
        try {
            // release stops and may deallocate first; close still runs when deallocation is
            // skipped.
            release( p );
            p.close();
        } catch ( Exception e ) {
        }
    }

    /** Restart a prefetched player from the beginning. */
    public void resume( Player p ) {
        // Only a PREFETCHED player restarts; a STARTED or closed one is left alone.
        if( (p!=null)&&(p.getState()==Player.PREFETCHED) ){
            try {
                // setMediaTime may not accept -1 on every device; a MediaException is only
                // printed.
                p.setMediaTime(-1);
                p.start();
            } catch (MediaException e) {
                e.printStackTrace();
                System.out.println( e );
            }
        }
    }
}
