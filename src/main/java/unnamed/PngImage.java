/*
 * Decodes a PNG held in a byte array into ARGB pixels, reading through ByteReader's static buffer
 * and offset, which the constructor and isPng save and restore around their work. The constructor
 * walks the chunks twice. The first pass reads the header, which sizes scanlines, along with the
 * palette and transparency, and totals the IDAT data. The second pass inflates that data into
 * scanlines, joining several IDAT chunks first. toImage then undoes the per-row filters and maps
 * each pixel to ARGB: through the palette at up to 8 bits per pixel, and through decodePixels for
 * grey-alpha and truecolour images.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class PngImage {
  public int width;
  public int height;
  private boolean hasAlpha;
  /**
   * Bits per sample from the header; readHeader multiplies it for grey-alpha and truecolour, so
   * 8-bit RGB becomes 24 and toArgbPixels sends it to decodePixels.
   */
  private byte bitDepth;
  private byte colorType;
  private byte compressionMethod;
  private byte filterMethod;
  private byte interlaceMethod;
  /**
   * Inflated image data in which each row is one filter-type byte followed by its bytes;
   * toArgbPixels releases it.
   */
  public byte[] scanlines;
  private byte bytesPerPixel;
  private int[] palette;
  /**
   * Indices packed into one byte, 8 / bitDepth, for example 4 at bitDepth 2.
   */
  private int pixelsPerByte;
  /**
   * Raw PLTE bytes, three per entry, until toArgbPixels merges them into palette and drops them.
   */
  public byte[] paletteData;
  /**
   * The colour that a truecolour image's tRNS chunk makes transparent; -1 for none.
   */
  private int transparentColor = -1;

  public PngImage( final byte[] bytes, final int offset, final int length ) {
    // Save origin
    final byte[] originalBuffer = getBytes();
    final int originalOffset = getOffset();
    // Create local buffer
    setBuffer( bytes );
    setOffset( offset );
    try {
      // Skip the PNG signature
      readLong();
      final int chunkOffset = getOffset();
      int chunkLength;
      int chunkType;
      int idatOffset = 0;
      int currentIDATChunk = 0;
      int currentIDATSize = 0;
      byte[] idatData = null;
      byte pass = 1;
      // Pass 1 must finish first: IHDR sizes scanlines, and the IDAT count decides whether data is
      // inflated in place or joined first.
      while( pass <= 2 ) {
        final int end = offset + length;
        setOffset( chunkOffset );
        boolean stop = false;
        while( !stop && getOffset() < end ) {
          chunkLength = readInt();
          chunkType = readInt();
          // A length that is negative or runs past offset + length stops decoding before any chunk
          // data is read.
          if( chunkLength < 0 || chunkLength > end - getOffset() ) {
            throw new IOException( "invalid chunk length:" + chunkLength );
          }
          if( pass == 1 ) {
            if( chunkType == 0x49484452 ) { // IHDR
              readHeader( chunkLength );
            } else if( chunkType == 0x504c5445 ) { // PLTE
              paletteData = new byte[ chunkLength ];
              System.arraycopy( bytes, getOffset(), paletteData, 0, chunkLength );
            } else if( chunkType == 0x49444154 ) { // IDAT
              currentIDATChunk++;
              currentIDATSize += chunkLength;
            } else if( chunkType == 0x74524e53 ) { // tRNS
              readTransparency( chunkLength );
            } else if( chunkType == 0x49454e44 ) { // IEND
              stop = true;
            }
          } else if( pass == 2 ) {
            if( chunkType == 0x49444154 ) { // IDAT
              // A single IDAT chunk is inflated straight from the source array; otherwise each
              // chunk is copied in after the previous one, so sizes 8192 and 300 fill bytes 0 to
              // 8191 and 8192 to 8491.
              if( currentIDATChunk == 1 ) {
                inflateData( chunkLength );
              } else {
                if( idatData == null ) {
                  idatData = new byte[ currentIDATSize ];
                }
                System.arraycopy( getBytes(), getOffset(), idatData, idatOffset, chunkLength );
                idatOffset += chunkLength;
              }
            } else if( chunkType == 0x49454e44 ) { // IEND
              stop = true;
            }
          }
          // The handlers leave the offset at the chunk start or rewind to it, so the chunk is
          // skipped here and then its 4-byte CRC, which is not checked.
          advanceOffset( chunkLength );
          readInt(); // CRC
        }
        pass++;
      }
      // Several IDAT chunks are joined and inflated at once
      if( idatData != null ) {
        setBuffer( idatData );
        setOffset( 0 );
        inflateData( currentIDATSize );
      }
    } catch( final Exception e ) {
      // Any failure surfaces as an unchecked exception carrying the original exception's toString
      // text.
      throw new RuntimeException( e.toString() );
    } finally {
      // Reset origin
      setBuffer( originalBuffer );
      setOffset( originalOffset );
    }
  }

  private static void setBuffer( final byte[] buffer ) {
    ByteReader.buffer = buffer;
  }

  /**
   * Up filter adds the byte above; byte arithmetic wraps modulo 256.
   */
  private static void unfilterUp( final byte[] c, final byte[] b, final int length ) {
    for( int x = 0; x < length; x++ ) {
      c[ x ] += ( b[ x ] & 0xff );
    }
  }

  /**
   * Average filter adds the floor of the mean of the left and above bytes, with left taken as 0
   * for the first pixel; raw 10, left 200 and above 100 give 10 + 150 = 160.
   */
  private static void unfilterAverage( final byte[] c,
                                       final byte[] b,
                                       final int length,
                                       final int bytesPerPixel )
  {
    for( int x = 0; x < bytesPerPixel; x++ ) {
      c[ x ] = (byte)( ( c[ x ] & 0xff ) + ( b[ x ] & 0xff ) / 2 );
    }
    for( int x = bytesPerPixel; x < length; x++ ) {
      c[ x ] = (byte)( ( c[ x ] & 0xff ) + ( ( c[ x - bytesPerPixel ] & 0xff ) + ( b[ x ] & 0xff ) ) / 2 );
    }
  }

  /**
   * Unfilters and converts one row at a time, keeping the previous reconstructed row in p. Because
   * p starts as zeros, row 0 sees an all-zero row above. Input comes from scanlines at iBuf and
   * output goes to iPixel from iData.
   */
  private void decodePixels( final int[] iPixel, int iBuf, int iData ) {
    final int rowSize = width * bytesPerPixel;
    int r, g, b, a;
    byte[] p = new byte[ rowSize ];
    byte[] c = new byte[ rowSize ];
    for( int y = 0; y < height; y++ ) {
      final byte filterType = scanlines[ iBuf++ ];
      switch( filterType ) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          System.arraycopy( scanlines, iBuf, c, 0, rowSize );
          switch( filterType ) {
            case 1:
              unfilterSub( c, rowSize, bytesPerPixel );
              break;
            case 2:
              unfilterUp( c, p, rowSize );
              break;
            case 3:
              unfilterAverage( c, p, rowSize, bytesPerPixel );
              break;
            case 4:
              unfilterPaeth( c, p, rowSize, bytesPerPixel );
              break;
            default:
              break;
          }
          // Grey with alpha: the grey byte is copied to red, green and blue.
          if( bytesPerPixel == 2 ) {
            for( int i = 0, l = 0; i < width; i++, l += 2, iData++ ) {
              a = c[ l + 1 ] & 0xff;
              r = g = b = c[ l ] & 0xff;
              iPixel[ iData ] = ( ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b );
            }
          } else if( bytesPerPixel == 3 ) {
            for( int i = 0, l = 0; i < width; i++, l += 3, iData++ ) {
              r = c[ l ] & 0xff;
              g = c[ l + 1] & 0xff;
              b = c[ l + 2] & 0xff;
              // Opaque, but for the transparent colour, whose alpha byte stays 0.
              iPixel[ iData ] = ( r << 16 ) | ( g << 8 ) | b;
              if( iPixel[ iData ] != transparentColor ) {
                iPixel[ iData ] |= 0xff000000;
              }
            }
          } else {
            for( int i = 0, l = 0; i < width; i++, l += 4, iData++ ) {
              r = c[ l ] & 0xff;
              g = c[ l + 1 ] & 0xff;
              b = c[ l + 2 ] & 0xff;
              a = c[ l + 3 ] & 0xff;
              iPixel[ iData ] = ( a << 24 ) | ( r << 16 ) | ( g << 8 ) | b;
            }
          }
          iBuf += rowSize;
          // The current row becomes the previous row of the next one
          final byte[] temp = p;
          p = c;
          c = temp;
          break;
        default:
          throw new RuntimeException( "invalid filter:" + filterType );
      }
    }
  }

  /**
   * Reads one alpha byte per palette entry, starting at entry 0, from the current offset without
   * moving it. Any value other than 255 marks the image as having alpha. A grey or truecolour
   * image instead names one colour, two bytes a sample, that is transparent.
   */
  private void readTransparency( final int trnsDataLength ) {
    // For grey, the sample's low byte, masked to the palette size, picks the entry whose alpha is
    // cleared. For truecolour, the three low bytes form the 0xRRGGBB value that decodePixels
    // compares against.
    if( colorType == 0 || colorType == 2 ) {
      hasAlpha = true;
      if( colorType == 0 ) {
        palette[ getByte( 1 ) & ( palette.length - 1 ) ] &= 0x00ffffff;
      } else {
        transparentColor = ( ( getByte( 1 ) & 0xff ) << 16 ) | ( ( getByte( 3 ) & 0xff ) << 8 ) | ( getByte( 5 ) & 0xff );
      }
      return;
    }
    // Palette entries past the tRNS data keep the opaque alpha that readHeader gave them.
    for( int i = 0; i < trnsDataLength; i++ ) {
      final int color = palette[ i ];
      final int alpha = getByte( i ) & 0xff;
      palette[ i ] = color & 0x00ffffff | ( alpha << 24 );
      if( alpha != 255 ) {
        hasAlpha = true;
      }
    }
  }

  private void readHeader( final int length ) {
    width = readInt();
    height = readInt();
    bitDepth = readByte();
    colorType = readByte();
    compressionMethod = readByte();
    filterMethod = readByte();
    interlaceMethod = readByte();
    // 0: Grayscale -> sample_depth = bpp
    // 2: Color (R, G, B) -> sample_depth = bpp * 3
    // 3: Palette -> sample_depth = bpp
    // 4: Gray & Alpha -> sample_depth = bpp * 2
    // 6: Color & Alpha (R, G, B, A) -> sample_depth = bpp * 4
    bytesPerPixel = ( colorType == 4 ? (byte)2 : ( colorType == 2 ? (byte)3 : ( colorType == 6 ? (byte)4 : (byte)1 ) ) );
    if( bytesPerPixel == 1 ) {
      // One entry per possible index, e.g. bitDepth 4 gives 16. All entries start as opaque black
      // until PLTE and tRNS are merged in; a grey image has no PLTE, and its entries run from
      // black to white.
      palette = new int[ ( 1 << bitDepth ) ];
      // With bitDepth 2 the grey entries are 0, 85, 170 and 255, each times 0x010101.
      for( int i = 0; i < palette.length; i++ ) {
        palette[ i ] |= 0xff000000 | ( colorType == 0 ? i * 255 / ( palette.length - 1 ) * 0x010101 : 0 );
      }
      pixelsPerByte = ( 8 / bitDepth );
    } else {
      hasAlpha = bytesPerPixel == 4 || bytesPerPixel == 2;
      bitDepth *= bytesPerPixel;
    }
    // Rewind the 13 header bytes, the caller skips the whole chunk
    advanceOffset( -13 );
    // Rejects sizes whose (width * bytesPerPixel + 1) * height would exceed Integer.MAX_VALUE; the
    // multiply is done in long so the test itself cannot overflow.
    if( width < 0 || height < 0
        || ( height != 0 && (long)width * bytesPerPixel + 1 > Integer.MAX_VALUE / height ) )
    {
      throw new IllegalArgumentException( "invalid image size:" + width + "x" + height );
    }
    final int bytesPerRow;
    if( bytesPerPixel > 0 ) {
      bytesPerRow = width * bytesPerPixel;
    } else {
      bytesPerRow = ( width + pixelsPerByte - 1 ) / pixelsPerByte;
    }
    // bytesPerRow + 1: One additional byte at start of row as filter-type
    scanlines = new byte[ ( bytesPerRow + 1 ) * height ];
  }

  private static void advanceOffset( final int bytes ) {
    ByteReader.offset += bytes;
  }

  /**
   * Returns whichever of left, above and upper-left is nearest to left + above - upper-left,
   * preferring left and then above on ties; a 50, b 60, c 40 give p 70 and distances 20, 10 and
   * 30, so 60.
   */
  private static int paethPredictor( final int a, final int b, final int c ) {
    final int p = a + b - c;
    final int pa = Math.abs( p - a );
    final int pb = Math.abs( p - b );
    final int pc = Math.abs( p - c );
    return pa <= pb && pa <= pc ? a : ( pb <= pc ? b : c );
  }

  private static void unfilterPaeth( final byte[] c,
                                     final byte[] b,
                                     final int length,
                                     final int bytesPerPixel ) {
    // With no left neighbour the predictor reduces to the byte above, so the first pixel just adds
    // it.
    for( int x = 0; x < bytesPerPixel; x++ ) {
      c[ x ] += ( b[ x ] & 0xff );
    }
    for( int x = bytesPerPixel; x < length; x++ ) {
      final int raw = c[ x ] & 0xff;
      final int left = c[ x - bytesPerPixel ] & 0xff;
      final int above = b[ x ] & 0xff;
      final int upperLeft = b[ x - bytesPerPixel ] & 0xff;
      c[ x ] = (byte)( raw + paethPredictor( left, above, upperLeft ) );
    }
  }

  /**
   * When bitDepth is at most 8, merges PLTE into palette, then unfilters and unpacks the index
   * rows; otherwise hands the data to decodePixels. It drops scanlines, so each instance converts
   * only once.
   */
  private int[] toArgbPixels() {
    final int[] pixels = new int[ width * height ];
    if( bitDepth <= 8 ) {
      // Without a PLTE chunk the palette stays as readHeader built it.
      final int colors = paletteData == null ? 0 : paletteData.length / 3;
      int index = 0;
      for( int x = 0; x < colors; x++ ) {
        palette[ x ] |= ( paletteData[ index++ ] & 0xff ) << 16;
        palette[ x ] |= ( paletteData[ index++ ] & 0xff ) << 8;
        palette[ x ] |= ( paletteData[ index++ ] & 0xff );
      }
      paletteData = null;
      ResourceLoader.flush();
      // The rows are unfiltered in place first, a byte being the step to the left neighbour.
      final int rowBytes = ( width * bitDepth + 7 ) / 8;
      byte[] p = new byte[ rowBytes ];
      for( int y = 0, at = 0; y < height; y++, at += rowBytes + 1 ) {
        final byte[] c = new byte[ rowBytes ];
        System.arraycopy( scanlines, at + 1, c, 0, rowBytes );
        switch( scanlines[ at ] ) {
          case 0:
            break;
          case 1:
            unfilterSub( c, rowBytes, 1 );
            break;
          case 2:
            unfilterUp( c, p, rowBytes );
            break;
          case 3:
            unfilterAverage( c, p, rowBytes, 1 );
            break;
          case 4:
            unfilterPaeth( c, p, rowBytes, 1 );
            break;
          default:
            throw new RuntimeException( "invalid filter:" + scanlines[ at ] );
        }
        System.arraycopy( c, 0, scanlines, at + 1, rowBytes );
        p = c;
      }
      int xPixel = 0;
      if( bitDepth == 8 ) {
        int xScanline = 0;
        // Skips row 0's filter byte; the outer loop's increment skips each later one.
        xScanline++;
        for( int y = 0; y < height; y++, xScanline++ ) {
          for( int x = 0; x < width; x++, xPixel++, xScanline++ ) {
            pixels[ xPixel ] = palette[ scanlines[ xScanline ] & 0xff ];
          }
        }
      } else {
        // Indices are read from the high bits down: at bitDepth 2 the shifts are 6, 4, 2 and 0, so
        // byte 0xE4 yields 3, 2, 1, 0. Bits after a row's last pixel are ignored.
        final int shifts = 8 - bitDepth;
        final int mask = ( 1 << bitDepth ) - 1;
        int xScanline = 0;
        xScanline++;
        for( int y = 0; y < height; y++, xScanline++ ) {
          for( int x = 0; x < width; xScanline++ ) {
            for( int nibble = scanlines[ xScanline ], bits = shifts; bits >= 0; bits -= bitDepth ) {
              pixels[ xPixel++ ] = palette[ ( nibble >> bits ) & mask ];
              if( ++x >= width ) {
                break;
              }
            }
          }
        }
      }
    } else {
      decodePixels( pixels, 0, 0 );
    }
    scanlines = null;
    return pixels;
  }

  /**
   * Compares the first 8 bytes with the PNG signature and needs more than 8 bytes in all; the
   * shared reader state is restored before returning.
   */
  public static boolean isPng( final byte[] bytes, final int offset, final int length ) {
    final byte[] originalBuffer = getBytes();
    final int originalOffset = getOffset();
    setBuffer( bytes );
    setOffset( offset );
    boolean success = length > 8;
    if( success ) {
      success &= readLong() == 0x89504e470d0a1a0aL;
    }
    setBuffer( originalBuffer );
    setOffset( originalOffset );
    return success;
  }

  /**
   * Sub filter works left to right, so each left byte is already reconstructed when added; the
   * first pixel's bytes stay unchanged.
   */
  private static void unfilterSub( final byte[] c, final int length, final int bytesPerPixel ) {
    for( int x = bytesPerPixel; x < length; x++ ) {
      c[ x ] += ( c[ x - bytesPerPixel ] & 0xff );
    }
  }

  /**
   * Reads relative to the current offset without moving it.
   */
  private static byte getByte( final int x ) {
    return ByteReader.buffer[ ByteReader.offset + x ];
  }

  private static byte[] getBytes() {
    return ByteReader.buffer;
  }

  private static int getOffset() {
    return ByteReader.offset;
  }

  private static byte readByte() {
    return ByteReader.nextByte();
  }

  private static int readInt() {
    return ByteReader.nextInt();
  }
  private static long readLong() {
    return ByteReader.nextLong();
  }

  private static void setOffset( final int n ) {
    ByteReader.offset = n;
  }

  /**
   * Inflates idatLength bytes at the shared offset into scanlines, reading until the stream ends
   * or scanlines is full; a short stream leaves the rest of scanlines as zeros.
   */
  public void inflateData( final int idatLength ) {
    ResourceLoader.flush();
    final ByteArrayInputStream byteInput = new ByteArrayInputStream( getBytes(), getOffset(), idatLength );
    final Inflater inflater = new Inflater();
    final InputStream inflatingInput = new InflaterInputStream( byteInput, inflater );
    try {
      int len = scanlines.length;
      int off = 0;
      int read;
      do {
        read = inflatingInput.read( scanlines, off, len );
        if( read != -1 ) {
          off += read;
          len -= read;
        }
      } while( read != -1 && len > 0 );
      inflatingInput.close();
    } catch( final IOException e ) {
      throw new RuntimeException( e );
    } finally {
      // close() leaves an Inflater that was handed in open, so its native memory is freed here.
      inflater.end();
    }
  }

  public ByteBlock toImage() {
    return ByteReader.createBlock( toArgbPixels(), width, height, hasAlpha );
  }

}
