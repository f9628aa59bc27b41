/*
 * A single drawing callback that receives a Graphics, position, offset, size and a reverse flag
 * from its caller.
 */
package unnamed;

public abstract interface Renderer
{
    public abstract void onRender(Graphics g, int jx, int jy, int offsetX, int offsetY, int width, int height, boolean reverse);
}
