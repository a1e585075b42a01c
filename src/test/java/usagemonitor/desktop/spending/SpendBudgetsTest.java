package usagemonitor.desktop.spending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import usagemonitor.desktop.providers.Provider;
import usagemonitor.desktop.providers.ProviderTile;

class SpendBudgetsTest {

  @Test
  void fortyOfFiftyDollarsIsDueAtSeventyFivePercentOnce(@TempDir Path data) throws Exception {
    var budgets = new SpendBudgets(data);
    // Amounts are in cents: 4000 of 5000 is 80%, so the step reported is 75, the highest one
    // passed.
    budgets.set(Provider.ANTHROPIC, 5000, null);
    var tile = new ProviderTile(Provider.ANTHROPIC, ProviderTile.Kind.USAGE, "$40", 4000L, System.currentTimeMillis());

    var due = budgets.due(List.of(tile), true);
    assertEquals(List.of(new SpendBudgets.Due(Provider.ANTHROPIC, 75)), due);
    // stands() holds while the budget that raised this notice is still set; removing it below
    // makes the notice stale.
    assertTrue(budgets.stands(due.get(0)));
    // Told once, and remembered on disk.
    assertEquals(List.of(), new SpendBudgets(data).due(List.of(tile), true));
    budgets.remove(Provider.ANTHROPIC);
    assertFalse(budgets.stands(due.get(0)));
  }

  @Test
  void aBudgetTakenOutOfTheFileIsGoneOnTheNextRead(@TempDir Path data) throws Exception {
    var budgets = new SpendBudgets(data);
    budgets.set(Provider.ANTHROPIC, 5000, null);
    // The file is changed behind the object's back, so budget() must read the file again rather
    // than answer from what set() stored.
    Files.writeString(data.resolve(SpendBudgets.FILE), "{\"budgets\":{}}");
    assertNull(budgets.budget(Provider.ANTHROPIC));
  }
}
