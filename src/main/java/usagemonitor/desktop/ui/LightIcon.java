/*
 * Draws a status light as a filled circle with a darker rim, either as a Swing icon of a fixed
 * square size or into a new transparent image. Both paths share draw.
 */
package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

import usagemonitor.core.Light;

public final class LightIcon implements Icon {

	static final Color GREEN = new Color(0x2E7D32);
	static final Color YELLOW = new Color(0xF9A825);
	static final Color RED = new Color(0xC62828);
	static final Color NONE = new Color(0x9E9E9E);

	private final Light light;
	private final int size;

	public LightIcon(Light light, int size) {
		this.light = light;
		this.size = size;
	}

	/**
	 * Null gives grey; every value other than GREEN and YELLOW gives red.
	 */
	public static Color color(Light l) {
		if (l == null) {
			return NONE;
		}
		return switch (l) {
		case GREEN -> GREEN;
		case YELLOW -> YELLOW;
		default -> RED;
		};
	}

	public static BufferedImage image(Light l, int size) {
		BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			draw(g, l, 0, 0, size);
		} finally {
			g.dispose();
		}
		return out;
	}

	/**
	 * The inset is an eighth of size and at least 1: size 16 gives inset 2, diameter 12 and a
	 * 1-pixel rim. drawOval spans one pixel more than the width it is given, so diameter - 1
	 * matches the edge of the fill.
	 */
	static void draw(Graphics2D g, Light l, int x, int y, int size) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int inset = Math.max(1, size / 8);
		int diameter = size - 2 * inset;
		g.setColor(color(l));
		g.fillOval(x + inset, y + inset, diameter, diameter);
		g.setColor(color(l).darker());
		g.setStroke(new BasicStroke(Math.max(1f, size / 16f)));
		g.drawOval(x + inset, y + inset, diameter - 1, diameter - 1);
	}

	/**
	 * Draws on a copy of the graphics, so the hint, colour and stroke set by draw don't carry over
	 * to the caller.
	 */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			draw(g2, light, x, y, size);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}
}
