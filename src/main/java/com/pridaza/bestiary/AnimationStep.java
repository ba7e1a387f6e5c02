/*
 * Contract for a stepped animation switch: stop, retarget, advance by time.
 */
package com.pridaza.bestiary;

interface AnimationStep
{
    void stop();
    
    boolean advance(final long currentTime);
    
    void setTarget(final int target);
}
