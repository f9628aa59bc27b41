/*
 * processKey handles each press and returns the character to show at once, while update, called
 * every tick, runs the pending time down and commits the letter when it reaches zero. A caller
 * reads the character through pollChar, asks isReplacing whether it overwrites the previous one,
 * and watches charCommitted to learn when the pending letter has become fixed. Nothing is produced
 * until setEnabled(true), and setEnabled in either direction drops any pending letter.
 */
package unnamed;

/**
 * Multi-tap text entry on the phone keypad. A digit key gives its first letter, pending; the same
 * key again within PENDING_MS gives the next letter in its place; another key, or the time running
 * out, commits the pending letter. '*' steps through TextInput.CASE_MODES.
 */
public class KeyHandler
{
    /**
     * The characters of keys '0' to '9', each ending with the digit itself.
     */
    private static final String[] KEYS = { "0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
    private static final int PENDING_MS = 1000;

    /**
     * Milliseconds left before the pending letter is committed; 0 when none is pending.
     */
    public int pendingTime;
    /**
     * Set when a pending letter is committed; the reader clears it, and so does a change of the
     * pending letter in place (nothing was committed since it began).
     */
    public boolean charCommitted;
    private boolean enabled;
    private int pendingKey;
    private int letterIndex;
    /**
     * Index into TextInput.CASE_MODES: 0 "abc", 1 "Abc" (the next letter only is upper case),
     * 2 "ABC".
     */
    private int caseMode;
    private boolean replacing;
    private char produced;
    private long lastTime;

    /**
     * Handles one key press (a character code of '0'..'9' or '*') and returns the character it
     * gives, or 0.
     */
    public int processKey(int keyCode)
    {
        if (!enabled)
        {
            return 0;
        }
        // The same key as the pending one cycles its letters; with nothing pending, pendingKey is
        // 0, which no digit or '*' code matches.
        replacing = (keyCode == pendingKey);
        if (replacing)
        {
            letterIndex++;
            charCommitted = false;
        } else
        {
            // Any other key fixes the pending letter first, so '*' and non-digit keys commit it as
            // well.
            commit();
            if (keyCode == '*')
            {
                caseMode = (caseMode + 1) % TextInput.CASE_MODES.length;
            }
            if (keyCode < '0' || keyCode > '9')
            {
                return 0;
            }
            pendingKey = keyCode;
            letterIndex = 0;
        }
        String letters = KEYS[keyCode - '0'];
        // The index wraps, so a fifth press of '2' ("abc2") gives 'a' again: 4 % 4 = 0.
        char ch = letters.charAt(letterIndex % letters.length());
        // "Abc" and "ABC" both give upper case here; "Abc" drops back to lower case in commit.
        produced = (caseMode > 0) ? Character.toUpperCase(ch) : ch;
        pendingTime = PENDING_MS;
        lastTime = System.currentTimeMillis();
        return produced;
    }

    /**
     * Called once per tick with the key held now: the pending time runs, by the time really passed,
     * except while its own key is held.
     */
    public void update(int heldKey)
    {
        long now = System.currentTimeMillis();
        // While the pending key is held its letter stays open; the elapsed time is measured from
        // lastTime, which every tick resets.
        if (pendingKey != 0 && heldKey != pendingKey)
        {
            pendingTime -= (int) (now - lastTime);
            if (pendingTime <= 0)
            {
                commit();
            }
        }
        lastTime = now;
    }

    /**
     * "Abc" turns into "abc" once its capital is committed.
     */
    private void commit()
    {
        if (pendingKey != 0)
        {
            charCommitted = true;
            if (caseMode == 1)
            {
                caseMode = 0;
            }
        }
        pendingKey = 0;
        pendingTime = 0;
    }

    /**
     * The character given since the last poll, once; else 0.
     */
    public char pollChar()
    {
        char ch = produced;
        produced = 0;
        return ch;
    }

    /**
     * True when the last character given takes the place of the one before it.
     */
    public boolean isReplacing()
    {
        return replacing;
    }

    /**
     * Either way, nothing stays pending.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        pendingKey = 0;
        pendingTime = 0;
        produced = 0;
        charCommitted = false;
    }
}
