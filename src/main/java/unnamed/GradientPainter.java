/*
 * Implements Renderer by filling the given rectangle with a gradient whose two colours are forced
 * fully opaque.
 */
package unnamed;

public class GradientPainter implements Renderer {
   @Override
   public void onRender(Graphics g, int x, int y, int width, int height, int startColor, int endColor, boolean vertical) {
      g.fillRectGradient(x, y, width, height, 0xFF000000 | startColor, 0xFF000000 | endColor, vertical);
   }
}
