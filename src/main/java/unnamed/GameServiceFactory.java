/*
 * Builds a new, empty anonymous GameService on every call to create.
 */
package unnamed;

public class GameServiceFactory
{
    public static GameService create()
    {
        return new GameService()
        {
        };
    }
}
