/*
 * A wrapping label whose leading words get their own font and colour; the constructor stores these
 * and hands them to the base label through its overridable hooks.
 */
package usagemonitor.desktop.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import usagemonitor.desktop.ui.look.WrapLabel;

final class LeadLabel extends WrapLabel {

	private static final long serialVersionUID = 1L;

	private final String lead;
	private final Font bold;
	private final Color leadColor;
	private final float spacing;

	/**
	 * The text must begin with lead followed by a space, or construction throws.
	 */
	LeadLabel(String text, String lead, Font regular, Font bold, Color body, Color leadColor, float spacing) {
		super(text);
		if (!text.startsWith(lead + " ")) {
			throw new IllegalArgumentException("the text starts with its lead");
		}
		this.lead = lead;
		this.bold = bold;
		this.leadColor = leadColor;
		this.spacing = spacing;
		setFont(regular);
		setForeground(body);
		PlainText.of(this);
	}

	String lead() {
		return lead;
	}

	/**
	 * Word count of lead, split on single spaces: "Heads up:" gives 2.
	 */
	@Override
	protected int leads() {
		return lead.split(" ").length;
	}

	@Override
	protected Font leadFont() {
		return bold;
	}

	@Override
	protected Color leadColor() {
		return leadColor;
	}

	@Override
	protected float spacing() {
		return spacing;
	}

	/**
	 * Unlimited width but preferred height, so box layouts widen it without stretching it taller.
	 */
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
	}
}
