package usagemonitor.desktop.transcripts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.json.Json;
import usagemonitor.core.text.Redact;

public final class TopUses {

  /** How many labels each row keeps. */
  public static final int MOST = 5;

  /** The longest search term kept, in characters. */
  public static final int MAX_TERM = 40;

  /** The rows nothing has been counted into. */
  public static final TopUses NONE = new TopUses(Map.of());

  private final Map<String, List<Top>> rows;

  private TopUses(Map<String, List<Top>> rows) {
    this.rows = rows;
  }

  /** A row's most used labels, heaviest first, at most {@link #MOST}. */
  public List<Top> top(String row) {
    return rows.getOrDefault(row, List.of());
  }

  /** What kind of label a row's tools produce, or null for rows without labels. */
  public static Kind kind(String toolName) {
    // A null tool name is matched as "" and yields null.
    return switch (toolName == null ? "" : toolName) {
      case "Bash", "PowerShell" -> Kind.COMMANDS;
      case "Read", "Edit", "Write" -> Kind.FILES;
      case "Grep", "Glob", "Web" -> Kind.SEARCHES;
      default -> null;
    };
  }

  /** Reads a line's tool calls down to the nouns worth listing. */
  static List<Use> of(Map<String, Object> message) {
    List<Use> uses = new ArrayList<>();
    try {
      List<?> blocks = Json.list(message, "content");
      if (blocks == null) {
        return uses;
      }
      for (Object block : blocks) {
        // Only tool_use blocks name a tool and its input; text and other blocks are skipped.
        if (!"tool_use".equals(Json.str(block, "type"))) {
          continue;
        }
        String tool = Json.str(block, "name");
        String handle = Json.str(block, "id");
        Object args = block instanceof Map<?, ?> m ? m.get("input") : null;
        String word =
            switch (tool == null ? "" : tool) {
              case "Bash", "PowerShell" -> commandWord(Json.str(args, "command"));
              case "Read", "Edit", "Write", "MultiEdit" -> file(Json.str(args, "file_path"));
              case "NotebookEdit" -> file(Json.str(args, "notebook_path"));
              case "Grep" -> searchTerm(Json.str(args, "pattern"));
              case "Glob" -> searchTerm(globName(Json.str(args, "pattern")));
              case "WebSearch" -> searchTerm(Json.str(args, "query"));
              case "WebFetch" -> site(Json.str(args, "url"));
              default -> null;
            };
        // A call without an id or without a label is dropped.
        if (word != null && handle != null) {
          uses.add(new Use(handle, TokenBreakdown.toolName(tool), word));
        }
      }
      return uses;
    } catch (RuntimeException e) {
      // A line of an unexpected shape yields no uses rather than failing the caller.
      return new ArrayList<>();
    }
  }

  private static String file(String path) {
    String name = Detail.fileName(path);
    return name.isEmpty() ? null : name;
  }

  /**
   * The program's name out of a shell command line.
   *
   * @return the first word's file name, quotes removed and leading {@code KEY=value}
   *         assignments skipped, or null when there is none.
   */
  static String commandWord(String command) {
    if (command == null) {
      return null;
    }
    String rest = command.strip();
    // Each pass removes one word. Example: FOO=1 BAR=2 make test gives make.
    while (true) {
      String word;
      if (rest.startsWith("\"") || rest.startsWith("'")) {
        char close = rest.charAt(0);
        int end = rest.indexOf(close, 1);
        // An unclosed quote takes the rest of the line as the word.
        word = end < 0 ? rest.substring(1) : rest.substring(1, end);
        rest = end < 0 ? "" : rest.substring(end + 1).strip();
      } else {
        int space = 0;
        while (space < rest.length() && !Character.isWhitespace(rest.charAt(space))) {
          space++;
        }
        word = rest.substring(0, space);
        rest = rest.substring(space).strip();
      }
      if (word.isEmpty()) {
        return null;
      }
      // An assignment followed by more words is not the program.
      if (word.matches("[A-Za-z_][A-Za-z0-9_]*=.*") && !rest.isEmpty()) {
        continue;
      }
      String name = Detail.fileName(word);
      return name.isEmpty() ? null : name;
    }
  }

  /** The pattern's last path part. */
  static String globName(String pattern) {
    if (pattern == null) {
      return null;
    }
    String stripped = pattern.strip();
    // Either kind of separator counts.
    int slash = Math.max(stripped.lastIndexOf('/'), stripped.lastIndexOf('\\'));
    return stripped.substring(slash + 1);
  }

  /** The host a fetch was aimed at, lowercased and without a trailing dot. */
  static String site(String url) {
    if (url == null) {
      return null;
    }
    try {
      URI uri = new URI(url.strip());
      String host = uri.getHost();
      // A URL without a host, such as a relative one, yields null.
      if (host == null) {
        return null;
      }
      host = host.toLowerCase(Locale.ROOT);
      // Example: Example.COM. becomes example.com.
      host = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
      return searchTerm(host);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /** A search term bounded to {@link #MAX_TERM}, or null if nothing is left. */
  static String searchTerm(String term) {
    String bounded = Redact.line(term, MAX_TERM);
    return bounded.isEmpty() ? null : bounded;
  }

  /** What kind of label a row lists. */
  public enum Kind {
    COMMANDS,
    FILES,
    SEARCHES
  }

  /** One tool call reduced to its label. */
  public record Use(String id, String row, String label) {}

  /** One label in a row's list. */
  public record Top(String label, int count, long tokens) {}

  /** Counts the uses and shares each turn's tokens across them. */
  public static final class Builder {
    private final Map<String, Map<String, double[]>> rows = new LinkedHashMap<>();

    /**
     * @param tools       the tools the turn's tokens are split among.
     * @param uses        the turn's uses, from {@link #of}.
     * @param subagent    nothing is counted when set.
     * @param tokens      the turn's tokens.
     */
    public Builder add(List<String> tools, List<Use> uses, boolean subagent, long tokens) {
      if (subagent || uses.isEmpty()) {
        return this;
      }
      // The set removes repeats, so a tool called twice in one turn still takes a single share.
      Set<String> names = new LinkedHashSet<>();
      for (String tool : tools) {
        names.add(TokenBreakdown.toolName(tool));
      }
      names.remove("Talk (no tool)");
      if (names.isEmpty()) {
        return this;
      }
      // Each row gets an equal share of the tokens, split evenly among that row's uses.
      double share = (double) tokens / names.size();
      Map<String, Integer> splits = new HashMap<>();
      for (Use use : uses) {
        splits.merge(use.row(), 1, Integer::sum);
      }
      for (Use use : uses) {
        // A use whose row did not take part in the turn adds neither a count nor tokens.
        if (!names.contains(use.row())) {
          continue;
        }
        double[] tally =
            rows.computeIfAbsent(use.row(), k -> new LinkedHashMap<>())
                .computeIfAbsent(use.label(), k -> new double[2]);
        // tally[0] is the use count and tally[1] the fractional tokens.
        tally[0]++;
        tally[1] += share / splits.get(use.row());
      }
      return this;
    }

    public TopUses build() {
      Map<String, List<Top>> out = new HashMap<>();
      rows.forEach(
          (row, words) -> {
            List<Top> sorted = new ArrayList<>();
            words.forEach(
                (label, tally) ->
                    sorted.add(new Top(label, (int) tally[0], (long) Math.floor(tally[1] + 1e-6))));
            // Sorted by tokens and then by count. List.sort is stable, so full ties keep the order
            // in which labels first appeared.
            sorted.sort(
                Comparator.comparingLong(Top::tokens)
                    .reversed()
                    .thenComparing(Comparator.comparingInt(Top::count).reversed()));
            out.put(row, List.copyOf(sorted.subList(0, Math.min(MOST, sorted.size()))));
          });
      return new TopUses(out);
    }
  }
}
