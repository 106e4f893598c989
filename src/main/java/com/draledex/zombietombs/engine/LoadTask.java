/*
 * The body of AsyncLoader's thread. It waits three seconds, loads the world at path, then reloads
 * sounds; result holds LOAD_OK until loadWorld returns.
 */
package com.draledex.zombietombs.engine;

public final class LoadTask implements Runnable  {

    final AsyncLoader owner;

    GameWorld loader = null;
    String path = null;
    boolean async = false;
    /**
     * AsyncLoader.getResult reads this only after the thread has ended.
     */
    public LoadResult result;

    public LoadTask( AsyncLoader _owner, GameWorld _loader, String _path, boolean _async ) {

        owner = _owner;
        result = LoadResult.LOAD_OK;
        loader = _loader;
        path = _path;
        async = _async;

    }

    @Override
    public final void run() {

        try {
            // An interrupt cuts the wait short and is logged, and the load still runs afterwards.
            Thread.sleep( 3000 );
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        }

        result = loader.loadWorld( path );

        loader.reloadSounds();

    }

}
