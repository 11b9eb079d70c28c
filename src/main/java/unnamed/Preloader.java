package unnamed;

// Loads at start-up what play needs at once, so the first loading screen has less to do
public class Preloader
{
    public Preloader()
    {
        GameCanvas.loadHudImages();
    }
}
