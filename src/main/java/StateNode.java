/* =========================================================================
   Base class that sets up a common set of default values.
   ========================================================================= */

class StateNode
{
    int playerCount;        //number of loaded sounds
    boolean enabled = true; //is the object enabled
    boolean available = false; //can sounds be played


    /**
     * These are empty defaults, so subclasses override only the sound methods they support.
     */
    void loadSounds(int newIndex)
    {
    }

    void play(int index)
    {
    }


    void stopSounds()
    {
    }

    int playingIndex()
    {
        // A return of -1 means no sound is playing.
        return -1;
    }


    void setVolume(int volume)
    {
    }

    /* ==========================================================================
       This method sets the enabled status of the object.
       ========================================================================== */
    void setEnabled(boolean b)
    {
        enabled = b;
    }

}  /* END OF CLASS */
