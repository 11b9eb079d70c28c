/*
 * Debug switches and helpers: check throws only while enabled, log prints with a fixed prefix, and
 * actorActivated counts actors and logs the count when actorLog is set.
 */
package unnamed;

public class Debug
{
    public static boolean enabled = false;
    public static boolean keyLog = false;
    public static boolean actorLog = false;
    public static int activeActors;

    /**
     * While disabled, a failed check passes silently.
     */
    public static void check(boolean condition, String message)
    {
        if(enabled && !condition)
            throw new IllegalStateException(message);
    }

    public static void log(String message)
    {
        System.out.println((new StringBuffer()).append("DEBUG >> ").append(message).toString());
    }

    public static void actorActivated()
    {
        // Counts even when logging is off.
        activeActors++;
        if(actorLog)
            log((new StringBuffer()).append(" ++ _active_actors_count ").append(activeActors).toString());
    }
}
