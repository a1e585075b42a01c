// Stand-in for the provider APIs that Stintmon's own-key check reads (Anthropic, OpenAI, Gemini, xAI):
// a local HTTP server that answers the cost report pages and the models request that checks a key,
// from a JSON file of keys and cost records read at start. Every answer is computed per request:
// the date filter, the pages, 401 for an unknown key and 403 for a key that may not read costs.
//
// Run:  java stubs/ProviderApi.java <port> <keys.json>
// then start Stintmon with -Dstintmon.providerApi=http://127.0.0.1:<port>
//
// keys.json:
// {"pageSize": 2,
//  "keys": [{"provider": "anthropic", "key": "sk-ant-admin01-example", "admin": true},
//           {"provider": "openai", "key": "sk-proj-example", "admin": false}],
//  "costs": [{"provider": "anthropic", "day": "2026-05-03", "usd": "12.34"}]}
// Providers are anthropic, openai, gemini and xai; "pageSize" caps each page (default 100).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ProviderApi {

  static List<Map<String, Object>> keys;
  static List<Map<String, Object>> costs;
  static int pageSize;

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: java stubs/ProviderApi.java <port> <keys.json>");
      System.exit(2);
    }
    var file = (Map<String, Object>) new Parser(Files.readString(Path.of(args[1]))).value();
    keys = (List<Map<String, Object>>) file.getOrDefault("keys", List.of());
    costs = (List<Map<String, Object>>) file.getOrDefault("costs", List.of());
    pageSize = file.get("pageSize") instanceof BigDecimal size ? size.intValueExact() : 100;
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      try (exchange) {
        try {
          answer(exchange);
        } catch (RuntimeException e) {
          send(exchange, 400, "{\"error\":{\"message\":\"bad request\"}}");
        }
      }
    });
    server.start();
    System.out.println("Provider API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  static void answer(HttpExchange exchange) throws IOException {
    var path = exchange.getRequestURI().getPath();
    var query = query(exchange.getRequestURI().getRawQuery());
    var headers = exchange.getRequestHeaders();
    var auth = headers.getFirst("Authorization");
    String key;
    List<String> providers;
    if (headers.getFirst("x-api-key") != null) {
      key = headers.getFirst("x-api-key");
      providers = List.of("anthropic");
      if (headers.getFirst("anthropic-version") == null) {
        send(exchange, 400, "{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\"}}");
        return;
      }
    } else if (headers.getFirst("x-goog-api-key") != null) {
      key = headers.getFirst("x-goog-api-key");
      providers = List.of("gemini");
    } else if (auth != null && auth.startsWith("Bearer ")) {
      key = auth.substring(7);
      providers = List.of("openai", "xai");
    } else {
      key = null;
      providers = List.of();
    }
    var entry = keys.stream()
        .filter(k -> providers.contains(k.get("provider")) && k.get("key").equals(key))
        .findFirst().orElse(null);
    if (entry == null) {
      send(exchange, 401, "{\"error\":{\"type\":\"authentication_error\",\"message\":\"invalid key\"}}");
      return;
    }
    var provider = (String) entry.get("provider");
    var admin = Boolean.TRUE.equals(entry.get("admin"));
    switch (provider + " " + path) {
      case "anthropic /v1/models", "openai /v1/models", "xai /v1/models" ->
          send(exchange, 200, "{\"data\":[{\"id\":\"stand-in-model\"}],\"has_more\":false}");
      case "gemini /v1beta/models" -> send(exchange, 200, "{\"models\":[{\"name\":\"models/stand-in\"}]}");
      case "anthropic /v1/organizations/analytics/cost", "openai /v1/organization/costs" -> {
        if (provider.equals("anthropic") && headers.getFirst("anthropic-beta") == null) {
          send(exchange, 400, "{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\"}}");
        } else if (!admin) {
          send(exchange, 403, "{\"error\":{\"type\":\"permission_error\",\"message\":\"admin key needed\"}}");
        } else {
          send(exchange, 200, provider.equals("anthropic") ? anthropic(query) : openAi(query));
        }
      }
      default -> send(exchange, 404, "{\"error\":{\"message\":\"not found\"}}");
    }
  }

  /** One row per cost record from the start day on, amounts in cents. */
  static String anthropic(Map<String, String> query) {
    var from = LocalDate.ofInstant(Instant.parse(query.get("starting_at")), ZoneOffset.UTC);
    var rows = new ArrayList<String>();
    for (var cost : costs("anthropic", from)) {
      rows.add("{\"starting_at\":\"" + cost.get("day") + "T00:00:00Z\",\"currency\":\"USD\",\"amount\":\""
          + usd(cost).movePointRight(2).toPlainString() + "\"}");
    }
    return page(rows, query);
  }

  /** One bucket per day that has costs from the start time on, amounts in dollars. */
  static String openAi(Map<String, String> query) {
    var from = LocalDate.ofInstant(Instant.ofEpochSecond(Long.parseLong(query.get("start_time"))), ZoneOffset.UTC);
    var days = new TreeMap<String, List<String>>();
    for (var cost : costs("openai", from)) {
      days.computeIfAbsent((String) cost.get("day"), d -> new ArrayList<>())
          .add("{\"object\":\"organization.costs.result\",\"amount\":{\"value\":" + usd(cost).toPlainString()
              + ",\"currency\":\"usd\"}}");
    }
    var buckets = new ArrayList<String>();
    days.forEach((day, results) -> {
      var start = LocalDate.parse(day).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
      buckets.add("{\"object\":\"bucket\",\"start_time\":" + start + ",\"end_time\":" + (start + 86400)
          + ",\"results\":[" + String.join(",", results) + "]}");
    });
    return page(buckets, query);
  }

  static List<Map<String, Object>> costs(String provider, LocalDate from) {
    return costs.stream()
        .filter(c -> provider.equals(c.get("provider")) && !LocalDate.parse((String) c.get("day")).isBefore(from))
        .sorted((a, b) -> ((String) a.get("day")).compareTo((String) b.get("day")))
        .toList();
  }

  static BigDecimal usd(Map<String, Object> cost) {
    return new BigDecimal(cost.get("usd").toString());
  }

  /** The page the cursor points at; the cursor is the offset of its first item. */
  static String page(List<String> items, Map<String, String> query) {
    var limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "100")), pageSize);
    var from = Integer.parseInt(query.getOrDefault("page", "0"));
    var to = Math.min(items.size(), from + limit);
    var more = to < items.size();
    return "{\"data\":[" + String.join(",", items.subList(from, to)) + "],\"has_more\":" + more
        + ",\"next_page\":" + (more ? "\"" + to + "\"" : "null") + "}";
  }

  static Map<String, String> query(String raw) {
    var query = new HashMap<String, String>();
    if (raw == null) return query;
    for (var pair : raw.split("&")) {
      var at = pair.indexOf('=');
      if (at > 0) {
        query.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  static void send(HttpExchange exchange, int status, String body) throws IOException {
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** Just enough JSON for the keys file: objects, arrays, strings, numbers, true, false and null. */
  static final class Parser {
    final String text;
    int at;

    Parser(String text) {
      this.text = text;
    }

    Object value() {
      space();
      var c = text.charAt(at);
      if (c == '{') {
        var map = new LinkedHashMap<String, Object>();
        at++;
        space();
        if (text.charAt(at) == '}') {
          at++;
          return map;
        }
        do {
          var name = (String) value();
          space();
          expect(':');
          map.put(name, value());
          space();
        } while (text.charAt(at++) == ',');
        if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("expected } at " + at);
        return map;
      }
      if (c == '[') {
        var list = new ArrayList<Object>();
        at++;
        space();
        if (text.charAt(at) == ']') {
          at++;
          return list;
        }
        do {
          list.add(value());
          space();
        } while (text.charAt(at++) == ',');
        if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("expected ] at " + at);
        return list;
      }
      if (c == '"') {
        var out = new StringBuilder();
        at++;
        while ((c = text.charAt(at++)) != '"') {
          if (c == '\\') {
            c = text.charAt(at++);
            if (c == 'u') {
              c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
              at += 4;
            } else if (c == 'n') {
              c = '\n';
            } else if (c == 't') {
              c = '\t';
            }
          }
          out.append(c);
        }
        return out.toString();
      }
      var start = at;
      while (at < text.length() && ",}] \t\r\n".indexOf(text.charAt(at)) < 0) at++;
      var word = text.substring(start, at);
      return switch (word) {
        case "true" -> Boolean.TRUE;
        case "false" -> Boolean.FALSE;
        case "null" -> null;
        default -> new BigDecimal(word);
      };
    }

    void space() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    void expect(char c) {
      if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c + " at " + at);
    }
  }
}
