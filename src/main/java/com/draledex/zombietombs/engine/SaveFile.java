/*
 * Keeps level progress in a small binary file in the app's external files directory and mirrors it
 * in saveData. The file holds the format major, format minor, entry count and a flags byte, then
 * three bytes per entry: level id, unlock bits and state. load fills saveData from the file, or
 * from the manifest when storage is not mounted, and writes defaults when the file is missing or
 * its version differs. addFlags and setLevelFlag write the whole file at once through save, while
 * setLevelState changes memory only until the next save. Before load runs, count is 0, so every
 * lookup finds nothing.
 */
package com.draledex.zombietombs.engine;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SaveFile {

    /**
     * load overwrites these from the file header, and writeManifest from the manifest; save writes
     * them at the head of every file.
     */
    byte formatMajor = 1, formatMinor = 1, reserved = 0;
    SaveData saveData = new SaveData( this );
    /**
     * The file name never changes and is always resolved under getExternalFilesDir(null).
     */
    String fileName = new String( "manifest.dat" );

    /**
     * Writes a fresh save from the manifest: major, minor, unlocked count, a zero flags byte, then
     * three bytes per unlocked level (id, 1, 0). saveData is rebuilt to match. Returns whether the
     * file was written.
     */
    private boolean writeManifest( Context context, AssetManifest manifest ) {

        OutputStream stream = null;
        int unlockedCount = 0;
        int slot = 0;
        // When the manifest has no levels, the file is not touched and the method returns false.
        final LevelEntry[] levels = manifest.getAssets();
        if ( levels != null ) {

            File saveFile = new File( context.getExternalFilesDir( null ), fileName );

            try {
                // Opening a FileOutputStream truncates any existing file.
                stream = new FileOutputStream( saveFile );

                /* Set version from our default manifest */
                formatMajor = (byte) manifest.versionMajor;
                formatMinor = (byte) manifest.versionMinor;

                /* Write to file */
                stream.write( formatMajor );
                stream.write( formatMinor );

                /* Get count first */
                for( int i = 0; i < levels.length; i++ ) {
                    if ( levels[i].unlocked ) { unlockedCount++; }
                }

                /* Write count to stream */
                stream.write( (byte) unlockedCount );

                /* Write reserved */
                stream.write( (byte) 0 );

                /* Reinitialise save data */
                saveData.count = unlockedCount;
                saveData.levelIds = new byte[unlockedCount];
                saveData.unlocked = new byte[unlockedCount];
                saveData.states = new byte[unlockedCount];

                // A second pass fills slots in manifest order: unlocked levels at indices 0 and 2
                // go to slots 0 and 1.
                for( int i = 0; i < levels.length; i++ ) {
                    if ( levels[i].unlocked ) {
                        stream.write( (byte) levels[i].levelId );
                        stream.write( (byte) 1 );
                        saveData.levelIds[slot] = (byte) levels[i].levelId;
                        saveData.unlocked[slot] = 1;
                        saveData.states[slot] = 0;
                        /* reserved0 */ stream.write( (byte) 0 );
                        slot++;
                    }
                }

                // The finally block closes the stream again, which also covers paths where an
                // exception skipped this close.
                stream.close();
                return true;

            } catch ( FileNotFoundException e ) {
                // Write failures are logged, and the caller gets false.
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                close( stream );
            }
        }
        return false;
    }

    /**
     * Accepts null, and logs any close failure instead of throwing it.
     */
    private static void close( Closeable stream ) {

        try {
            if ( stream != null ) { stream.close(); }
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    public final byte getFlags() {

        return saveData != null ? saveData.flags : (byte) 0;
    }

    /**
     * Linear search by level id; an id not found gives state 0.
     */
    public final byte getLevelState( final int levelId ) {

        int i;
        byte state = 0;

        for( i = 0; i < saveData.count; i++ ) {
            if ( saveData.levelIds[i] == levelId ) {
                state = saveData.states[i];
                break;
            }
        }

        return state;
    }

    /**
     * ORs the bits into the stored flags and writes the file right away.
     */
    public final void addFlags( byte flags, Context context ) {

        if ( saveData != null ) {
            saveData.flags |= flags;
            save( context );
        }
    }

    /**
     * Rewrites the whole file from saveData. When storage is not mounted, nothing is written and
     * no error is reported.
     */
    public final void save( Context context ) {

        final String state = Environment.getExternalStorageState();
        // Either mounted state passes the check, and any open or write failure is only logged.
        boolean extOK = Environment.MEDIA_MOUNTED.equals( state ) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) ? true : false;

        if ( extOK ) {

            File saveFile = new File( context.getExternalFilesDir( null ), fileName );

            OutputStream stream = null;

            try {
                stream = new FileOutputStream( saveFile );
                stream.write( formatMajor );
                stream.write( formatMinor );
                // write(int) keeps the low 8 bits of the count.
                stream.write( saveData.count );
                stream.write( saveData.flags );

                for ( int i = 0; i < saveData.count; i++ ) {
                    stream.write( saveData.levelIds[i] );
                    stream.write( saveData.unlocked[i] );
                    stream.write( saveData.states[i] );
                }

                stream.close();

            } catch ( FileNotFoundException e ) {
                e.printStackTrace();
            } catch ( IOException e ) {
                e.printStackTrace();
            } finally {
                close( stream );
            }
        }
    }

    /* Levels missing from the save data count as having the flag */
    public final boolean hasLevelFlag( int levelId, byte flag ) {

        boolean success = true;
        int i = 0;

        while ( i < saveData.count ) {

            if ( saveData.levelIds[i] == levelId ) {

                // Flag 1 requires the unlock bit to be set; any other flag requires its bits to be
                // clear. For example, unlock byte 1 with flag 2 gives true, and byte 3 with flag 2
                // gives false.
                if ( flag == 1 ) {
                    if ( ( saveData.unlocked[i] & flag ) == 0 ) {
                        success = false;
                    }
                } else if ( ( saveData.unlocked[i] & flag ) != 0 ) {
                    success = false;
                }

                break;
            }

            i++;
        }

        return success;
    }

    /**
     * Returns true whenever the level is found, even when nothing changes. Flag 1 clears bit 0
     * only if it is set (byte 3 becomes 2) and saves only then. Any other flag is ORed in and
     * always saved (byte 1 with flag 2 becomes 3).
     */
    public final boolean setLevelFlag( int levelId, byte flag, Context con ) {

        int i = 0;
        boolean success = false;

        while ( i < saveData.count ) {

            if ( saveData.levelIds[i] == levelId ) {

                if ( flag == 1 ) {
                    if ( ( saveData.unlocked[i] & 1 ) == 1 ) {
                        saveData.unlocked[i] ^= 1;
                        save( con );
                    }

                } else {
                    saveData.unlocked[i] |= flag;
                    save( con );
                }

                success = true;
                break;
            }

            i++;
        }

        return success;
    }

    /**
     * Fills saveData from the file, or from the manifest when storage is unavailable. Writes
     * defaults when no file exists or its version differs. After a version mismatch, the result is
     * whether the old file could be deleted and the defaults written.
     */
    public final boolean load( AssetManifest manifest, Context context ) {

        boolean success = false;
        int count = 0;
        final LevelEntry[] levels = manifest.getAssets();

        if ( levels != null ) {

            final String storageState = Environment.getExternalStorageState();

            // Same storage check as in save.
            boolean extOK = Environment.MEDIA_MOUNTED.equals( storageState ) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals( storageState ) ? true : false;

            /* FAIL SAFE */
            if ( ! extOK ) {

                /* Get count first */
                for ( int i = 0; i < levels.length; i++ ) {
                    if ( levels[i].unlocked == true ) { count++; }
                }

                /* Reinitialise save data */
                saveData.count = count;
                saveData.flags = 0;
                saveData.levelIds = new byte[count];
                saveData.unlocked = new byte[count];
                saveData.states = new byte[count];

                /* Sync 'unlocked' state to manifest. */
                int index = 0;

                for( int i = 0; i < levels.length; i++ ) {
                    if ( levels[i].unlocked == true ) {
                        saveData.levelIds[index] = (byte) levels[i].levelId;
                        saveData.unlocked[index] = 1;
                        // This fallback sets each state to 1, while the defaults written by
                        // writeManifest store state 0.
                        saveData.states[index] = 1;
                        index++;
                    }
                }

                success = true;

            /* NORMAL OPERATION */
            } else {

                /* Open save file for reading */
                File saveFile = new File( context.getExternalFilesDir( null ), fileName );

                if ( saveFile.exists() ) {

                    InputStream stream = null;

                    try {

                        stream = new FileInputStream( saveFile );
                        // read returns 0 to 255, or -1 at end of file, and the byte cast keeps the
                        // low 8 bits.
                        formatMajor = (byte) stream.read();
                        formatMinor = (byte) stream.read();

                        /* Check version */
                        if ( manifest.versionMajor != formatMajor || manifest.versionMinor != formatMinor ) {
                            // A difference in either version number discards the file; the result
                            // is true only if both the delete and the rewrite succeed.
                            success = saveFile.delete();
                            success &= writeManifest( context, manifest );
                            // Returning inside the try still runs the finally block, which closes
                            // the stream.
                            return success;
                        }

                        // The count is read as a signed byte, and a zero count leaves success
                        // false.
                        count = (byte) stream.read();

                        if ( count != 0 ) {
                            // The flags byte is read only when the count is nonzero.
                            byte flags = (byte) stream.read();
                            saveData.count = count;
                            saveData.flags = flags;
                            saveData.levelIds = new byte[count];
                            saveData.unlocked = new byte[count];
                            saveData.states = new byte[count];

                            for ( int i = 0; i < count; i++ ) {
                                saveData.levelIds[i] = (byte) stream.read();
                                saveData.unlocked[i] = (byte) stream.read();
                                saveData.states[i] = (byte) stream.read();
                            }

                            stream.close();

                            success = true;

                        } else {
                            /* Empty save data: report it and fail */
                            new IOException( "NVRAM Error 1" ).printStackTrace();
                        }

                    /* A failure while reading still reports success */
                    } catch ( FileNotFoundException e ) {
                        success = true;
                        e.printStackTrace();
                    } catch ( IOException e ) {
                        // If the loop fails partway, saveData already holds the new count and
                        // arrays, with the unread slots left at zero.
                        success = true;
                        e.printStackTrace();
                    } finally {
                        close( stream );
                    }

                /* No save file yet, so create fresh one with default unlock data */
                } else {

                    // With no file present, the result is whether the defaults could be written.
                    success = writeManifest( context, manifest );
                }

            }

        }

        return success;
    }

    /**
     * Changes memory only, so save must be called to keep the new state. An unknown level id is
     * ignored.
     */
    public final void setLevelState( final int levelId, byte state ) {

        int i;

        for( i = 0; i < saveData.count; i++ ) {
            if ( saveData.levelIds[i] == levelId ) {
                saveData.states[i] = state;
                break;
            }
        }
    }
}
