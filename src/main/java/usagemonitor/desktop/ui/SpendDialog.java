/*
 * Asks for one provider's API spending budget in dollars, prefilled with the saved amount, and
 * stores it as cents. The ask method supplies Swing dialogs to run, which takes the prompt and the
 * error display as functions. It re-asks until the answer parses or the prompt is cancelled.
 */
package usagemonitor.desktop.ui;

import java.awt.Component;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;

import javax.swing.JOptionPane;

import usagemonitor.desktop.providers.Provider;
import usagemonitor.desktop.providers.ProviderTile;
import usagemonitor.desktop.spending.SpendBudgets;
import usagemonitor.desktop.spending.SpendWords;

/** Asks for one provider's API spending budget. */
final class SpendDialog {

    private SpendDialog() {
    }

    static void ask(Component parent, Provider provider, SpendBudgets budgets, ProviderTile current) {
        run(
                provider,
                budgets,
                current,
                (message, initial) -> (String) Ask.showInputDialog(parent, message, "API spending alerts",
                        JOptionPane.PLAIN_MESSAGE, null, null, initial),
                message -> Ask.showMessageDialog(parent, message, "API spending alerts",
                        JOptionPane.WARNING_MESSAGE));
    }

    static void run(Provider provider,
                    SpendBudgets budgets,
                    ProviderTile current,
                    BinaryOperator<String> ask,
                    Consumer<String> showError) {
        Long budgetCents = budgets.budget(provider);
        // Cents become a two-decimal string, so 4999 shows as "49.99"; with no saved budget the
        // field starts empty.
        String initial = budgetCents == null ? "" : BigDecimal.valueOf(budgetCents, 2).toPlainString();
        while (true) {
            String answer = ask.apply(SpendWords.ask(provider), initial);
            // A null answer, as from a cancelled prompt, leaves the budget untouched.
            if (answer == null) {
                return;
            }
            Long cents = SpendBudgets.cents(answer);
            if (cents != null) {
                try {
                    budgets.set(provider, cents, current);
                } catch (IOException error) {
                    showError.accept("The budget couldn't be saved on this PC.");
                }
                // Returns after a failed save too, so the error is shown once without asking
                // again.
                return;
            }
            // The rejected text is offered again so it can be corrected.
            initial = answer;
            showError.accept("Type an amount in US dollars from 0.01 to 1000000, like 50 or 49.99.");
        }
    }
}
