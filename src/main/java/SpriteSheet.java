import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
  private static final int   FRMT_INT    = 1;   /* One palette byte per pixel. */
  private static final int   FRMT_BYTE   = 2;   /* Two 4-bit palette indices per byte. */
  private static final int   FRMT_PNG    = 4;   // Encoded image data per frame.

  /**
   * The index is r*32 + g*4 + b. Red and green scale 0..7 to 0..255, and blue 0..3 to 0..255;
   * index 255 gives 0xFFFFFFFF. Entry 192 (r 6, g 0, b 0) is fully transparent.
   */
  private static final int[] paletaRGB332 = new int[256]; // Palette of 256 colors (3 bits red, 3 green, 2 blue).

  // Auxiliary array for transforming arrays of bytes to RGB arrays.
  private static int[]       aux         = null;

  static {
    int indice = 0;
    for (int r = 0; r < 8; r++) {
      for (int g = 0; g < 8; g++) {
        for (int b = 0; b < 4; b++) {
          // We leave the background color as transparent.
          paletaRGB332[indice++] = (r == 6) && (g == 0) && (
              b == 0) ? 0x00000000:
              0xFF000000 | ((r * 255 / 7) << 16) | (
              (g * 255 / 7) << 8) |
              (b * 255 / 3);
        }
      }
    }
  }

  // Private method that adapts the auxiliary array to different arrays.
  private static void ensureScratch(int longitud) {
    // aux is shared by all byte-type sheets and only grows, so it fits the largest frame loaded so
    // far.
    if ( (aux == null) || (longitud > aux.length)) {
      aux = new int[longitud];
    }
  }

  private int      type;
  private int      frameCount;
  private Image[]  imagenes    = null;
  private byte[][] framesBYTE = null;

  // Tables store each frame individual width and height.
  private short[]  ancho       = null;
  private short[]  alto        = null;

  private int[]    paletaVigente = null;
  private int[]    paleta = null;

  // Create SpriteSheet from a resource file.
  public SpriteSheet(String archivo) throws Exception {
    // Create a SpriteSheet.
    if (archivo.endsWith(".ibs")) {
      DataInputStream entradaGRF =
          GameUtil.openResource(archivo);
      // Load the SpriteSheet from the stream of data.
      readData(entradaGRF);
      // Free up resources.
      entradaGRF.close();
      return;
    } else {
      // Create a single-frame SpriteSheet from an image resource.
      type = FRMT_PNG;
      frameCount = 1;
      imagenes = new Image[1];
      // Names without .ibs load the single image "/name.sbi".
      imagenes[0] = Image.createImage("/" + archivo + ".sbi");
      ancho = new short[1];
      ancho[0] = (short) imagenes[0].getWidth();
      alto = new short[1];
      alto[0] = (short) imagenes[0].getHeight();
    }
  }

  // Create SpriteSheet from stream of game data.
  public SpriteSheet(DataInputStream entradaGRF) throws Exception {
    // Load the SpriteSheet from the stream of data.
    readData(entradaGRF);
  }

  /*
   Read data from an SpriteSheet.
   Load the images from a byte stream. Depending on stream type,
   Load one or another.
   * */
  private void readData(DataInputStream data) throws Exception {
    int index;
    int longitud;
    byte[] temporal;

    // Read the data that are common to all types of resources.
    type = data.readByte();
    // The stream holds a type byte and a frame count short, then type-specific data.
    frameCount = data.readShort();
    ancho = new short[frameCount];
    alto = new short[frameCount];

    // Depending on your type, you have to load the corresponding data.
    switch (type) {
      case FRMT_INT:
        // Load the images using the integer palette.

        // Load the frame dimensions.
        for (int i = 0; i < frameCount; i++) {
          // All sizes come before any pixel data.
          ancho[i] = data.readShort();
          alto[i] = data.readShort();
        }

        imagenes = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
          // Allocate memory for frames.
          temporal = new byte[ancho[i] * alto[i]];
          int[] pixels = new int[temporal.length];
          // Read data.
          data.readFully(temporal);
          // Make the conversion from bytes to integers using ARGB palette.
          index = temporal.length;
          while (--index >= 0) {
            // Bytes are signed in Java; the mask gives an index from 0 to 255.
            pixels[index] = paletaRGB332[temporal[index] & 0xFF];
          }
          // Create a new image in RGB format.
          imagenes[i] = Image.createRGBImage(pixels,
                                              ancho[i],
                                              alto[i], true);
        }
        break;

      case FRMT_BYTE:
        // Use and manipulate bytes directly.
        // Load the palette.
        temporal = new byte[16];
        paleta = new int[temporal.length];
        data.readFully(temporal);

        index = paleta.length;
        while (--index >= 0) {
          paleta[index] = paletaRGB332[temporal[index] & 0xFF];
        }
        setPalette(paleta);

        // Load the frame dimensions.
        for (int i = 0; i < frameCount; i++) {
          ancho[i] = data.readShort();
          alto[i] = data.readShort();
        }

        // The frames will be, simply byte array.
        // This allows us to treat each pixel with great ease.
        framesBYTE = new byte[frameCount][];

        // Allocate the buffer with the greatest possible length.
        int mayor = 0;
        for (int i = 0; i < frameCount; i++) {
          // Two pixels per byte, rounded up: a 5x3 frame has 15 pixels stored in 8 bytes, and
          // mayor then needs 16 ints.
          longitud = ( (ancho[i] * alto[i]) / 2) +
              ( ( ( (ancho[i]) * alto[i]) % 2 == 0) ? 0 : 1);
          if ( ( (longitud << 1) > mayor)) {
            mayor = longitud << 1;
          }

          // Allocate memory for the frames and image.
          framesBYTE[i] = new byte[longitud];
          data.readFully(framesBYTE[i]);
        }

        // draw unpacks into aux, so it must be sized here for the largest frame.
        ensureScratch(mayor);
        break;

      case FRMT_PNG:
        // Load index array lengths.
        int[] longitudes = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
          // All lengths come first, then each frame's encoded bytes. Sizes are taken from the
          // decoded images.
          longitudes[i] = data.readShort();
        }

        // Create the array of images.
        imagenes = new Image[frameCount];

        // Load each frame of byte.
        for (int i = 0; i < frameCount; i++) {
          temporal = new byte[longitudes[i]];
          data.readFully(temporal);

          // Create the image.
          imagenes[i] = Image.createImage(temporal, 0, temporal.length);
          // Save the dimensions.
          ancho[i] = (short) imagenes[i].getWidth();
          alto[i] = (short) imagenes[i].getHeight();
        }
        break;
    }
  }

  // This method is used only if SpriteSheet is type byte.
  // Allows you to change the palette to recolor the images.
  public final void setPalette(int[] nuevaPaleta) {
    // Check the type of the SpriteSheet. If it is not a byte type you do nothing.
    if (type != FRMT_BYTE) {
      return;
    }

    // The palette is copied, so later changes to the caller's array have no effect. More than 16
    // entries would overflow; fewer leave the rest 0, which is transparent.
    paletaVigente = new int[16];
    int indice = nuevaPaleta.length;
    // The palette is assumed to have 16 entries.
    while (--indice >= 0) {
      paletaVigente[indice] = nuevaPaleta[indice];
    }
  }

  //Returns the number of frames in SpriteSheet.
  public final int getFrameCount() {
    return frameCount;
  }

  public final int getWidth(int indice) {
    return ancho[indice];
  }

  public final int getHeight(int indice) {
    return alto[indice];
  }

  /*
   Draw a frame of SpriteSheet specified on the Graphics canvas specified.
   Must construct the frame as a Image and pass it to the specified Graphics
   By offsetX (ofX) and offsetY (ofY).
   The parameter anchor determines if these values are interpreted as upper
   Left corner (TOP and LEFT) or as the center (HCENTER and VCENTER).
   * */
  public final void draw(Graphics g, int indiceFrame,
                             int ofX, int ofY, int anclaje,
                             int transformacion) {
    Image img;

    // Check if we have a frame in memory or has to be formed.
    if (type == FRMT_BYTE) {
      int pixelActual = 0;
      byte[] data = framesBYTE[indiceFrame];
      int longitud = data.length;

      int[] tmp = aux;
      pixelActual = (longitud << 1);

      while (--longitud >= 0) {
        // Unpacks from the end: byte k gives pixel 2k from its high nibble and pixel 2k+1 from its
        // low one. With an odd pixel count, the last nibble lies beyond width*height.
        tmp[--pixelActual] =
            paletaVigente[data[longitud] & 0x0F];
        tmp[--pixelActual] =
            paletaVigente[ (data[longitud] >> 4) & 0x0F];
      }

      img = Image.createRGBImage(tmp, ancho[indiceFrame],
                                  alto[indiceFrame], true);
    } else {
      // Since the image is already created, do not have to do anything.
      img = imagenes[indiceFrame];
    }

    /*
     If the image does not need any transformation it is draw as such.
     In any other case, first have to apply the transformation.
     */
    if (transformacion == 0) {
      g.drawImage(img, ofX, ofY, anclaje);
    } else {
      // Any non-zero transform draws the whole frame through drawRegion.
      g.drawRegion(img, 0, 0, ancho[indiceFrame],
                   alto[indiceFrame],
                   transformacion, ofX, ofY, anclaje);
    }
  }
}
