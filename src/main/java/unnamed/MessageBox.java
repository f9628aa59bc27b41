/*
 * One wrapper serves two layouts: showText wraps a text id for paint, which centres a few lines
 * around a point, while setText fits the text to the large panel for paintText and scroll. Both
 * replace the line list and rewind scrollY, and both measure with GameScreen.fonts. The static
 * flags describe the box now shown and are set by the screens that use it.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Text wrapped to lines in the body font: a short message in a box, or a page that scrolls line
 * by line inside the large panel (HighScoreScreen.sprites[3]).
 */
public class MessageBox
{
    /**
     * The x of the page's scroll thumb (GameScreen.paintHelp); the page text stays left of it.
     */
    private static final int SCROLL_BAR_X = 335;
    public static boolean showing;
    public static boolean dismissed;
    public static boolean scrollable;
    public static boolean autoScroll;
    public boolean scrolling;
    /**
     * The page's offset: 0 at the top, down to -lineHeight * (lines - visibleLines) at the end.
     */
    public int scrollY;
    public int lineHeight;
    public int visibleLines;
    public Lines lines = new Lines();
    private final Game game;
    private int wrapWidth;
    private int pageX;
    private int pageY;

    /**
     * The wrapped lines.
     */
    public static class Lines
    {
        final ArrayList<String> text = new ArrayList<>();

        public int getLineCount()
        {
            return text.size();
        }
    }

    public MessageBox(Game game)
    {
        this.game = game;
    }

    /**
     * Text id wrapped to width px; steps (the slide) is left to the screen.
     */
    public void showText(int id, int width, int steps)
    {
        wrap(game.getText(id), width);
    }

    /**
     * Lays text out as the page inside the large panel, margin px inside its edges.
     */
    public void setText(String text, int margin)
    {
        // The panel sprites have to be loaded before sprites[3] is read.
        HighScoreScreen.loadSprites();
        Sprite panel = HighScoreScreen.sprites[3];
        int left = Game.CENTER_Y - panel.getWidthFor(0) / 2;
        int top = Game.CENTER_X - panel.getHeightFor(0) / 2 + 10;
        pageX = left + margin;
        pageY = top + margin;
        // The page ends at the panel's right edge or at the scroll bar, whichever is further left:
        // with left 40, a 400 px panel and margin 10, pageX is 50 and the width is min(440, 335) -
        // 10 - 50 = 275.
        wrap(text, Math.min(left + panel.getWidthFor(0), SCROLL_BAR_X) - margin - pageX);
        // Must follow wrap, which sets lineHeight: a 300 px panel, margin 10 and 20 px lines give
        // 280 / 20 = 14 lines.
        visibleLines = (panel.getHeightFor(0) - 2 * margin) / lineHeight;
    }

    /**
     * Breaks text at '\n' and between words so that no line is wider than width, and scrolls
     * back to the top.
     */
    private void wrap(String text, int width)
    {
        game.setFont(game.gameScreen.fonts);
        lineHeight = game.getFontHeight();
        wrapWidth = width;
        lines.text.clear();
        // The -1 limit keeps trailing empty strings, so a text ending in '\n' gets a blank last
        // line.
        for (String paragraph : text.split("\n", -1))
        {
            String line = "";
            for (String word : paragraph.split(" "))
            {
                String longer = line.isEmpty() ? word : line + " " + word;
                // A word that starts a line is always taken, so a word wider than width stays
                // whole on a line of its own.
                if (line.isEmpty() || game.stringWidth(longer) <= width)
                {
                    line = longer;
                } else
                {
                    lines.text.add(line);
                    line = word;
                }
            }
            lines.text.add(line);
        }
        reset();
    }

    /**
     * Back to the top of the text.
     */
    public void reset()
    {
        scrollY = 0;
    }

    public int getWidth()
    {
        return wrapWidth;
    }

    /**
     * Up to maxLines lines, each centred in the wrap width from x, the block centred on y.
     */
    public void paint(Graphics g, int x, int y, int width, int height, int style, int maxLines)
    {
        game.setFont(game.gameScreen.fonts);
        int count = Math.min(lines.getLineCount(), maxLines);
        // Half the block goes above y: 3 lines of 20 px start at y - 30.
        int top = y - count * lineHeight / 2;
        for (int i = 0; i < count; i++)
        {
            game.drawString(g, lines.text.get(i), x + wrapWidth / 2, top + i * lineHeight, game.ANCHOR_TOP_CENTER);
        }
    }

    /**
     * The page: visibleLines lines moved by scrollY, clipped to the page.
     */
    public void paintText(Graphics g)
    {
        game.setFont(game.gameScreen.fonts);
        g.setClip(pageX, pageY, wrapWidth, visibleLines * lineHeight);
        int first = -scrollY / lineHeight;
        for (int i = first; i < lines.getLineCount() && i < first + visibleLines; i++)
        {
            game.drawString(g, lines.text.get(i), pageX, pageY + i * lineHeight + scrollY, game.ANCHOR_TOP_LEFT);
        }
    }

    /**
     * One line up or down, within the text.
     */
    public void scroll(boolean up)
    {
        scrollY += up ? lineHeight : -lineHeight;
        // Clamped between the top (0) and the last full page: 30 lines, 10 visible and 20 px lines
        // give -400; with fewer lines than visibleLines the lower bound is positive and min keeps
        // scrollY at 0.
        scrollY = Math.min(0, Math.max(scrollY, -lineHeight * (lines.getLineCount() - visibleLines)));
    }
}
