/*
 * Adds a chunked pack format to TextCache for cache indices 1 to 8 and leaves every other index to
 * the superclass. openResource reads the first file of such a pack: it checks the marker and
 * version, then reads the chunk table and header. It then either keeps the chunk index, so entries
 * are later read from their own files at an offset, or reads every tile file into packData.
 * resourcePath and readData use the index while one is loaded and otherwise defer to TextCache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class RpResourceLoader extends TextCache {

  /**
   * Chunk table of the pack being opened; it is cleared once the pack has been read.
   */
  private RpChunk[] chunks;
  /**
   * Entry index kept after opening a pack that has an index chunk; null selects the superclass
   * behaviour.
   */
  private RpChunkIndex index;

  /**
   * The tile chunk holds a total byte count, a tile count and one size per tile. The tile files,
   * numbered from 1, are read back to back, so sizes 100 and 50 fill packData bytes 0 to 99 and
   * 100 to 149.
   */
  private void loadTileData( final int cacheIndex ) throws IOException {
    final RpChunk tileIndexChunk = getChunk( RpChunk.TILE_DATA_ID );
    final ByteArrayInputStream tableStream
      = new ByteArrayInputStream( tileIndexChunk.getData() );
    final DataInputStream input = new DataInputStream( tableStream );
    useMemoryData = true;
    packData = new byte[ input.readInt() ];
    final int numTiles = input.readInt();
    final int[] tileSizes = new int[ numTiles ];
    for( int i = 0; i < numTiles; i++ ) {
      tileSizes[ i ] = input.readInt();
    }
    int offset = 0;
    int i = 0;
    while( i < tileSizes.length ) {
      final String tilePath = chunkPath( cacheIndex, i + 1 );
      final DataInputStream tileInput = openStream( tilePath );
      try {
        tileInput.readFully( packData, offset, tileSizes[ i ] );
      } finally {
        tileInput.close();
      }
      offset += tileSizes[ i ];
      i++;
    }
  }

  private boolean hasChunk( final int tileIndex ) {
    return findChunk( tileIndex ) != null;
  }

  private RpChunk findChunk( final int chunkId ) {
    RpChunk chunk = null;
    for( int i = 0; i < chunks.length; i++ ) {
      final RpChunk currentChunk = chunks[ i ];
      if( currentChunk.hasId( chunkId ) ) {
        chunk = currentChunk;
        break;
      }
    }
    return chunk;
  }

  private void loadIndex() throws IOException {
    useMemoryData = false;
    index = (RpChunkIndex)getChunk( RpChunk.INDEX_ID );
  }

  private void checkHeader( final DataInputStream input ) throws IOException {
    final int marker = input.readInt();
    if( marker != RpChunk.MARKER ) {
      final String expected = getString( RpChunk.MARKER );
      final String actual = getString( marker );
      throw new IOException( "Invalid chunked RP file marker, " + "expecting '"
                             + expected + "' instead of '" + actual + "'" );
    }
    final char version = input.readChar();
    // readChar reads two bytes as an unsigned value, which must equal 4.
    if( version != 4 ) {
      throw new IOException( "Invalid RP version, " + "expecting '4' instead of '"
                             + version + "'" );
    }
  }

  private void readChunkTable( final DataInputStream input ) throws IOException {
    // The count is an unsigned 16-bit value, so up to 65535 chunks.
    final char chunkCount = input.readChar();
    chunks = new RpChunk[ chunkCount ];
    for( int i = 0; i < chunkCount; i++ ) {
      chunks[ i ] = RpChunk.readChunk( input );
    }
  }

  private void closeQuietly( final DataInputStream input ) {
    try {
      input.close();
    } catch( final Exception e ) {
      // ignore
    }
  }

  /**
   * Spells a marker's four bytes, lowest first, as text for the error message, using the
   * platform's default charset.
   */
  private static String getString( final int value ) {
    final byte[] buffer = new byte[ 4 ];
    for( int i = 0; i < 4; i++ ) {
      buffer[ i ] = (byte)( ( value >> ( i * 8 ) ) & 0xFF );
    }
    return new String( buffer );
  }

  @Override
  public String resourcePath( final int cacheIndex ) {
    ensureLoaded( cacheIndex );
    String result;
    // With an index, the path is built from the current pack plus the entry's tile index and tile
    // name.
    if( index != null ) {
      final int tileIndex = index.getTileIndex( cacheIndex );
      final String tileName = index.getTileName( cacheIndex );
      result = buildPath( currentPack, tileIndex, tileName );
    } else {
      result = super.resourcePath( cacheIndex );
    }
    return result;
  }

  @Override
  public DataInputStream openResource( final int cacheIndex ) {
    DataInputStream result;
    // reset cached state
    chunks = null;
    index = null;
    // Only indices 1 to 8 pass: 3 gives 1 << 2 = 4, while 9 gives 256, which 0xFF masks away, and
    // 0 shifts by -1, which Java treats as 31, also masked away.
    final boolean isChunked = cacheIndex <= 32 && ( ( 1 << ( cacheIndex - 1 ) ) & 0xFF ) != 0;
    if( isChunked ) {
      final String path = chunkPath( cacheIndex, 0 );
      openingPack = true;
      final DataInputStream input = openStream( path );
      openingPack = false;
      try {
        checkHeader( input );
        readChunkTable( input );
        final RpChunk chunk = getChunk( RpChunk.HEADER_ID );
        plainFormat = false;
        final DataInputStream metaDataStream
          = new DataInputStream( new ByteArrayInputStream( chunk.getData() ) );
        readHeader( metaDataStream );
        if( hasChunk( RpChunk.INDEX_ID ) ) {
          loadIndex();
        } else {
          loadTileData( cacheIndex );
        }
        closeQuietly( input );
        // On success the chunk table is dropped and null is returned instead of a stream.
        chunks = null;
        result = null;
      } catch( final Exception rpIoEx ) {
        closeQuietly( input );
        rpIoEx.printStackTrace();
        throw new RuntimeException( rpIoEx.toString() );
      }
    } else {
      result = super.openResource( cacheIndex );
    }
    return result;
  }

  public RpChunk getChunk( final int chunkId ) throws IOException {
    final RpChunk chunk = findChunk( chunkId );
    if( chunk == null ) {
      throw new IOException( "Missing RP chunk '" + RpChunk.nameOf( chunkId ) + "'" );
    }
    return chunk;
  }

  @Override
  public ByteBlock loadBlock( final int cacheIndex, final byte[] deps ) {
    ensureLoaded( cacheIndex );
    return super.loadBlock( cacheIndex, deps );
  }

  @Override
  protected void readData( final int cacheIndex, final byte[] data ) {
    if( index == null ) {
      super.readData( cacheIndex, data );
    } else {
      final String path = resourcePath( cacheIndex );
      final DataInputStream in = openStream( path );
      try {
        // With an index, an entry starts skipBytes into its file and fills data exactly.
        final int skipBytes = index.getSkipBytes( cacheIndex );
        if( skipBytes != 0 ) {
          in.skipBytes( skipBytes );
        }
        in.readFully( data, 0, data.length );
      } catch( final Exception ioEx ) {
        closeQuietly( in );
        throw new RuntimeException( ioEx.toString() );
      }
      closeQuietly( in );
    }
  }

}
