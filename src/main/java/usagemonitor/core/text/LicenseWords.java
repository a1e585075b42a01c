package usagemonitor.core.text;

import java.util.List;
import java.util.function.Function;

/**
 * The Licenses window's words: the bundled fonts, their copyright lines and the license files that
 * go with them.
 */
public final class LicenseWords {

	public static final boolean CLEARED = false;

	public static final String TITLE = "Open-source licenses";
	public static final String INTRO = "Stintmon™ includes these fonts, unmodified. Each is licensed under the SIL Open Font License, Version 1.1, shown in full below.";

	/** Shown in place of a license text that could not be read. */
	public static final String UNREADABLE = "This license could not be read.";

	/** One bundled font family: its name, copyright line, font files and license file. */
	public record Item(String name, String copyright, List<String> fonts, String license) {}

	/**
	 * This order is the page's order. Each license value is a file name, which the function given
	 * to body resolves to text.
	 */
	public static final List<Item> ITEMS = List.of(
		new Item("Orbitron Bold",
			"Copyright (c) 2009, Matt McInerney, with Reserved Font Name \"Orbitron\".",
			List.of("Orbitron-Bold.ttf"),
			"OFL.txt"),
		new Item("Barlow Regular, Medium and SemiBold",
			"Copyright 2017 The Barlow Project Authors",
			List.of("Barlow-Regular.ttf", "Barlow-Medium.ttf", "Barlow-SemiBold.ttf"),
			"Barlow-OFL.txt"));

	/** The whole page: the intro, then each item's name, copyright and license text, read through
	 *  {@code license}; a null text is shown as {@link #UNREADABLE}. */
	public static String body(Function<Item, String> license) {
		var b = new StringBuilder(INTRO);
		for (var item : ITEMS) {
			var words = license.apply(item);
			b.append("\n\n").append(item.name()).append('\n').append(item.copyright()).append("\n\n")
				.append(words == null ? UNREADABLE : words.strip());
		}
		return b.toString();
	}

	private LicenseWords() {}
}
