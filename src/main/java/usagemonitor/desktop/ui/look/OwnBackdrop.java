package usagemonitor.desktop.ui.look;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import usagemonitor.core.OwnPicture;
import usagemonitor.desktop.safety.PathGuard;

/**
 * The backdrop you chose for the app.
 * <p>
 * Kept as ONE small picture, resized and dimmed well below the original, so
 * that what sits behind the cards is texture and never a picture competing
 * with the reading. Stored in the app's data folder; {@link #load} returns
 * null where there is none.
 * <p>
 * The resizing and dimming are {@link OwnPicture}'s rule.
 */
public final class OwnBackdrop {
  private OwnBackdrop() {
  }

  /** The stored backdrop's file name. */
  static final String FILE = "backdrop.png";
  /** Pictures larger than this are refused rather than imported. */
  private static final long IMPORT_LIMIT_BYTES = 40L * 1024 * 1024;

  /**
   * Resizes a chosen picture to the size {@link OwnPicture#keptSize} allows,
   * and dims it, so it stays a dark texture behind the neon.
   */
  public static BufferedImage prepare(BufferedImage src) {
    int[] size = OwnPicture.keptSize(src.getWidth(), src.getHeight());
    int w = size[0];
    int h = size[1];
    // TYPE_INT_RGB drops any transparency, so the stored backdrop is always opaque.
    BufferedImage trimmed = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = trimmed.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g.drawImage(src, 0, 0, w, h, null);
    } finally {
      g.dispose();
    }
    // Pixels come out as packed ints, row by row, w to a row, and go back in the same layout.
    int[] px = trimmed.getRGB(0, 0, w, h, null, 0, w);
    OwnPicture.dim(px, 0.036);
    trimmed.setRGB(0, 0, w, h, px, 0, w);
    return trimmed;
  }

  /**
   * Keeps a resized, dimmed copy of the picture you chose in the app's data
   * folder, written to a temporary file first and then moved into place.
   *
   * @throws IOException if the picture is too big, cannot be opened as one,
   * or cannot be written into the data folder
   */
  public static void save(Path dir, Path source) throws IOException {
    // The size is checked before decoding, so an oversized file is refused without being read into
    // memory.
    if (Files.size(source) > IMPORT_LIMIT_BYTES) {
      throw new IOException("That picture is too big (over 40 MB).");
    }
    BufferedImage original = ImageIO.read(source.toFile());
    // ImageIO.read gives null, not an exception, when no reader accepts the file.
    if (original == null) {
      throw new IOException("That file is not a picture this app can read (PNG, JPEG, GIF or BMP).");
    }
    Path dest = PathGuard.checkAppData(dir, dir.resolve(FILE));
    Path tmp = PathGuard.checkAppData(dir, dir.resolve(FILE + ".new"));
    // ImageIO.write returns false when no PNG writer takes the image.
    if (!ImageIO.write(prepare(original), "png", tmp.toFile())) {
      throw new IOException("The picture could not be saved.");
    }
    // With an atomic move, a reader finds the old file or the new one, never half of one. A file
    // system that cannot do it throws an IOException.
    Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * The stored backdrop as an opaque RGB copy, or null where there is none or
   * it cannot be read — which is why this never throws.
   */
  public static BufferedImage load(Path dir) {
    Path file = dir.resolve(FILE);
    // A missing backdrop is the ordinary case, so it returns null without trying to read.
    if (!Files.isRegularFile(file)) {
      return null;
    }
    try {
      BufferedImage img = ImageIO.read(file.toFile());
      if (img == null) {
        return null;
      }
      // Whatever type the decoder returns, callers always get TYPE_INT_RGB.
      BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = copy.createGraphics();
      g.drawImage(img, 0, 0, null);
      g.dispose();
      return copy;
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }
}
