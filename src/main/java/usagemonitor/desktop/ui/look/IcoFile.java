package usagemonitor.desktop.ui.look;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The app icon as a Windows {@code .ico} file: a header, a directory and one
 * PNG per size, written with {@code ImageIO}'s PNG writer.
 */
public final class IcoFile {
    /** The sizes written into the icon. */
    public static final int SIZES[] = {16, 20, 24, 32, 40, 48, 64, 256};

    private IcoFile() {
    }

    /** The app icon at every size in {@link #SIZES}, as ICO bytes. */
    public static byte[] appIcon() throws IOException {
        final List<BufferedImage> rungs = new ArrayList<>();
        for (final int rung : SIZES) {
            rungs.add(AppIcon.image(null, rung));
        }
        return of(rungs);
    }

    /** Writes the app icon to the given file. */
    public static void write(final Path out) throws IOException {
        Files.write(out, appIcon());
    }

    /** Square images in, one ICO out, one PNG-encoded entry per image. */
    public static byte[] of(final List<BufferedImage> rungs) throws IOException {
        // The image count is stored in an unsigned 16-bit field.
        if (rungs.isEmpty() || rungs.size() > 0xFFFF) {
            throw new IllegalArgumentException("an icon holds 1 to 65535 pictures");
        }
        final List<byte[]> pngs = new ArrayList<>();
        for (final BufferedImage rung : rungs) {
            final int side = rung.getWidth();
            // A size byte holds 1 to 255, with 256 written as 0, so larger pictures cannot be
            // listed.
            if (side != rung.getHeight() || side < 1 || side > 256) {
                throw new IllegalArgumentException("each picture is square, 1 to 256 pixels: " + side);
            }
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!ImageIO.write(rung, "png", png)) {
                throw new IOException("no PNG writer");
            }
            pngs.add(png.toByteArray());
        }
        // 6-byte header plus a 16-byte directory entry per image
        final int directory = 6 + 16 * pngs.size();
        int total = directory;
        for (final byte[] png : pngs) {
            total += png.length;
        }
        // ICO fields are little-endian.
        final ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // Header: reserved 0, type 1 (icon), image count.
        out.putShort((short) 0).putShort((short) 1).putShort((short) pngs.size());
        int offset = directory;
        for (int i = 0; i < pngs.size(); i++) {
            final int side = rungs.get(i).getWidth();
            // A width or height of 256 is stored as 0
            out.put((byte) (side == 256 ? 0 : side)).put((byte) (side == 256 ? 0 : side));
            // Colour count 0, for no palette, then a reserved byte.
            out.put((byte) 0).put((byte) 0);
            // One colour plane, 32 bits per pixel.
            out.putShort((short) 1).putShort((short) 32);
            // Byte size and offset from the start of the file. With two images, the first PNG
            // starts at 6 + 32 = 38.
            out.putInt(pngs.get(i).length).putInt(offset);
            offset += pngs.get(i).length;
        }
        for (final byte[] png : pngs) {
            out.put(png);
        }
        return out.array();
    }
}
