package usagemonitor.desktop.ui.look;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Locale;
import java.util.Map;

import usagemonitor.android.logic.DialArt;

/**
 * The instrument block — glowing neon rings that fill clockwise as usage
 * grows.
 * <p>
 * There are two dials: a big one and a smaller one, each with its own ring
 * and reading.
 * <p>
 * The measurements are proportion-bound — every thickness, radius and gap is
 * a fixed share of the dial's own radius — so the instrument keeps its shape
 * whatever size the window gives it.
 * <p>
 * The geometry lives in {@link DialArt}; this class draws what it computes.
 */
final class NeonDial {
  private NeonDial() {
  }

  /**
   * The radius of a dial in a square of the given size — the reference
   * everything else is measured from. A margin is left around the ring for
   * the glow and the bezel accents.
   */
  static double radius(double size) {
    // Half the square divided by 1.34 leaves room outside the ring for the glow and bezel accents.
    // A 268 px square gives r = 100, so the accents at 1.04 r and the widest spray reaching about
    // 1.02 r still fit.
    return size / 2 / 1.34;
  }

  /** The colour mixed this far towards white — used for the shine on the bright edge. */
  static Color lighter(Color c, double fraction) {
    // Fraction 0 keeps the colour and 1 gives white, with alpha kept. Red 200 at 0.25 becomes 200
    // + 55 × 0.25 ≈ 214. A fraction outside 0..1 pushes a channel out of range, and Color throws.
    return new Color(
        (int) Math.round(c.getRed() + (255 - c.getRed()) * fraction),
        (int) Math.round(c.getGreen() + (255 - c.getGreen()) * fraction),
        (int) Math.round(c.getBlue() + (255 - c.getBlue()) * fraction),
        c.getAlpha());
  }

  private static Ellipse2D ring(double cx, double cy, double r) {
    return new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
  }

  /**
   * An arc swept clockwise on screen from a compass angle (0 = up, in degrees
   * clockwise) — y running down makes visual-clockwise the opposite of the
   * mathematical kind, so the start is mirrored.
   */
  private static Arc2D arc(double cx, double cy, double r, double fromDeg, double extentDeg, int type) {
    // Compass 0 (up) maps to Arc2D's 90°, and the negative extent runs clockwise on screen.
    // Compass 90 therefore starts at three o'clock.
    return new Arc2D.Double(cx - r, cy - r, r * 2, r * 2, 90 - fromDeg, -extentDeg, type);
  }

  /** The filled band between two radii over an arc of the dial. */
  private static Shape band(double cx, double cy, double innerR, double outerR, double fromDeg, double extentDeg) {
    // The outer arc runs forward and the inner arc runs back from the far end, joined into one
    // loop. Reversing the inner arc's direction would make the outline cross itself.
    Path2D band = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    band.append(arc(cx, cy, outerR, fromDeg, extentDeg, Arc2D.OPEN), false);
    band.append(arc(cx, cy, innerR, fromDeg + extentDeg, -extentDeg, Arc2D.OPEN), true);
    band.closePath();
    return band;
  }

  private static BasicStroke stroke(double width) {
    return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
  }

  /**
   * The big instrument — the dark screen with its faint colour bloom, the
   * circuit ornament inside it when {@code ornament} is on, the progress ring
   * with its 48 ticks and its glowing shine, and the outer bezel with its four
   * accent strokes. {@code glow} scales the strength of the soft light.
   */
  static void paintBig(Graphics2D g, double cx, double cy, double r, double progress, Color color, double glow,
      boolean ornament) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      // Strokes grow with the dial but never go under one pixel. r = 48 gives unit 1, and r = 192
      // gives 2.
      double unit = Math.max(1, r / 96.0);
      double swept = DialArt.sweep(progress);

      // The screen — a dark panel, so the instrument reads as its own object
      // on any background — then a faint colour bloom towards its rim.
      g2.setColor(new Color(0x04, 0x03, 0x07, 235));
      g2.fill(ring(cx, cy, r * 0.8));
      // Fractions must rise and match the colour count. The bloom stays clear out to 0.84 × 0.833
      // ≈ 0.7 r, then ramps to 12% × glow at the rim.
      g2.setPaint(new RadialGradientPaint((float) cx, (float) cy, (float) (r * 0.84),
          new float[] {0f, 0.8333333f, 1f},
          new Color[] {Theme.alpha(color, 0), Theme.alpha(color, 0), Theme.alpha(color, 0.12 * glow)}));
      g2.fill(ring(cx, cy, r * 0.84));

      // The ring's track, the band the ticks mark over past the shine, then
      // the ticks themselves.
      g2.setStroke(stroke(unit));
      g2.setColor(Theme.alpha(color, 0.22));
      g2.draw(ring(cx, cy, r * 0.81));
      double restDeg = 360 - swept;
      // At a full sweep nothing is left for the unlit band or its ticks.
      if (restDeg > 0) {
        g2.setColor(Theme.alpha(color, 0.24));
        g2.fill(band(cx, cy, r * 0.89, r * 1.0, swept, restDeg));
        // There are 48 ticks, 7.5° apart. Every sixth is brighter, giving eight major ticks 45°
        // apart.
        for (int i = 0; i < 48; i++) {
          double deg = i * 360.0 / 48.0;
          if (deg < swept) {
            continue; // the glowing shine has already travelled past this one
          }
          double[] in = DialArt.at(r * 0.89, deg);
          double[] out = DialArt.at(r * 1.0, deg);
          g2.setColor(Theme.alpha(color, i % 6 == 0 ? 0.8 : 0.45));
          g2.draw(new Line2D.Double(cx + in[0], cy + in[1], cx + out[0], cy + out[1]));
          // Odd ticks carry a 7.5° arc, so each joins up to the tick after it.
          if (i % 2 == 1) {
            // a faint neon arc along the band, joining this tick to the next
            g2.setColor(Theme.alpha(color, 0.18));
            g2.draw(arc(cx, cy, r * 0.945, deg, 7.5, Arc2D.OPEN));
          }
        }
      }

      // The shine — glowing layers under one crisp band, with bright edges.
      if (swept > 0) {
        // This is the lit band's centre line (0.89 r) and width (0.1 r); the spray strokes are
        // centred on it.
        double midR = r * (0.84 + 0.94) / 2;
        double bandW = r * (0.94 - 0.84);
        // the shine's light — wide, dim layers, each wider than the light
        // band itself, so the soft edge has depth to fall over
        double[] sprayW = {bandW + r * 0.16, bandW + r * 0.1, bandW + r * 0.05};
        double[] sprayA = {0.06, 0.11, 0.2};
        for (int i = 0; i < sprayW.length; i++) {
          g2.setStroke(stroke(sprayW[i]));
          g2.setColor(Theme.alpha(color, sprayA[i] * glow));
          g2.draw(arc(cx, cy, midR, 0, swept, Arc2D.OPEN));
        }
        // The faint outer band goes down first, then the solid band, so the solid colour is never
        // tinted over.
        g2.setColor(Theme.alpha(color, 0.3));
        g2.fill(band(cx, cy, r * 0.94, r * 1.0, 0, swept));
        g2.setColor(color);
        g2.fill(band(cx, cy, r * 0.84, r * 0.94, 0, swept));
        // bright edge rails along both sides and faint cross ticks inside the
        // lit band, so the light has a clean sharp body
        Color edge = lighter(color, 0.25);
        g2.setStroke(stroke(unit));
        g2.setColor(edge);
        // The rails are inset by half a stroke so they lie inside the band's edges rather than
        // straddling them.
        g2.draw(arc(cx, cy, r * 0.84 + unit / 2, 0, swept, Arc2D.OPEN));
        g2.draw(arc(cx, cy, r * 0.94 - unit / 2, 0, swept, Arc2D.OPEN));
        g2.setColor(Theme.alpha(lighter(color, 0.45), 0.3));
        // The count starts at 1 because the 0° line would sit on the band's start edge. It stops
        // before the leading edge, which gets its own stroke.
        for (int i = 1; i * 360.0 / 48.0 < swept; i++) {
          double deg = i * 360.0 / 48.0;
          double[] in = DialArt.at(r * 0.84, deg);
          double[] out = DialArt.at(r * 0.94, deg);
          g2.draw(new Line2D.Double(cx + in[0], cy + in[1], cx + out[0], cy + out[1]));
        }
        // the leading edge itself
        double[] a = DialArt.at(r * 0.84, swept);
        double[] b = DialArt.at(r * 0.94, swept);
        // The leading edge is twice the rail width, so the tip reads clearly.
        g2.setStroke(stroke(unit * 2));
        g2.setColor(lighter(color, 0.45));
        g2.draw(new Line2D.Double(cx + a[0], cy + a[1], cx + b[0], cy + b[1]));
      }

      // The outer bezel — a wide soft halo, the sharp thin ring on top of it,
      // then four neon accent strokes at the compass points.
      g2.setStroke(stroke(4.0 * unit));
      g2.setColor(Theme.alpha(color, 0.14 * glow));
      g2.draw(ring(cx, cy, r));
      g2.setStroke(stroke(1.5 * unit));
      g2.setColor(lighter(color, 0.22));
      g2.draw(ring(cx, cy, r));
      g2.setStroke(stroke(unit));
      g2.setColor(Theme.alpha(lighter(color, 0.2), 0.8));
      // Each accent runs from the inner edge of the light band out past the ring.
      for (int deg = 0; deg < 360; deg += 90) {
        double[] in = DialArt.at(r * 0.84, deg);
        double[] out = DialArt.at(r * 1.04, deg);
        g2.draw(new Line2D.Double(cx + in[0], cy + in[1], cx + out[0], cy + out[1]));
      }

      // The ornament is painted last, so it sits on top of the screen and bloom.
      if (ornament) {
        paintOrnament(g2, cx, cy, r, color, unit);
      }
    } finally {
      g2.dispose();
    }
  }

  /**
   * The circuit ornament inside the big screen — drawn from
   * {@link DialArt#ornament()}: arcs, lines (some ending in a dot) and small
   * specks, all in thin strokes of the ring's colour.
   */
  private static void paintOrnament(Graphics2D g, double cx, double cy, double r, Color color, double unit) {
    DialArt.Ornament o = DialArt.ornament();
    g.setStroke(new BasicStroke((float) unit, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    for (DialArt.Arc arc : o.arcs) {
      g.setColor(Theme.alpha(color, arc.alpha));
      g.draw(arc(cx, cy, r * arc.r, arc.start, arc.length, Arc2D.OPEN));
    }
    for (DialArt.Line line : o.lines) {
      Path2D path = new Path2D.Double();
      // xy holds x, y pairs in units of r, starting at the first pair. An odd count would run past
      // the array at i + 1.
      path.moveTo(cx + line.xy[0] * r, cy + line.xy[1] * r);
      for (int i = 2; i < line.xy.length; i += 2) {
        path.lineTo(cx + line.xy[i] * r, cy + line.xy[i + 1] * r);
      }
      g.setColor(Theme.alpha(color, line.alpha));
      g.draw(path);
      if (line.dot) {
        double ex = cx + line.xy[line.xy.length - 2] * r;
        double ey = cy + line.xy[line.xy.length - 1] * r;
        // The end dot is 0.25 brighter than its line, capped at full opacity.
        g.setColor(Theme.alpha(color, Math.min(1, line.alpha + 0.25)));
        g.fill(ring(ex, ey, unit * 1.2));
      }
    }
    for (DialArt.Speck sp : o.specks) {
      g.setColor(Theme.alpha(color, sp.alpha));
      double x = cx + sp.x * r;
      double y = cy + sp.y * r;
      // A positive length draws a horizontal dash starting at the point. Otherwise a single unit
      // square is centred on it.
      if (sp.length > 0) {
        g.fill(new Rectangle2D.Double(x, y - unit / 2, sp.length * r, unit));
      } else {
        g.fill(new Rectangle2D.Double(x - unit / 2, y - unit / 2, unit, unit));
      }
    }
  }

  /**
   * The small instrument — a faint outer arc, a dim track, and the filled arc
   * with a soft glow under it. The arc opens at the bottom; {@code glow}
   * scales the glow's strength.
   */
  static void paintSmall(Graphics2D g, double cx, double cy, double r, double progress, Color color, double glow) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      double lineWidth = r * 0.11;
      g2.setStroke(stroke(Math.max(1, r / 58)));
      g2.setColor(Theme.alpha(color, 0.15));
      // The arc runs from compass 218° through 284° to 142°. That leaves a 76° gap centred on the
      // bottom.
      g2.draw(arc(cx, cy, r * 1.11, 218.0, 284.0, Arc2D.OPEN));
      g2.setStroke(stroke(lineWidth));
      g2.setColor(Theme.alpha(color, 0.2));
      g2.draw(arc(cx, cy, r, 218.0, 284.0, Arc2D.OPEN));
      double swept = DialArt.smallSweep(progress);
      // An empty reading leaves only the track; the finally block still disposes the copy.
      if (swept <= 0) {
        return;
      }
      Arc2D fill = arc(cx, cy, r, 218.0, swept, Arc2D.OPEN);
      // A stroke 2.4 times wider and faint lies under the crisp fill as its glow.
      g2.setStroke(stroke(lineWidth * 2.4));
      g2.setColor(Theme.alpha(color, 0.12 * glow));
      g2.draw(fill);
      g2.setStroke(stroke(lineWidth));
      g2.setColor(color);
      g2.draw(fill);
    } finally {
      g2.dispose();
    }
  }

  /** The point size at which a font's capitals stand the given height. */
  static float sizeForCap(Font f, double capPx) {
    FontRenderContext frc = new FontRenderContext(null, true, true);
    // The cap height is measured on "H" at 100 pt, then scaled linearly. If H stands 72 px at 100
    // pt, a 36 px cap needs 50 pt. The max guards a zero height.
    double h = f.deriveFont(100f)
        .createGlyphVector(frc, "H").getVisualBounds().getHeight();
    return (float) (capPx * 100.0 / Math.max(1, h));
  }

  /** A copy of the font letter-spaced by the given fraction of an em. */
  static Font tracked(Font f, double emFraction) {
    // Tracking is a fraction of the em, so 0.2 adds a fifth of an em between letters.
    return f.deriveFont(Map.of(
        TextAttribute.TRACKING, (float) emFraction));
  }

  /**
   * The big reading inside a dial: the number, a smaller % sign beside it on
   * the same baseline (left out when the reading is "-"), and an upper-case,
   * letterspaced caption beneath.
   */
  static void paintBigNumber(Graphics2D g, Theme theme, double cx, double cy, double face,
      String number, String caption, Color color) {
    // Readings of three or more characters, such as "100", get a smaller height so they fit inside
    // the dial.
    double numH = face * (number.length() >= 3 ? 0.48 : 0.65);
    Font numBase = theme.text(Font.BOLD, 10);
    Font numFont = numBase.deriveFont(sizeForCap(numBase, numH));
    Font pctFont = numFont.deriveFont(sizeForCap(numFont, numH * 0.66));
    boolean noData = "-".equals(number);
    int nw = g.getFontMetrics(numFont).stringWidth(number);
    int pw = noData ? 0 : g.getFontMetrics(pctFont).stringWidth("%");
    double gap = noData ? 0 : face * 0.02;
    // Number, gap and % sign are centred together as one run.
    double x = cx - (nw + gap + pw) / 2;
    // numH is cap height, so adding half of it puts the capitals' middle at cy − 0.09 face.
    double baseline = cy - face * 0.09 + numH / 2;

    g.setColor(color);
    g.setFont(numFont);
    g.drawString(number, (float) x, (float) baseline);
    if (!noData) {
      g.setFont(pctFont);
      g.drawString("%", (float) (x + nw + gap),
          (float) baseline);
    }

    // The caption: upper case and letterspaced, in the ring's colour.
    Font capBase = theme.text(Theme.MEDIUM, 10);
    Font capFont = tracked(
        capBase.deriveFont(sizeForCap(capBase, face * 0.146)),
        0.2);
    // Locale.ROOT keeps the upper-casing from changing with the user's default locale.
    String upperCaption = caption.toUpperCase(Locale.ROOT);
    int cw = g.getFontMetrics(capFont).stringWidth(upperCaption);
    g.setFont(capFont);
    g.setColor(Theme.alpha(color, 0.9));
    g.drawString(upperCaption, (float) (cx - cw / 2.0),
        (float) (cy + face * 0.49
            + face * 0.146 / 2.0));
  }

  /**
   * The small reading: the caption above the centre, fitted to the arc's span
   * by {@link DialArt#smallName}, and the number with its % sign below it. A
   * three-character reading is drawn a little smaller so it fits.
   */
  static void paintSmallNumber(Graphics2D g, Theme theme, double cx, double cy, double face,
      String number, String caption, Color color) {
    // The caption, shrunk or shortened to fit, above the centre.
    Font capBase = theme.text(Theme.MEDIUM, TextSize.drawn((float) (face * 0.29)));
    // The caption is fitted to 1.4 face with the base font's metrics. The returned scale shrinks
    // the font to match.
    DialArt.Name cap = DialArt.smallName(caption,
        face * 1.4, g.getFontMetrics(capBase)::stringWidth);
    Font capFont = capBase.deriveFont((float) (capBase.getSize2D() * cap.scale()));
    int cw = g.getFontMetrics(capFont).stringWidth(cap.text());
    g.setColor(Theme.alpha(color, 0.85));
    g.setFont(capFont);
    // Half of a "W"'s height centres the caption's capitals on cy − 0.35 face.
    double capH = capFont.createGlyphVector(g.getFontRenderContext(), "W").getVisualBounds().getHeight();
    g.drawString(cap.text(), (float) (cx - cw / 2.0), (float) (cy - face * 0.35 + capH / 2));

    // The reading, below the caption, in the arc's own colour.
    double numH = face * (number.length() >= 3 ? 0.42 : 0.53);
    Font numBase = theme.text(Font.BOLD, 10);
    Font numFont = numBase.deriveFont(sizeForCap(numBase, numH));
    Font pctFont = numFont.deriveFont(sizeForCap(numFont, numH * 0.75));
    boolean noData = "-".equals(number);
    int nw = g.getFontMetrics(numFont).stringWidth(number);
    int pw = noData ? 0 : g.getFontMetrics(pctFont).stringWidth("%");
    double gap = noData ? 0 : face * 0.03;
    double x = cx - (nw + gap + pw) / 2;
    double baseline = cy + face * 0.18 + numH / 2;
    g.setColor(color);
    g.setFont(numFont);
    g.drawString(number, (float) x, (float) baseline);
    if (!noData) {
      g.setFont(pctFont);
      g.drawString("%", (float) (x + nw + gap),
          (float) baseline);
    }
  }
}
