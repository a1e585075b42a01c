package usagemonitor.desktop.ui.look;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import usagemonitor.core.Appearance;

/** The rules the look's jobs rest on: wrapping, and holding still. */
class LookRulesTest {

    @Test
    void aWrapLabelGrowsTallerAsItNarrowsButNoNarrowerThanItsWidestWord() {
        // The long word sets the minimum width the label can shrink to.
        WrapLabel label = new WrapLabel("It stops the rain and the extraordinarily bright flicker of the rings.");
        int natural = label.getPreferredSize().width;
        int line = label.getPreferredSize().height;
        // Maximum width equals the one-line width, so the label never stretches wider than its
        // text.
        assertEquals(natural, label.getMaximumSize().width);
        // The width set here decides the preferred height; the height of 1 plays no part.
        label.setSize(natural / 3, 1);
        assertTrue(label.getPreferredSize().height >= 3 * line);
        // Preferred height is exactly lines times line height, with no padding.
        assertEquals(label.lines(natural / 3).size() * line, label.getPreferredSize().height);
        assertEquals(label.getFontMetrics(label.getFont()).stringWidth("extraordinarily"), label.getMinimumSize().width);
    }

    @Test
    void rowsWrapTheirChildrenOntoMoreLines() {
        // 6 is the gap between wrapped lines, as the two-line height below shows.
        JPanel row = new JPanel(new WrapRow(6));
        JButton title = new JButton("A long enough title");
        // right() makes the action sit at the right end of its line.
        JButton action = WrapRow.right(new JButton("Remove"));
        row.add(title);
        row.add(Box.createHorizontalStrut(12));
        row.add(action);
        int wide = row.getPreferredSize().width;
        // On one line the preferred width is the children's widths and the strut, with no gap
        // added between them.
        assertEquals(title.getPreferredSize().width + 12 + action.getPreferredSize().width, wide);
        row.setSize(wide + 100, 50);
        row.doLayout();
        // One line: the action at the right end
        assertEquals(row.getWidth(), action.getX() + action.getWidth());
        assertEquals(title.getY(), action.getY());
        // One pixel short of the one-line width forces a break.
        row.setSize(wide - 1, 50);
        row.doLayout();
        // Two lines: the strut is left out, the action under the title
        assertEquals(title.getHeight() + 6 + action.getHeight(), row.getPreferredSize().height);
        assertTrue(action.getY() >= title.getY() + title.getHeight());

        JPanel flow = new JPanel(new FlowWrap(FlowLayout.LEFT, 8, 0));
        flow.add(new JButton("One"));
        flow.add(new JButton("Two"));
        int one = flow.getPreferredSize().height;
        // Room for the first button plus 20 pushes the second onto a new line; the vertical gap is
        // 0.
        flow.setSize(flow.getComponent(0).getPreferredSize().width + 20, 1);
        assertTrue(flow.getPreferredSize().height > one);
    }

    @Test
    void underReducedMotionTheRainStandsStill() throws InterruptedException {
        // The second argument true means reduced motion, so still.moving() is false.
        Motion still = Motion.of(new Appearance(Appearance.Look.NEON, true));
        Motion moving = Motion.of(new Appearance(Appearance.Look.NEON, false));
        assertFalse(still.moving());
        // Flicker stays at full strength, 1.0, while still.
        assertEquals(1.0, still.flicker(7));
        int[] before = rain(still);
        int[] live = rain(moving);
        // 60 ms gives the moving rain time to change between frames.
        Thread.sleep(60);
        assertArrayEquals(before, rain(still));
        assertFalse(java.util.Arrays.equals(live, rain(moving)));
    }

    private static int[] rain(Motion motion) {
        NeonBackdrop plate = new NeonBackdrop(Theme.NEON, motion, null, new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB));
        plate.setSize(200, 150);
        BufferedImage out = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        plate.paint(g);
        g.dispose();
        // Compares every pixel of the 200 by 150 frame.
        return out.getRGB(0, 0, 200, 150, null, 0, 200);
    }
}
