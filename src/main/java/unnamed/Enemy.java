/*
 * Runs an enemy each frame through its actions: a struck enemy plays its hurt action, a dead one
 * plays death, pays its experience to the hero and is removed for good. Otherwise it strikes when
 * its attack frame meets the hero, or turns toward a living hero within sight and walks, or
 * attacks within reach, before physics moves it.
 */
package unnamed;

// Actions: 0 stand, 1 walk, 2 attack, 3 hurt, 4 death
public class Enemy extends Actor
{
    // Set while the hero swaps or casts: enemies hold still
    public static boolean frozen;

    public boolean update()
    {
        if(frozen || !super.update())
            return false;
        PlayerHero hero = GameCanvas.player;
        if(hasFlag(STRUCK))
        {
            clearFlag(STRUCK);
            if(key[0] > 0)
                setAction(3);
        }
        if(key[0] <= 0 && current != 4)
        {
            setAction(4);
            // Paid once, since the action is 4 from then on.
            hero.key[35] += key[35];
        }
        if(current == 4)
        {
            if(sprite.checkFlag(4))
                remove(true);
            return true;
        }
        if(current == 2)
        {
            if(canPlayFx() && overlaps(hero))
                hero.action(Math.max(1, key[4] - hero.key[5]));
            if(sprite.checkFlag(4))
                setAction(0);
        } else
        if(current != 3 || sprite.checkFlag(4))
        {
            int dx = hero.faceX - faceX >> 8;
            int wanted = 0;
            if(hero.key[0] > 0 && Math.abs(dx) <= getProperty(KIND | 6) && Math.abs(hero.faceY - faceY >> 8) < 64)
            {
                if(dx < 0 != getFacing() < 0)
                {
                    turnAround();
                    // Forces setAction below so the new facing reaches the velocity.
                    current = -1;
                }
                wanted = Math.abs(dx) <= getProperty(KIND | 7) ? 2 : 1;
            }
            if(wanted != current)
                setAction(wanted);
        }
        updatePhysics();
        return true;
    }
}
