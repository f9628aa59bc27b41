/*
 * Edits one line of keypad text. beginEdit opens editing and enables the KeyHandler. Each frame,
 * updateInput feeds it the pressed key and applies the resulting character, and reports whether
 * editing was on. original holds the last committed value and current the text being typed.
 * handleKey limits the length to HighScoreScreen.maxNameLength. Touch keys from HighScoreScreen
 * arrive through game.pendingAction and are matched by matchesKey.
 */
package unnamed;

public class TextInput
{
    private boolean editing;
    private String original;
    private String current;
    public boolean cursorVisible;
    public static final String[] CASE_MODES = {"abc", "Abc", "ABC"};
    public KeyHandler keyHandler;
    public Game game;

    public TextInput(Game game)
    {
        this.game = game;
        this.keyHandler = new KeyHandler();
    }

    /**
     * Matches a keypad button that is still held, or keyCode 27 while activeButton is 4. Requires
     * game.gameScreen.nameEntry to exist.
     */
    private boolean matchesKey(int keyCode)
    {
        return ((game.gameScreen.nameEntry.keyPressed && game.pendingAction == keyCode) || (game.activeButton == 4 && keyCode == 27));
    }
    
    public int handleKey(int keyCode)
    {
        if (editing)
        {
            int ch = keyHandler.processKey(keyCode);
            // At the length limit, editing ends once the KeyHandler has no pending time left or
            // has just committed a character. endEdit does not copy current into original.
            if (current.length() >= HighScoreScreen.maxNameLength)
            {
                if (keyHandler.pendingTime <= 0)
                {
                    endEdit(false);
                } else if (keyHandler.charCommitted)
                {
                    keyHandler.charCommitted = false;
                    endEdit(false);
                }
            }
            return ch;
        } else if (this.matchesKey(35))
        {
            beginEdit(current);
            return keyCode;
        } else if (this.matchesKey(8) || this.matchesKey(27))
        {
            beginEdit(current);
        }
        return keyCode;
    }

    public String getOriginal()
    {
        return original;
    }

    public String getCurrent()
    {
        return current;
    }

    public boolean updateInput()
    {
        boolean active = false;
        if (editing)
        {
            int keyPress = game.getPressedKey();
            active = true;
            keyHandler.update(keyPress);
            char ch = keyHandler.pollChar();

            // A newline or a 8 or 27 touch commits current into original and stops editing.
            if ((ch == '\n') || this.matchesKey(8) || this.matchesKey(27))
            {
                original = current;
                editing = false;
                keyHandler.setEnabled(false);
            } else if ((ch == 8) || (ch == 127) || this.matchesKey(35))
            {
                // A held # deletes once: the press no longer matches after this.
                game.pendingAction = -100;
                if (current.length() > 0)
                {
                    current = current.substring(0, (current.length() - 1));
                } else
                {
                    original = current;
                    editing = false;
                    keyHandler.setEnabled(false);
                }
            } else if (ch > 32)
            {
                // While the KeyHandler is replacing, the new character overwrites the last one
                // instead of being added after it.
                if (keyHandler.isReplacing() && (current.length() > 0))
                {
                    current = current.substring(0, current.length() - 1);
                }
                current = current + ch;
            }
        }
        return active;
    }

    public void beginEdit(String value)
    {
        editing = true;
        original = value;
        current = value;
        keyHandler.setEnabled(true);
    }

    /**
     * original keeps the value from beginEdit or the last commit; cancel only decides whether the
     * KeyHandler stays enabled.
     */
    public void endEdit(boolean cancel)
    {
        editing = false;
        keyHandler.setEnabled(cancel);
        cursorVisible = true;
    }

    public boolean isActive()
    {
        return editing;
    }
}
