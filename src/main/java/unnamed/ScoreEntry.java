/*
 * One high-score row, holding a name and a score, that starts with an empty name and a zero score.
 */
package unnamed;

public class ScoreEntry
{
    public String name;
    public int score;

    public ScoreEntry()
    {
        this.name = "";
        this.score = 0;
    }

    /**
     * Unlike the constructor, clearing sets the name to null.
     */
    public void clear()
    {
        this.name = null;
        this.score = 0;
    }
}
