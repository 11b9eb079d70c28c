package unnamed;

/**
 * Holds no state, only the shared slot index below.
 */
public class Stage
{
    // Index of Actor.timerCount that marks an actor spawned by the hero
    public static final int ownerSlot = 0;
}
