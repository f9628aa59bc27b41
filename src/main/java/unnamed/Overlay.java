/*
 * A shared static counter; Puzzle raises it while drawing panels.
 */
package unnamed;

/**
 * How many panels are open over the level; the menu backdrop is drawn under a plain box only at 0.
 */
public class Overlay
{
    public static int depth;
}
