package usagemonitor.desktop.providers;

import java.net.URI;

/** The supported API providers, with their display label and API base. */
public enum Provider {

  // Requests checks that a key only ever reaches its own provider's host.
  ANTHROPIC("Anthropic", URI.create("https://api.anthropic.com/")),
  OPENAI("OpenAI", URI.create("https://api.openai.com/")),
  GEMINI("Gemini", URI.create("https://generativelanguage.googleapis.com/")),
  XAI("xAI", URI.create("https://api.x.ai/"));

  public final String label;
  /**
   * Every key request resolves a relative path against this, and the key may go only to this host.
   */
  final URI base;

  Provider(String label, URI base) {
    this.label = label;
    this.base = base;
  }
}
