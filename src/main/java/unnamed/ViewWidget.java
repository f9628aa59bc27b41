/*
 * A Widget backed by the host Android View. Its size and visibility are read from
 * AppHost.getView(). setActive(true) calls the activity's U() and ignores an
 * AndroidRuntimeException. The lifecycle, layout and touch hooks do nothing here.
 */
package unnamed;

import android.util.AndroidRuntimeException;
import android.view.View;

public abstract class ViewWidget extends Widget
{
    private static boolean dirtyFlag = false;

    protected ViewWidget()
    {
    }

    protected void hideNotify()
    {
    }

    protected void onUpdateStep(int deltaTime)
    {
    }

    protected void onLayout()
    {
    }

    protected void onLayoutStep(int deltaTime)
    {
    }

    public void setActive(boolean active)
    {
        // setActive(false) has no effect.
        if (active)
        {
            try
            {
                AppHost.getActivity().U();
            } catch (AndroidRuntimeException e)
            {
                // IGNORE.
            }
        }
    }

    @Override
    public int getHeight()
    {
        return AppHost.getView().getHeight();
    }

    @Override
    public int getWidth()
    {
        return AppHost.getView().getWidth();
    }

    /**
     * The view must be shown and have a non-zero width and height, so a view that has not been
     * laid out yet counts as hidden.
     */
    @Override
    public boolean isShown()
    {
        boolean retVal = false;
        View view = AppHost.getView();
        retVal = view.isShown();
        retVal = retVal && view.getWidth() > 0;
        retVal = retVal && view.getHeight() > 0;

        return retVal;
    }

    @Override
    protected void onTouch(int x, int y)
    {
    }

    protected void onPress(int x, int y)
    {
    }

    protected void onDrag(int x, int y)
    {
    }

    protected void onRelease(int x, int y)
    {
    }
}
