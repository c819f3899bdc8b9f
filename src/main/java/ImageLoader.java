import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads indexed sprites against one shared palette. The palette is a colour count byte followed
 * by that many RGB byte triples; a sprite is a width byte, a height byte and one palette index
 * byte per pixel. Index 0 is transparent.
 */
public final class ImageLoader
{
    private int[] palette;

    public ImageLoader(String path)
    {
        try
        {
            DataInputStream in = open(path);
            // A count byte of 0 leaves an empty palette; the write to index 0 below then throws,
            // the catch swallows it, and every later load returns null.
            palette = new int[in.readUnsignedByte()];
            // Reads red, green and blue in file order and makes the colour opaque; bytes dc 1e 1e
            // give 0xffdc1e1e.
            for(int i = 0; i < palette.length; i++)
                palette[i] = 0xff000000 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
            // Must come after the loop, which made entry 0 opaque; alpha 0 is what makes index 0
            // transparent.
            palette[0] = 0;
            in.close();
        }
        catch(Exception ex) { }
    }

    public final Image load(String path)
    {
        try
        {
            DataInputStream in = open(path);
            int width = in.readUnsignedByte();
            int height = in.readUnsignedByte();
            int[] rgb = new int[width * height];
            // An index past the palette end, or a palette that failed to load, throws here and
            // load returns null.
            for(int i = 0; i < rgb.length; i++)
                rgb[i] = palette[in.readUnsignedByte()];
            in.close();
            return Image.createRGBImage(rgb, width, height, true);
        }
        catch(Exception ex) { }
        return null;
    }

    private DataInputStream open(String path) throws Exception
    {
        InputStream stream = getClass().getResourceAsStream(path);
        if(stream == null)
            throw new Exception("File Does Not Exist");
        return new DataInputStream(stream);
    }
}
