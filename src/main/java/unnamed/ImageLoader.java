package unnamed;

import java.io.InputStream;

/**
 * Both methods only delegate to MediaManager; nothing is kept here.
 */
public class ImageLoader {

  private ImageLoader() {
    // prevent instanciation
  }

  public static MediaSource load( final InputStream input, final String contentType ) {
    return MediaManager.cacheStream( input, contentType );
  }

  public static MediaSource loadFile( final String location ) {
    return MediaManager.open( location );
  }

}
