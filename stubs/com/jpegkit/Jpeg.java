// Stand-in for JpegKit's com.jpegkit.Jpeg (JpegKit is not served): the width and height read from
// the frame header (SOFn marker) of the JPEG bytes it is given, and their size.
package com.jpegkit;

public class Jpeg
{
    private final int width;
    private final int height;
    private final long jpeg_size;

    /** Throws IllegalArgumentException if the bytes are not a JPEG with a frame header. */
    public Jpeg(byte[] jpeg)
    {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8)
        {
            throw new IllegalArgumentException("not a JPEG (no start-of-image marker)");
        }

        int offset = 2;
        while (offset + 4 <= jpeg.length)
        {
            if ((jpeg[offset] & 0xFF) != 0xFF) { throw new IllegalArgumentException("broken JPEG marker at " + offset); }
            int marker = jpeg[offset + 1] & 0xFF;
            if (marker == 0xFF) { offset++; continue; }
            if (marker == 0xD9 || marker == 0xDA) { break; }

            int length = ((jpeg[offset + 2] & 0xFF) << 8) | (jpeg[offset + 3] & 0xFF);
            boolean frame_header = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (frame_header && offset + 9 <= jpeg.length)
            {
                height = ((jpeg[offset + 5] & 0xFF) << 8) | (jpeg[offset + 6] & 0xFF);
                width = ((jpeg[offset + 7] & 0xFF) << 8) | (jpeg[offset + 8] & 0xFF);
                jpeg_size = jpeg.length;
                return;
            }
            offset += 2 + length;
        }
        throw new IllegalArgumentException("JPEG without a frame header");
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public long getJpegSize() { return jpeg_size; }
}
