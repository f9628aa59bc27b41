/*
 * Wraps one shared Random; roll needs n > 0, because Random.nextInt throws otherwise.
 */
package unnamed;

import java.util.Random;

/**
 * Random numbers for the game.
 */
public class Dice
{
    private static final Random random = new Random();

    /**
     * A uniform int in [0, n).
     */
    public static int roll(int n)
    {
        return random.nextInt(n);
    }
}
