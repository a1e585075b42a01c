package usagemonitor.desktop.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import usagemonitor.core.BarLabels;
import usagemonitor.core.ContextFill;
import usagemonitor.core.DrillBars;
import usagemonitor.core.TokenBreakdown;
import usagemonitor.core.text.AvoidableWords;
import usagemonitor.core.text.SpentWords;
import usagemonitor.core.text.TopUsesWords;
import usagemonitor.desktop.model.AccountView;
import usagemonitor.desktop.model.SessionView;
import usagemonitor.desktop.transcripts.Avoidable;
import usagemonitor.desktop.transcripts.TopUses;
import usagemonitor.desktop.ui.look.Neon;
import usagemonitor.desktop.ui.look.RingGauge;
import usagemonitor.desktop.ui.look.TextSize;
import usagemonitor.desktop.ui.look.Theme;

// One session's details, painted rather than built from components: each layout measures and
// places every line once for a width and records the drawing steps, and painting replays them
// scaled by K. Only the close button is a real component.
final class SessionPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    // Top inset of the title and of the close button.
    static final int PAD = 24;
    // Left and right margin of the content.
    static final int P = 30;
    // Where the words beside the context ring start, from the left margin.
    static final int RIGHT_COLUMN = 200;
    // Where the tool bars start, from the left margin, and how far before the right edge they end.
    static final int BAR_AT = 188;
    static final int BAR_END = 152;
    // The least height of the context ring's block.
    static final int RING = 160;
    // Distance between two tool rows.
    static final double ROW = 32.55;

    // The panel's preferred width in pixels, grown with the text size.
    static final int W;

    // Card fill for the neon theme.
    static final Color FILL = MeterPicker.FILL;
    // The unfilled part of a bar or of the ring.
    static final Color TRACK = new Color(0x1A1F2B);

    // One color per tool row, in turn.
    static final Color[] TOOL_COLORS = {
            new Color(0xB47AF5), new Color(0xF2558F), new Color(0xFF8A1F), new Color(0x2ED8C3),
            new Color(0xF5C542), new Color(0x3A9BF5), new Color(0x68D86A), new Color(0xD9A0F5),
    };
    // Fixed colors for talk without a tool and for the folded rest.
    static final Color TALK = new Color(0x8A97AA);
    static final Color REST = new Color(0x4F5560);

    // One color per kind of token, in the order SpentWords.kinds lists them.
    static final Color[] KIND_COLORS = { TOOL_COLORS[0], TOOL_COLORS[5], TOOL_COLORS[3], TOOL_COLORS[2] };

    // Scale from layout units to pixels, grown with the text size.
    static final double K = 0.8 * TextSize.scale();
    static { W = TextSize.px(640); }

    private final transient Theme theme;
    private final Color accent;    // the status color: the ring, the title, the focus ring
    private transient AccountView account;   // both replaced by take
    private transient SessionView session;
    private long now;
    private final transient ZoneId zone;
    private final JButton close;   // placed by layoutFor from the laid-out width

    // Drawing steps recorded by the last layout, replayed on paint.
    private final transient List<Op> ops = new ArrayList<>();
    // Every text placed by the last layout, in pixels.
    private final transient List<Drawn> drawn = new ArrayList<>();
    // Each tool row's vertical band, in layout units, for clicks and keys.
    private final transient List<Spot> spots = new ArrayList<>();
    private transient Chart chart;                       // the open tool's by-time chart, if any; its bars' tooltips read from it
    private String drilled;                              // the tool open to its details, if any
    // The row the keyboard is on, by name, so it stays on the same row when the layout moves.
    private String current;
    // Whether the accessible name currently speaks the keyboard's row.
    private boolean spoken;
    // Told the open row's name, or "" when none is open.
    private transient Consumer<String> onDrill = s -> {};
    private int laidOut = -1;      // the width the ops were laid out for, or -1
    private int height;
    private boolean framed = true; // whether the panel paints its own card and edge

    SessionPanel(Theme theme, Color accent, AccountView account, SessionView session, long now, ZoneId zone, Runnable onClose) {
        this.theme = theme;
        this.accent = accent == null ? theme.violet : accent;
        this.account = account;
        this.session = session;
        this.now = now;
        this.zone = zone;
        setOpaque(false);
        // Absolute placement: the close button is placed by layoutFor.
        setLayout(null);
        setName("sessionPanel");
        close = new JButton(new Cross(theme.text));
        close.setName("sessionPanelClose");
        close.setForeground(theme.text);
        close.setContentAreaFilled(false);
        close.setBorderPainted(false);
        close.setFocusPainted(true);
        close.setOpaque(false);
        close.setMargin(new Insets(0, 0, 0, 0));
        close.getAccessibleContext().setAccessibleName("Close");
        close.setToolTipText("Close");
        close.addActionListener(e -> onClose.run());
        add(close);
        getAccessibleContext().setAccessibleName(session.label);

        layoutFor(W);
        describe();

        // A click on a tool row opens or closes it; the hand cursor shows which rows can be clicked.
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                String row = rowAt(e.getX(), e.getY());
                if (row == null) return;
                drill(row.equals(drilled) ? null : row);
                say(spoken);
                onDrill.accept(drilled == null ? "" : drilled);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                setCursor(Cursor.getPredefinedCursor(rowAt(e.getX(), e.getY()) == null ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        ToolTipManager.sharedInstance().registerComponent(this);

        // Focusable so the keys can walk the tool rows.
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                key(e);
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                relayout();
                say(true);
            }

            @Override
            public void focusLost(FocusEvent e) {
                relayout();
                say(false);
            }
        });
    }

    // Up, Down, Home and End move between the tool rows; Enter and Space open or close the current one.
    private void key(KeyEvent e) {
        List<String> order = new ArrayList<>();
        session.tokens.rows().forEach(r -> order.add(r.name()));
        if (order.isEmpty()) return;
        int at = order.indexOf(current);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP -> current = order.get(Math.max(0, at - 1));
            case KeyEvent.VK_DOWN -> current = order.get(Math.min(order.size() - 1, at + 1));
            case KeyEvent.VK_HOME -> current = order.get(0);
            case KeyEvent.VK_END -> current = order.get(order.size() - 1);
            case KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> {
                // A second press closes the row again.
                if (current == null) return;
                drill(current.equals(drilled) ? null : current);
                say(true);
                onDrill.accept(drilled == null ? "" : drilled);
                e.consume();
                return;
            }
            default -> { return; }
        }
        e.consume();
        relayout();
        say(true);
        for (Spot s : spots) {
            if (s.name().equals(current)) {
                scrollRectToVisible(new Rectangle(0, k(s.top()), getWidth(), k(s.bottom() - s.top()) + 2));
            }
        }
    }

    // Names the panel after the keyboard's row and its place while focused, otherwise after the session.
    private void say(boolean focused) {
        spoken = focused && current != null;
        String name = session.label;
        List<TokenBreakdown.Row> all = session.tokens.rows();
        for (int i = 0; spoken && i < all.size(); i++) {
            if (all.get(i).name().equals(current)) {
                name = SpentWords.spoken(words(all.get(i)))
                        + SpentWords.rowPlace(i + 1, all.size(), current.equals(drilled));
            }
        }
        getAccessibleContext().setAccessibleName(name);
    }

    private String words(TokenBreakdown.Row r) {
        return r.name() + " " + SpentWords.pct(r.tokens(), session.tokens)
                + ", " + ContextFill.tokens(r.tokens()) + " tokens";
    }

    // Takes fresh data, keeping the keyboard's row and the open row where they still exist, and
    // tells onDrill when the open row is gone.
    void take(AccountView freshAccount, SessionView freshSession, long freshNow) {
        account = freshAccount;
        session = freshSession;
        now = freshNow;
        String keptCursor = current;
        String keptDrilled = drilled;
        on(keptCursor);
        drill(keptDrilled);
        say(spoken);
        if (keptDrilled != null && drilled == null) {
            onDrill.accept("");
        }
    }

    // Shows the session as closed, ended at its last activity, once it has left the display state.
    void closed(long freshNow) {
        take(account, session.closed() ? session : session.closedAt(session.lastActivityMillis), freshNow);
    }

    // Puts the keyboard on the named row, or on none if the session has no such row.
    SessionPanel on(String name) {
        current = session.tokens.rows().stream().anyMatch(r -> r.name().equals(name)) ? name : null;
        return this;
    }

    // Lays out again at the same width and repaints.
    private void relayout() {
        int width = laidOut;
        laidOut = -1;
        layoutFor(width);
        repaint();
    }

    // The keyboard's row, by name.
    String current() {
        return current;
    }

    // Opens the named row, or closes any open row if no row has that name.
    SessionPanel drill(String name) {
        drilled = null;
        for (TokenBreakdown.Row r : session.tokens.rows()) {
            if (r.name().equals(name)) {
                drilled = name;
            }
        }
        // The height changes with the open row, so lay out again and ask for the new size.
        int width = laidOut;
        laidOut = -1;
        layoutFor(width);
        describe();
        setPreferredSize(new Dimension(width, height));
        revalidate();
        repaint();
        return this;
    }

    // The open row's name, or null.
    String drilled() {
        return drilled;
    }

    SessionPanel onDrill(Consumer<String> onDrill) {
        this.onDrill = onDrill;
        return this;
    }

    // One chart bar in words, for its tooltip and for screen readers.
    private static String barWords(String when, long tokens) {
        return when + ": " + ContextFill.tokens(tokens) + " tokens";
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        Chart c = chart;
        // The pointer is in pixels, the chart in layout units.
        double x = e.getX() / K;
        double y = e.getY() / K;
        if (c == null || y < c.top() || y > c.bottom()) {
            return null;
        }
        int at = BarLabels.barAt(c.x(), c.width(), c.tips().size(), x);
        return at < 0 ? null : c.tips().get(at);
    }

    // The tool row under a point in pixels, or null.
    String rowAt(int x, int y) {
        // The spots are kept in layout units, so the point is scaled back first.
        double cx = x / K;
        double cy = y / K;
        int scaledWidth = (int) Math.round(laidOut / K);
        if (cx < 0 || cx > scaledWidth) return null;
        for (Spot s : spots) {
            if (cy >= s.top() && cy < s.bottom()) return s.name();
        }
        return null;
    }

    // The accessible description: all painted text, then each row and the open row in words.
    private void describe() {
        String said = SpentWords.spoken(String.join(". ", texts()));
        getAccessibleContext().setAccessibleDescription(session.tokens.rows().isEmpty()
                ? said : said + ". Rows open with Enter.");
    }

    // The theme's font at a size grown with the text size.
    private Font font(float size) {
        float drawn = TextSize.drawn(size);
        return theme.neon ? theme.text(Theme.MEDIUM, drawn) : Theme.font(Font.PLAIN, drawn);
    }

    private Font tracked(float size, float tracking) {
        return font(size).deriveFont(Map.of(TextAttribute.TRACKING, tracking));
    }

    private Color teal() {
        return theme.neon ? Theme.NEON_TEAL : theme.textDim;
    }

    // Lays the picture out for a width in pixels and returns the drawn lines in painted order.
    List<String> layoutFor(int width) {
        ops.clear();
        drawn.clear();
        spots.clear();
        chart = null;
        laidOut = width;
        final int w = (int) Math.round(width / K);
        final int right = w - P;
        // The close button sits at the top right.
        close.setBounds(k(right - 26.0), k(24.0), k(34.0), k(34.0));

        // The title: the session's name over a line of what it's doing.
        int y = PAD + 33;
        Font titleFont = tracked(27f, 0.1f);
        String title = session.label.toUpperCase(Locale.ROOT);
        text(fit(title, titleFont, right - 44 - 30), P, y, titleFont, accent);
        y += 28;
        for (String line : wrap(subLine(), font(17f), right - 30)) {
            text(line, P, y, font(17f), theme.textDim);
            y += 20;
        }
        final int ringTop = y + 5;
        y = ring(ringTop, w);

        divider(y, w);
        y += 29;
        TokenBreakdown br = session.tokens;
        Font head = tracked(16f, 0.14f);
        text(fit("WHERE THIS SESSION'S TOKENS WENT", head, right - 30), P, y, head, accent);
        if (br.total() <= 0L) {
            y += 34;
            for (String line : wrap("No replies kept for this session yet.", font(17f), right - 30)) {
                text(line, P, y, font(17f), theme.textDim);
                y += 21;
            }
        } else {
            String sub = SpentWords.total(br, allKept());
            Font subFont = font(15.5f);
            int subW = width(sub, subFont);
            int headW = width("WHERE THIS SESSION'S TOKENS WENT", head);
            if (P + headW + 16 + subW <= right) {
                // both on one line: the total flush right
                text(sub, right - subW, y, subFont, theme.textDim);
            } else {
                // too long to sit beside the heading: under it instead
                y += 22;
                text(sub, P, y, subFont, theme.textDim);
            }

            y = tools(br, y + 37, w) + 35;

            y = kinds(br, y, w);
        }

        y = avoidable(y, w);
        divider(y + 30, w);
        y += 51;
        for (String line : wrap("From your local Claude Code files. Tool and server names only, as you named them.", font(16.5f), right - 30)) {
            text(line, P, y, font(16.5f), theme.textDim);
            y += 20;
        }
        this.height = k(work(y + 14, w) + P - 8);
        ArrayList<String> lines = new ArrayList<>();
        drawn.forEach(d -> lines.add(d.text()));
        return lines;
    }

    // The line under the title: account, state, and when it started and how long it ran.
    private String subLine() {
        String where = session.closed() ? "closed" : session.mayBeWaitingForYou
                ? "needs you" : session.light.label.toLowerCase(Locale.ROOT);
        StringBuilder line = new StringBuilder(account.alias).append(" \u00b7 ").append(where);
        if (session.startedMillis > 0) {
            line.append(" \u00b7 started ").append(SessionTable.NeonRow.started(session, zone))
                    // a closed session's run time ends when it ended, an open one's now
                    .append(" \u00b7 ").append(session.closed() ? "ran " : "running ").append(
                            SessionTable.NeonRow.runtime((session.closed() ? session.endedMillis : now) - session.startedMillis));
        }
        return line.toString();
    }

    private boolean allKept() {
        return SpentWords.allKept(session.startedMillis, now);
    }

    // The context ring on the left and what it reads on the right; returns the y below both.
    private int ring(int top, int w) {
        final int ringSize = RIGHT_COLUMN - PAD;
        ContextFill context = session.context;          // null when no reply has reported the window yet
        final double x = P + ringSize / 2.0;
        final double cy = top + 80.0;
        final double radius = 72.0;
        final double pct = context == null ? 0 : context.pct();
        ops.add(g -> {
            g.setStroke(new BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(TRACK);
            // A 270-degree arc open at the bottom, from 225 degrees going clockwise.
            g.draw(new Arc2D.Double(x - radius, cy - radius, 2 * radius, 2 * radius, RingGauge.START_DEG, -RingGauge.SWEEP_DEG, Arc2D.OPEN));
            if (pct > 0) {
                final double sweep = RingGauge.SWEEP_DEG * Math.min(100.0, pct) / 100.0;
                // A glow of wider, faint strokes under the filled part.
                for (float glow = 32f; glow > 14f; glow -= 4f) {
                    g.setColor(Theme.alpha(accent, 0.07));
                    g.setStroke(new BasicStroke(glow, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g.draw(new Arc2D.Double(x - radius, cy - radius, 2 * radius, 2 * radius, RingGauge.START_DEG, -sweep, Arc2D.OPEN));
                }
                g.setColor(accent);
                g.setStroke(new BasicStroke(14f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Arc2D.Double(x - radius, cy - radius, 2 * radius, 2 * radius, RingGauge.START_DEG, -sweep, Arc2D.OPEN));
                // A white dot at the tip of the filled part.
                final double tip = Math.toRadians(RingGauge.START_DEG - sweep);
                g.setColor(Color.WHITE);
                g.fill(new Ellipse2D.Double(x + radius * Math.cos(tip) - 3, cy - radius * Math.sin(tip) - 3, 6, 6));
            }
        });
        String pctLabel = context == null ? "-" : Math.round(context.pct()) + "%";
        Font pctFont = font(40f);
        text(pctLabel, (int) Math.round(x - width(pctLabel, pctFont) / 2.0), (int) cy + 15, pctFont, accent);
        Font contextFont = tracked(14f, 0.16f);
        text("CONTEXT", (int) Math.round(x - width("CONTEXT", contextFont) / 2.0), (int) cy + 40, contextFont, theme.text);

        final int colX = P + RIGHT_COLUMN;
        final int colW = w - P - colX;
        int ty = top + 33;
        Font ctxHead = tracked(15.5f, 0.14f);
        text(fit("CONTEXT WINDOW", ctxHead, colW), colX, ty, ctxHead, teal());
        ty += 39;
        if (context == null) {
            for (String line : wrap("Not known yet: no reply has said how full it is.", font(19f), colW)) {
                text(line, colX, ty, font(19f), theme.text);
                ty += 23;
            }
        } else {
            for (String line : wrap(context.of(), font(28.5f), colW)) {
                text(line, colX, ty, font(28.5f), theme.text);
                ty += 32;
            }
            ty += 1;
            for (String line : wrap("Read from this session's latest turn.", font(16.5f), colW)) {
                text(line, colX, ty, font(16.5f), theme.textDim);
                ty += 22;
            }
        }
        if (!account.fiveHour.noLimit()) {
            ty += 6;
            double of5h = session.tokens5h <= 0 ? -1 : session.sharePct(account.tokens5h);
            for (String line : wrap(SpentWords.share(account.alias, of5h), font(16.5f), colW)) {
                text(line, colX, ty, font(16.5f), theme.textDim);
                ty += 22;
            }
        }
        // Never shorter than the ring itself.
        return Math.max(top + RING, ty - 22 + 8) + 19;
    }

    // One clickable row per tool with its bar, share and tokens; the open row's details follow
    // it. Returns the last baseline.
    private int tools(TokenBreakdown br, int y, int w) {
        final int barX = P + BAR_AT;
        final int barEnd = w - BAR_END;
        final int pctEnd = w - 103;
        final int tokensEnd = w - P;

        Font headFont = tracked(14f, 0.16f);
        text("BY TOOL", P, y, headFont, theme.textDim);
        Font hintFont = font(14.5f);
        int hintW = width("Click a row for more.", hintFont);
        // The hint sits beside the heading if both fit, otherwise under it.
        if (P + width("BY TOOL", headFont) + 16 + hintW <= w - P) {
            text("Click a row for more.", w - P - hintW, y, hintFont, theme.textDim);
        } else {
            y += 20;
            text(fit("Click a row for more.", hintFont, w - 2 * P), P, y, hintFont, theme.textDim);
        }
        double rowY = y + 34;

        long maxTokens = 1;
        for (var r : br.rows()) {
            maxTokens = Math.max(maxTokens, r.tokens());
        }
        Font nameFont = font(18f);
        Font toksFont = font(15f);
        int colorIndex = 0;
        for (var r : br.rows()) {
            final int textY = (int) Math.round(rowY);
            // Talk and the folded rest have fixed colors; the tools take theirs in turn.
            final Color col = r.name().equals("Talk (no tool)") ? TALK
                    : r.name().equals("Other") ? REST : TOOL_COLORS[colorIndex++ % TOOL_COLORS.length];
            final boolean minor = r.name().equals("Other");
            text(fit(r.name(), nameFont, 176), P, textY, nameFont, minor ? theme.textDim : theme.text);

            final double fill = (double) r.tokens() / maxTokens;
            final int barW = barEnd - barX;
            ops.add(g -> {
                g.setColor(TRACK);
                g.fill(new Rectangle2D.Double(barX, textY - 12, barW, 12));
                g.setColor(col);
                g.fill(new Rectangle2D.Double(barX, textY - 12, Math.max(3, barW * fill), 12));
            });

            String pct = SpentWords.pct(r.tokens(), br);
            text(pct, pctEnd - width(pct, nameFont), textY, nameFont, theme.text);
            String tokens = ContextFill.tokens(r.tokens());
            text(tokens, tokensEnd - width(tokens, toksFont), textY, toksFont, theme.textDim);
            y = textY;
            // The arrow before the name: pointing down when the row is open, right when closed.
            final boolean open = r.name().equals(drilled);
            final int tipX = 13;
            final int arrowTop = textY - 11;
            ops.add(g -> {
                Path2D arrow = new Path2D.Double();
                if (open) {
                    arrow.moveTo(tipX, arrowTop + 2);
                    arrow.lineTo(tipX + 9, arrowTop + 2);
                    arrow.lineTo(tipX + 4.5, arrowTop + 9);
                } else {
                    arrow.moveTo(tipX + 2, arrowTop);
                    arrow.lineTo(tipX + 8, arrowTop + 5);
                    arrow.lineTo(tipX + 2, arrowTop + 10);
                }
                arrow.closePath();
                g.setColor(Theme.alpha(minor ? theme.textDim : theme.text, 0.7));
                g.fill(arrow);
            });

            int spotTop = (int) Math.round(textY - ROW + 9);
            if (open) {
                y = drillDown(r.name(), br.drill(r.name()), col, textY, w);
                rowY = y + ROW + 6;
            } else {
                rowY += ROW;
            }
            int spotBottom = (int) Math.round(rowY - ROW + 9);
            spots.add(new Spot(r.name(), spotTop, spotBottom));
            // The keyboard's row gets a ring around its band while the panel has focus.
            if (r.name().equals(current) && isFocusOwner()) {
                ops.add(g -> {
                    g.setColor(Theme.alpha(accent, 0.8));
                    g.setStroke(new BasicStroke(1.5f));
                    g.draw(new Rectangle2D.Double(8, spotTop - 2, w - P, spotBottom - spotTop));
                });
            }
        }

        String folded = SpentWords.other(br);
        if (folded != null) {
            y += 27;
            for (String line : wrap(folded, toksFont, w - 2 * P)) {
                text(line, P, y, toksFont, theme.textDim);
                y += 19;
            }
            y -= 19;
        }

        return y;
    }

    // The open row's details: what the tool is, its tokens by kind, its tokens over time and its
    // top uses. Returns the last baseline.
    private int drillDown(String name, TokenBreakdown.Drill split, Color col, int y, int w) {
        final int inner = P + 16;
        final int width = w - P - inner;

        int lineY = y;
        final String said = SpentWords.toolLine(name);
        if (said != null) {
            lineY += 24;
            for (String line : wrap(said, font(15f), width)) {
                text(line, inner, lineY, font(15f), theme.text);
                lineY += 19;
            }
            lineY -= 19;
        }

        int barY = lineY + 14;
        List<SpentWords.Part> parts = SpentWords.kinds(split);
        ops.add(g -> {
            double cx = inner;
            for (int i = 0; i < parts.size(); i++) {
                double bw = split.total() <= 0 ? 0 : (double) width * parts.get(i).tokens() / split.total();
                g.setColor(KIND_COLORS[i]);
                g.fill(new Rectangle2D.Double(cx, barY, Math.max(0, bw - 2), 9));
                cx += bw;
            }
        });
        Font legendFont = font(15f);
        int lx = inner, ly = barY + 30;
        for (int i = 0; i < parts.size(); i++) {
            String label = parts.get(i).label();
            int lw = 16 + width(label, legendFont);
            if (lx > inner && lx + lw > w - P) {
                lx = inner;
                ly += 20;
            }
            Color c = KIND_COLORS[i];
            int drawX = lx, drawY = ly;
            ops.add(g -> {
                g.setColor(c);
                g.fill(new Rectangle2D.Double(drawX, drawY - 10, 10, 10));
            });
            text(label, lx + 16, ly, legendFont, theme.textDim);
            lx += lw + 16;
        }

        boolean byDay = DrillBars.byDay(split.byHour());
        List<DrillBars.Bar> bars = DrillBars.bars(split.byHour(), zone);
        if (bars.isEmpty()) {
            return topUses(name, ly, inner, width);
        }

        long peak = 1;
        for (var b : bars) {
            peak = Math.max(peak, b.tokens());
        }
        int label = ly + 30;
        text(byDay ? "BY DAY" : "BY HOUR", inner, label, tracked(13f, 0.16f), theme.textDim);
        int barTop = label + 10, barH = 44;
        double cell = (double) width / bars.size();
        final double gap = Math.min(4.0, cell * 0.25);
        final long tallest = peak;
        ops.add(g -> {
            g.setColor(TRACK);
            g.fill(new Rectangle2D.Double(inner, barTop + barH - 1, width, 1));
            g.setColor(col);
            for (int i = 0; i < bars.size(); i++) {
                long tokens = bars.get(i).tokens();
                if (tokens <= 0) {
                    continue;
                }
                double fillHeight = Math.max(2, (double) barH * tokens / tallest);
                g.fill(new Rectangle2D.Double(inner + i * cell, barTop + barH - fillHeight, Math.max(1, cell - gap), fillHeight));
            }
        });

        Font axisFont = font(14f);
        int ay = barTop + barH + 18;
        // BarLabels picks which labels fit; every bar keeps its tooltip.
        String[] shown = new String[bars.size()];
        double[] labelWidth = new double[bars.size()];
        List<String> tips = new ArrayList<>();
        for (int i = 0; i < bars.size(); i++) {
            shown[i] = DrillBars.label(bars.get(i).start(), byDay, zone);
            labelWidth[i] = width(shown[i], axisFont);
            tips.add(barWords(shown[i], bars.get(i).tokens()));
        }
        for (BarLabels.Placed p : BarLabels.place(inner, width, labelWidth, 12.0)) {
            text(shown[p.bar()], (int) Math.floor(p.x()), ay, axisFont, theme.textDim);
        }
        chart = new Chart(inner, barTop, width, ay + 6, tips);

        return topUses(name, ay, inner, width);
    }

    // The open tool's most used commands, files or searches, with their counts and tokens.
    private int topUses(String name, int y, int inner, int width) {
        List<TopUses.Top> top = session.topUses.top(name);
        String head = usesHead(name);
        if (top.isEmpty() || head == null) {
            return y;
        }
        y += 30;
        text(head, inner, y, tracked(13f, 0.16f), theme.textDim);

        Font font = font(15f);
        for (TopUses.Top use : top) {
            y += 21;
            String numbers = TopUsesWords.numbers(use.count(), use.tokens());
            int nw = width(numbers, font);
            text(fit(use.label(), font, Math.max(20, width - nw - 12)), inner, y, font, theme.text);
            text(numbers, inner + width - nw, y, font, theme.textDim);
        }
        return y;
    }

    // The heading for a tool's top uses, or null if the tool has none.
    private static String usesHead(String name) {
        TopUses.Kind kind = TopUses.kind(name);
        return kind == null ? null : switch (kind) {
            case COMMANDS -> "TOP COMMANDS";
            case FILES -> "TOP FILES";
            case SEARCHES -> "TOP SEARCHES";
        };
    }

    // How many avoidable items of each group are listed.
    static final int MOST_AVOIDABLE = 5;

    // Tokens that might have been avoided, and tokens spent on repeated work, each with its biggest items.
    private int avoidable(int y, int w) {
        Avoidable.Summary summary = session.avoidable;
        int right = w - P;
        Font lineFont = font(15.5f);
        Font headFont = font(16f);
        if (summary.avoidable() > 0) {
            y += 40;
            text(fit(AvoidableWords.total(summary.avoidable()), headFont, right - 30), P, y, headFont, theme.text);
            for (String line : wrap("Estimates from this session's own records. Some of this use may have been needed.", lineFont, right - 30)) {
                y += 20;
                text(line, P, y, lineFont, theme.textDim);
            }
            y = avoidableItems(summary, false, y + 6, right, lineFont);
        }
        if (summary.repeated() > 0) {
            y += 34;
            for (String line : wrap(AvoidableWords.repeated(summary.repeated()), headFont, right - 30)) {
                text(line, P, y, headFont, theme.text);
                y += 21;
            }
            y = avoidableItems(summary, true, y - 15, right, lineFont);
        }
        return y;
    }

    private int avoidableItems(Avoidable.Summary summary, boolean repeat, int y, int right, Font lineFont) {
        List<Avoidable.Item> these = new ArrayList<>();
        for (Avoidable.Item item : summary.items()) {
            if (item.reason() == Avoidable.Reason.REPEAT == repeat) {
                these.add(item);
            }
        }
        these.sort(Comparator.comparingLong(Avoidable.Item::tokens).reversed());
        // The biggest ones first, at most MOST_AVOIDABLE of them.
        for (Avoidable.Item item : these.subList(0, Math.min(MOST_AVOIDABLE, these.size()))) {
            for (String line : wrap(avoidableLine(item), lineFont, right - 30 - 14)) {
                y += 20;
                text(line, P + 14, y, lineFont, theme.textDim);
            }
        }
        return y;
    }

    // One avoidable item in words.
    static String avoidableLine(Avoidable.Item item) {
        return switch (item.reason()) {
            case RETRY -> AvoidableWords.retry(item.tokens());
            case COMPACT -> AvoidableWords.compact(item.tokens());
            case CACHE -> AvoidableWords.cache(item.minutes(), item.tokens());
            case REPEAT -> AvoidableWords.same(item.tokens());
        };
    }

    // The session's tokens split by kind, as one bar with a legend under it.
    private int kinds(TokenBreakdown br, int y, int w) {
        final int left = P;
        final int barW = w - 2 * P;
        text("BY KIND", left, y, tracked(14f, 0.16f), theme.textDim);
        final int barY = y + 17;
        List<SpentWords.Part> parts = SpentWords.kinds(br);
        ops.add(g -> {
            double cx = left;
            for (int i = 0; i < parts.size(); i++) {
                double bw = br.total() <= 0 ? 0 : (double) barW * parts.get(i).tokens() / br.total();
                g.setColor(KIND_COLORS[i]);
                g.fill(new Rectangle2D.Double(cx, barY, Math.max(0, bw - 2), 17));
                cx += bw;
            }
        });
        // Each kind is a square and its label, wrapping when the line is full.
        Font legendFont = font(16.5f);
        int lx = left, ly = barY + 35;
        for (int i = 0; i < parts.size(); i++) {
            String part = parts.get(i).label();
            int needed = 18 + width(part, legendFont);
            if (lx > left && lx + needed > w - P) {
                lx = left;
                ly += 22;
            }
            Color color = KIND_COLORS[i];
            int drawX = lx, drawY = ly;
            ops.add(g -> {
                g.setColor(color);
                g.fill(new Rectangle2D.Double(drawX, drawY - 11, 11, 11));
            });
            text(part, lx + 18, ly, legendFont, theme.text);
            lx += needed + 20;
        }
        return ly;
    }

    // What the session is working on, from its transcript details.
    private int work(int y, int w) {
        List<String> lines = new ArrayList<>();
        if (!session.details.available()) {
            lines.add("Details unavailable: the transcript doesn't say yet, or this version can't read its format.");
        } else {
            if (!session.details.todo().isEmpty()) {
                lines.add("Current task: " + session.details.todo());
            }
            if (session.details.todoTotal() > 0) {
                lines.add("Tasks: " + session.details.todoDone()
                        + " of " + session.details.todoTotal() + " done");
            }
            if (!session.details.summary().isEmpty()) {
                lines.add("Last said: " + session.details.summary());
            }
            if (!session.details.files().isEmpty()) {
                lines.add("Files used recently: " + String.join(", ", session.details.files()));
            }
        }
        if (session.project != null) {
            lines.add("Project folder: " + session.project);
        }
        if (lines.isEmpty()) {
            return y;
        }
        divider(y, w);
        y += 29;
        text("ITS WORK", P, y, tracked(14f, 0.16f), theme.textDim);
        y += 26;
        for (String entry : lines) {
            for (String line : wrap(entry, font(16.5f), w - 2 * P)) {
                text(line, P, y, font(16.5f), theme.text);
                y += 21;
            }
            y += 3;
        }
        return y - 24;
    }

    private void divider(int y, int w) {
        ops.add(g -> {
            g.setColor(new Color(255, 255, 255, 34));
            g.fillRect(P, y, w - 2 * P, 2);
        });
    }

    // One placed line of text, its position and width in pixels.
    record Drawn(String text, int x, int y, int width) {}

    // Records a line of text: kept in pixels for drawn(), painted in layout units.
    private void text(String s, int x, int y, Font font, Color col) {
        int kw = width(s, font);
        drawn.add(new Drawn(s, k(x), k(y), k(kw)));
        ops.add(g -> {
            g.setFont(font);
            g.setColor(col);
            g.drawString(s, x, y);
        });
    }

    private static int k(double v) {
        return (int) Math.round(v * K);
    }

    private int width(String s, Font font) {
        return getFontMetrics(font).stringWidth(s);
    }

    // Lines wrapped to a width, each also cut to fit in case a single word is wider.
    private List<String> wrap(String s, Font font, int px) {
        List<String> lines = new ArrayList<>();
        for (String line : MeterPicker.wrap(s, getFontMetrics(font), px)) {
            lines.add(fit(line, font, px));
        }
        return lines;
    }

    // The text, or as much of it as fits followed by an ellipsis.
    private String fit(String s, Font font, int px) {
        FontMetrics fm = getFontMetrics(font);
        return fm.stringWidth(s) <= px ? s : fit(s, font, px, fm);
    }

    private static String fit(String s, Font font, int px, FontMetrics fm) {
        for (int n = s.length() - 1; n > 0; n--) {
            // Trailing spaces go before the ellipsis.
            String t = s.substring(0, n).strip() + "\u2026";
            if (fm.stringWidth(t) <= px) return t;
        }
        return "\u2026";
    }

    List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    // Everything painted, then each row and the open row's details in words.
    private List<String> texts() {
        List<String> said = new ArrayList<>();
        drawn.forEach(d -> said.add(d.text()));
        session.tokens.rows().forEach(r -> said.add(words(r)));
        if (drilled != null) {
            TokenBreakdown.Drill split = session.tokens.drill(drilled);
            List<String> kinds = new ArrayList<>();
            SpentWords.kinds(split).forEach(part -> kinds.add(part.label()));
            String sentence = SpentWords.toolLine(drilled);
            if (sentence != null) {
                said.add(drilled + ": " + sentence.substring(0, sentence.length() - 1));
            }
            said.add(drilled + ": " + String.join(", ", kinds));
            String head = usesHead(drilled);
            if (head != null) {
                for (TopUses.Top top : session.topUses.top(drilled)) {
                    String numbers = TopUsesWords.numbers(top.count(), top.tokens());
                    said.add(head + ": " + top.label() + ", " + numbers);
                }
            }
            boolean byDay = DrillBars.byDay(split.byHour());
            for (var bar : DrillBars.bars(split.byHour(), zone)) {
                said.add(barWords(DrillBars.label(bar.start(), byDay, zone), bar.tokens()));
            }
        }
        return said;
    }

    // The height in pixels for a width in pixels, laying out again if the width changed.
    int heightFor(int width) {
        if (width != laidOut) {
            layoutFor(width);
        }
        return height;
    }

    // Leaves the card and its edge to whoever holds the panel.
    SessionPanel unframed() {
        framed = false;
        repaint();
        return this;
    }

    boolean framed() {
        return framed;
    }

    // The card behind the panel.
    static void fill(Graphics2D g, Theme theme, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (theme.neon) {
            g.setColor(FILL);
            g.fill(Neon.octagon(0, 0, w - 1, h - 1, 16, 16));
        } else {
            // An opaque background first, then the card color over it.
            g.setColor(new Color(theme.backgroundTop.getRGB()));
            g.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
            g.setColor(theme.card);
            g.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
        }
    }

    // The card's edge, in the given color on the neon theme.
    static void edge(Graphics2D g, Theme theme, Color accent, int w, int h) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (theme.neon) {
            Path2D octagon = Neon.octagon(0, 0, w - 1, h - 1, 16, 16);
            g.setStroke(new BasicStroke(5f));
            g.setColor(Theme.alpha(accent, 0.18823529411764706));
            g.draw(octagon);
            g.setStroke(new BasicStroke(1.6f));
            g.setColor(accent);
            g.draw(octagon);
        } else {
            g.setColor(theme.cardEdge);
            g.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(W, heightFor(W));
    }

    // Lays out again when the width changes.
    @Override
    public void doLayout() {
        if (getWidth() > 0 && getWidth() != laidOut) {
            layoutFor(getWidth());
        }
    }

    @Override
    protected void paintComponent(Graphics raw) {
        if (getWidth() != laidOut) {
            // The width may change without doLayout running first.
            layoutFor(getWidth());
        }
        Graphics2D g = (Graphics2D) raw.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            if (framed) {
                fill(g, theme, getWidth(), getHeight());
                edge(g, theme, accent, getWidth(), getHeight());
            }
            // The recorded steps are in layout units.
            g.scale(K, K);
            for (Op op : ops) {
                op.paint(g);
            }
        } finally {
            g.dispose();
        }
    }

    private interface Op {
        void paint(Graphics2D g);
    }

    // The open tool's chart in layout units, with one tooltip per bar.
    private record Chart(int x, int top, int width, int bottom, List<String> tips) {}

    // A tool row's vertical band in layout units.
    private record Spot(String name, int top, int bottom) {}

    // The close button's cross, white while the pointer is over it.
    private record Cross(Color color) implements Icon {
        @Override
        public void paintIcon(Component c, Graphics raw, int x, int y) {
            Graphics2D g = (Graphics2D) raw.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(c.isEnabled() && ((JButton) c).getModel().isRollover() ? Color.WHITE : color);
            g.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.drawLine(x + 1, y + 1, x + 15, y + 15);
            g.drawLine(x + 15, y + 1, x + 1, y + 15);
            g.dispose();
        }

        @Override
        public int getIconWidth() {
            return 16;
        }

        @Override
        public int getIconHeight() {
            return 16;
        }
    }
}
