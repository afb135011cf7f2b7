/*
 * Tests that SpriteSheet parses each frame format, picked by a leading type byte, from bytes the
 * tests build with a DataOutputStream. Each test writes a header and frame data into the buffer,
 * read() parses it through a stream that gives at most two bytes a read, and pixels() draws a
 * frame over black so colours can be checked.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet reads its three frame formats. */
public class SpriteSheetTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from an empty buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    @BeforeClass
    public static void host() throws Exception {
        Phone.boot();
    }

    /** Reads the sheet from a stream that, as a resource stream may, hands out two bytes a read. */
    private SpriteSheet read() throws Exception {
        // Capping each bulk read at two bytes makes the tests fail any parse that expects one read
        // to return all it asked for.
        return new SpriteSheet(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        }));
    }

    /** The pixels of a frame drawn over black. */
    private static int[] pixels(SpriteSheet sheet, int frame) {
        int w = sheet.getWidth(frame), h = sheet.getHeight(frame);
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        // The black fill makes transparent pixels read back as 0x000000.
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        sheet.draw(g, frame, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        int[] rgb = new int[w * h];
        // getRGB returns alpha in the top byte, which the asserts mask off.
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    @Test
    public void onePaletteBytePerPixel() throws Exception {
        out.writeByte(1);
        // Two frames, 3x1 and 1x2, so five pixel bytes follow, one per pixel, frame 0 first.
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(2);
        out.write(new byte[] {(byte) 192, (byte) 224, (byte) 255, 3, 28});
        SpriteSheet sheet = read();
        assertEquals(2, sheet.getFrameCount());
        assertEquals(3, sheet.getWidth(0));
        assertEquals(2, sheet.getHeight(1));
        int[] rgb = pixels(sheet, 0);
        assertEquals(0x000000, rgb[0] & 0xFFFFFF);   // index 192 is transparent
        assertEquals(0xFF0000, rgb[1] & 0xFFFFFF);   // r*32 + g*4 + b
        assertEquals(0xFFFFFF, rgb[2] & 0xFFFFFF);
        rgb = pixels(sheet, 1);
        // 3 sets only the two low blue bits, and 28 only the three green bits.
        assertEquals(0x0000FF, rgb[0] & 0xFFFFFF);
        assertEquals(0x00FF00, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void twoPaletteIndicesPerByte() throws Exception {
        // Type 2 has one frame with a 16-entry palette: index 1 is red (224), index 15 is blue
        // (3), and the rest are 0.
        out.writeByte(2);
        out.writeShort(1);
        byte[] palette = new byte[16];
        palette[1] = (byte) 224;
        palette[15] = 3;
        out.write(palette);
        out.writeShort(3);
        out.writeShort(1);
        // Nibbles 1, F, 1, high nibble first, give red, blue, red; the fourth nibble only pads the
        // odd width.
        out.write(new byte[] {0x1F, 0x10});
        int[] rgb = pixels(read(), 0);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[1] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[2] & 0xFFFFFF);
    }

    @Test
    public void encodedImagePerFrame() throws Exception {
        InputStream png = getClass().getResourceAsStream("/item.sbi");
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (int b; (b = png.read()) != -1;) {
            image.write(b);
        }
        // Type 4 writes both frame lengths before any image bytes, then the same encoded image
        // twice.
        out.writeByte(4);
        out.writeShort(2);
        out.writeShort(image.size());
        out.writeShort(image.size());
        image.writeTo(out);
        image.writeTo(out);
        SpriteSheet sheet = read();
        assertEquals(2, sheet.getFrameCount());
        // The frame width comes from decoding its bytes, so it matches loading the resource
        // directly.
        assertEquals(Image.createImage("/item.sbi").getWidth(), sheet.getWidth(1));
    }
}
