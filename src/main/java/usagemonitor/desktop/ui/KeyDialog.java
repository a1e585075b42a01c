/*
 * Prompts for a provider's API key in a loop until the key is saved or the user cancels. A
 * provider warning needs a Yes to go on, and each warning or refusal replaces the hint text shown
 * in the next round.
 */
package usagemonitor.desktop.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import usagemonitor.desktop.providers.OwnKeys;
import usagemonitor.desktop.providers.Provider;

final class KeyDialog {

	private KeyDialog() {
	}

	static String title(Provider p) {
		return p.label + " API key";
	}

	/**
	 * Returns true only after save accepts the key. The age checkbox is built once, so its tick
	 * carries across rounds, while the password field is new each time.
	 */
	static boolean ask(Component owner, Provider p, OwnKeys own) {
		String how = OwnKeys.howTo(p);
		String hint = "Paste the API key you made on " + p.label + "'s own site. "
				+ (how == null ? "" : how + " ")
				+ "Use an API key you made on the provider's own site: your own key, or your company's key with its permission. Don't pool or rotate keys. Chat subscriptions can't be read this way, only API use. Stintmon only reads usage and cost with this key. It never changes your account or uses the AI model. Use a read-only key where the provider offers one. Some admin keys can change or delete things in your organization, so keep an admin key private. The key stays on this PC, sealed by Windows for your account, and goes only to that provider. Remove a key here at any time, and revoke it at the provider if a device is lost. Stored only on this PC, never sent to us; estimates can be wrong; you're responsible for your provider's terms and charges. Stintmon is for adults (18+).";
		JCheckBox adult = new JCheckBox("I'm 18 or older, and this is my own key (or my company's key, and I'm allowed to use it).");
		adult.setName("ownKeyAdult");
		for (;;) {
			JPasswordField field = new JPasswordField(28);
			JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
			form.add(new JLabel("<html><div style='width:340px'>" + escape(hint) + "</div></html>"));
			form.add(field);
			form.add(adult);
			int choice = Ask.showConfirmDialog(owner, form, title(p), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			// The key is read and the field cleared right after the dialog closes, whatever the
			// choice.
			char[] secret = field.getPassword();
			field.setText("");
			try {
				if (choice != JOptionPane.OK_OPTION) {
					return false;
				}
				String advice = OwnKeys.warning(p, secret);
				if (advice != null && Ask.showConfirmDialog(owner, advice + " Save it?", title(p),
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
					hint = advice;
					continue;
				}
				String refused = own.save(p, secret, adult.isSelected());
				if (refused != null) {
					hint = refused;
					continue;
				}
				return true;
			} finally {
				Arrays.fill(secret, '\0');
			}
		}
	}

	/**
	 * The hint goes inside an HTML label, so a < in advice or refusal text would otherwise be read
	 * as markup.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
