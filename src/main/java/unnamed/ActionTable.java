package unnamed;

// The hero's actions (in its animation) for each state: ANIMS[state][variant]
public interface ActionTable
{
    public static final int[][] ANIMS = {
        {0},
        {0},
        {1, 2},
        {18, 21, 24, 30, 33, 30, 30, 31, 30, 30, 30, 32},
        {40},
        {34},
        {3, 4, 5, 6, 7, 8, 9, 4, 5, 10},
        {0},
        {0},
        {11, 12, 13, 14, 15, 27},
        {35, 36},
        {37},
        {38},
        {39},
        {41},
        {42},
        {43}
    };
}
