/* =========================================================================
   Base class that sets up a common set of default values.
   ========================================================================= */

class StateNode
{
    int level;        //level of this object
    boolean enabled = true; //is the object enabled
    boolean paused = false; //is the object paused


    void setIndex(int newIndex)
    {
    }

    void setCount(int totalCount)
    {
    }


    void reset()
    {
    }

    int getIndex()
    {
        return -1;
    }


    void setLevel2(int newlevel)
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
