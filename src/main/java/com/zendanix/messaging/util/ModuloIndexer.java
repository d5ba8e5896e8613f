package com.zendanix.messaging.util;

/**
 * Cycles an index through 0 to modulus-1. It starts unset, and a modulus of zero or less is forced
 * to 1, which pins every index at 0.
 */
public class ModuloIndexer
{
    /** No index value. **/
    static public int NO_VALUE = Integer.MIN_VALUE;

    /** The Modulus. **/
    private int modulus;
    
    /** The index. **/
    private int index;

    /**
    * Constructs a ModuloIndexer Object.
    * <br>
    * @param modulus Modulus.
    */
    public ModuloIndexer(int modulus)
    {
        // --- check Modulus
        if(modulus > 0)
            this.modulus = modulus;
        else
            this.modulus = 1;
        
        // Unset until the first increment, which yields 0. With modulus 3 the sequence is then 0,
        // 1, 2, 0.
        this.index = NO_VALUE;
    }

    /**
    * Gets the next Index and increments Index.
    * <br>
    * <bold>Do not override.</bold>
    * @return The next Index.
    */
    public int incrementAndGetIndex()
    {
        incrementIndex();
        return index;
    }

    /**
    * Increments the Index.
    * <br>
    * <bold>Do not override.</bold>
    */
    public void incrementIndex()
    {
        if(index == NO_VALUE)
        {
            index = 0;
        }
        else
        {
            // A negative index is folded back into range before stepping. For example, with
            // modulus 5, -7 becomes 2 and then 3.
            if(index < 0)
                setIndex(index);  // get in range

            index++;                
            index %= modulus;
        }
    }
    
    /**
    * Gets the current Index.
    * <br>
    * <bold>Do not override.</bold>
    * @return The current Index.
    */
    public int getIndex()
    {
        return index;
    }

    /**
    * Sets the Index.
    * <br>
    * <bold>Do not override.</bold>
    */
    public void setIndex(int newIndex)
    {
        // --- check index
        if(newIndex < 0)
            index = Math.abs(newIndex) % modulus;
        else
            index = newIndex % modulus ;
    }
}
