package unnamed;

public class Texts
{
    /**
     * The two labels of the sound option, in menu order.
     */
    public static final String[] soundOptions = {"\u5f00\u542f\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3"};
}
