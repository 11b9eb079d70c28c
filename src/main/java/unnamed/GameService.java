package unnamed;

// The platform's game service (score boards and the like); the game calls none of its members.
public interface GameService
{
}
