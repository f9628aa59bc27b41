/*
 * Keeps one static instance, which a(BaseMIDlet) returns for any argument, and routes input to the
 * widget that a(ViewWidget) set; until a widget is set, touches and keys are dropped.
 */
package unnamed;

import android.view.MotionEvent;

/**
 * The one display of the program: holds the current widget and hands it the host's touches and
 * keys.
 */
public class Display
{
    private static final Display display = new Display();
    ViewWidget current;

    public static Display a(BaseMIDlet midlet)
    {
        return display;
    }

    /**
     * Sets the current widget and lets it start or resume.
     */
    public void a(ViewWidget widget)
    {
        current = widget;
        // For a ByteReader, the first show starts the game and a later one resumes it.
        widget.showNotify();
    }

    public void touch(int action, int x, int y)
    {
        if (current == null)
        {
            return;
        }
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                current.onPress(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                current.onDrag(x, y);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture still ends as a release at its last point; other actions, such
            // as a second finger, are ignored.
            case MotionEvent.ACTION_CANCEL:
                current.onRelease(x, y);
                break;
        }
    }

    public void key(int keyCode)
    {
        if (current != null)
        {
            current.keyPressed(keyCode);
        }
    }
}
