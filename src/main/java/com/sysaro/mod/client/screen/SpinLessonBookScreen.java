/*
 * Renders a six-tab lesson book as a client screen: a warning page followed by lesson pages, each
 * built from translation keys chosen by the current page number and gated by how many lessons have
 * been completed. Page changes come from the two arrow buttons and from clicks on the side tabs,
 * and both paths run the same steps: re-measure content height, clamp that page's scroll offset,
 * refresh the buttons, and send the new page number to the server. While rendering, the block
 * helpers each return the y where the next block starts. measurePageContentHeight repeats that
 * arithmetic without drawing, so scroll limits are known before and between frames. Scrolling is
 * stored per page and driven by the wheel and the arrow, page, home and end keys; on page 5,
 * observed sunflower and nautilus clues add a golden-ratio figure drawn pixel by pixel.
 */
package com.sysaro.mod.client.screen;

import com.sysaro.mod.client.util.GoldenRatioGeometry;
import com.sysaro.mod.network.C2SSpinBookPagePacket;
import com.sysaro.mod.network.ModNetwork;
import com.sysaro.mod.spin.SpinManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

public final class SpinLessonBookScreen extends Screen {
    private static final int BOOK_WIDTH = 338;
    private static final int BOOK_HEIGHT = 224;
    /**
     * Content offsets from the book's top-left corner; with BOOK_HEIGHT 224, CONTENT_TOP 66 and
     * CONTENT_BOTTOM_PADDING 37, the visible scroll viewport is 224 - 37 - 66 = 121 pixels tall.
     */
    private static final int CONTENT_LEFT = 49;
    private static final int CONTENT_TOP = 66;
    private static final int CONTENT_WIDTH = 246;
    private static final int CONTENT_BOTTOM_PADDING = 37;
    private static final int CONTENT_GAP = 7;
    /**
     * Pixels moved per arrow key press and per unit of wheel delta.
     */
    private static final int SCROLL_STEP = 18;

    /**
     * Colours are packed ARGB; the 0x55 alpha of GOLD_GLOW makes the glow passes of the
     * golden-ratio figure translucent, while the other named colours are fully opaque.
     */
    private static final int COVER = 0xFF2A1712;
    private static final int COVER_EDGE = 0xFF130B09;
    private static final int PAPER = 0xFFF1E3BA;
    private static final int PAPER_LIGHT = 0xFFF8EDCD;
    private static final int INK = 0xFF35271E;
    private static final int MUTED_INK = 0xFF705D48;
    private static final int GOLD = 0xFFB68B2D;
    private static final int GOLD_DARK = 0xFF76551A;
    private static final int GOLD_LIGHT = 0xFFFFD96A;
    private static final int GOLD_GLOW = 0x55FFD24A;
    private static final int GOLDEN_RATIO_ORANGE = 0xFFFF7A1A;
    private static final int WARNING = 0xFF8A2722;
    private static final int COMPLETE = 0xFF48784C;

    /**
     * Captured once at construction and never updated while the screen is open, so progress made
     * meanwhile shows only on a newly built screen.
     */
    private final int completedLessons;
    private final boolean corpseBound;
    private final boolean sunflowerObserved;
    private final boolean nautilusObserved;
    /**
     * Scroll offset in pixels for each page, indexed by page number directly, so slot 0 is not
     * used by the page paths; keeping one offset per page restores a page's position when the
     * player returns to it.
     */
    private final int[] scrollByPage = new int[7];

    /**
     * Current page; both page-changing paths only pick targets from 1 up to highestUnlockedPage().
     */
    private int page = 1;
    /**
     * Height of the current page's content, read by maxScroll(); it is refreshed before every
     * clamp and, during rendering, replaced by the height actually drawn.
     */
    private int measuredContentHeight;
    private Button previousButton;
    private Button nextButton;

    public SpinLessonBookScreen(
            final int completedLessons,
            final boolean corpseBound,
            final boolean sunflowerObserved,
            final boolean nautilusObserved
    ) {
        super(Component.m_237115_("screen.jojo.spin_lesson_note"));
        // The lesson count is passed through Mth.m_14045_ with bounds 0 and 5 before it is stored;
        // it feeds page unlocking and the status chip.
        this.completedLessons = Mth.m_14045_(completedLessons, 0, 5);
        this.corpseBound = corpseBound;
        this.sunflowerObserved = sunflowerObserved;
        this.nautilusObserved = nautilusObserved;
    }

    @Override
    protected void m_7856_() {
        // Book's top-left corner, from half the space left after subtracting the book size from
        // f_96543_ and f_96544_; render and the mouse handlers compute it the same way, so hit
        // tests match the drawn layout.
        final int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        final int y = (this.f_96544_ - BOOK_HEIGHT) / 2;
        // Both buttons are 34 by 19 and sit 29 pixels above the book's bottom, one 20 pixels in
        // from the left edge and one whose right side is 20 pixels in from the right edge (338 -
        // 54 + 34 = 318).
        this.previousButton = this.m_142416_(Button.m_253074_(
                Component.m_237113_("‹"), button -> this.changePage(-1)
        ).m_252987_(x + 20, y + BOOK_HEIGHT - 29, 34, 19).m_253136_());
        this.nextButton = this.m_142416_(Button.m_253074_(
                Component.m_237113_("›"), button -> this.changePage(1)
        ).m_252987_(x + BOOK_WIDTH - 54, y + BOOK_HEIGHT - 29, 34, 19).m_253136_());
        // Measuring comes before clamping because clampScroll reads maxScroll(), which depends on
        // measuredContentHeight; the opening page is then reported.
        this.measuredContentHeight = this.measurePageContentHeight();
        this.clampScroll();
        this.updateButtons();
        this.sendPageViewed();
    }

    private void changePage(final int delta) {
        // The candidate page is passed through Mth.m_14045_ with 1 and highestUnlockedPage() as
        // bounds; if that yields the current page, the method returns before any state change or
        // packet.
        final int next = Mth.m_14045_(this.page + delta, 1, this.highestUnlockedPage());
        if (next == this.page) {
            return;
        }
        this.page = next;
        // Same four steps, in the same order, as after a tab click: measure, clamp, refresh
        // buttons, notify the server.
        this.measuredContentHeight = this.measurePageContentHeight();
        this.clampScroll();
        this.updateButtons();
        this.sendPageViewed();
    }

    private int highestUnlockedPage() {
        // Unlocking is decided by SpinManager from the stored lesson count; tabs, buttons, clicks
        // and tooltips all ask this method, so they agree on which pages are reachable.
        return SpinManager.highestUnlockedBookPage(this.completedLessons);
    }

    private void updateButtons() {
        // Null checks let this run before the buttons are assigned; the previous button's f_93623_
        // is true only past page 1, and the next button's only below the highest unlocked page.
        if (this.previousButton != null) {
            this.previousButton.f_93623_ = this.page > 1;
        }
        if (this.nextButton != null) {
            this.nextButton.f_93623_ = this.page < this.highestUnlockedPage();
        }
    }

    private void sendPageViewed() {
        // Sent on opening and after each real page change, never on scrolling or on re-clicking
        // the current tab.
        ModNetwork.sendToServer(new C2SSpinBookPagePacket(this.page));
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Draw order sets layering: book, tabs, header, content and footer first, then super draws
        // the buttons over them, and the locked-tab tooltip comes last so nothing covers it.
        this.m_280273_(graphics);
        final int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        final int y = (this.f_96544_ - BOOK_HEIGHT) / 2;
        this.drawBook(graphics, x, y);
        this.drawPageTabs(graphics, x, y);
        this.drawHeader(graphics, x, y);
        this.drawScrollablePageContent(graphics, x, y);
        this.drawFooter(graphics, x, y);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.renderLockedTabTooltip(graphics, x, y, mouseX, mouseY);
    }

    private void drawBook(final GuiGraphics graphics, final int x, final int y) {
        // The book is nested fills: an offset translucent shadow, the cover edge, the cover and an
        // inner border, then two paper layers inset further each time.
        graphics.m_280509_(x + 8, y + 9, x + BOOK_WIDTH + 8, y + BOOK_HEIGHT + 9, 0x65000000);
        graphics.m_280509_(x, y, x + BOOK_WIDTH, y + BOOK_HEIGHT, COVER_EDGE);
        graphics.m_280509_(x + 3, y + 3, x + BOOK_WIDTH - 3, y + BOOK_HEIGHT - 3, COVER);
        graphics.m_280509_(x + 7, y + 7, x + BOOK_WIDTH - 7, y + BOOK_HEIGHT - 7, 0xFF4B2A1E);

        graphics.m_280509_(x + 15, y + 12, x + BOOK_WIDTH - 15, y + BOOK_HEIGHT - 13, PAPER);
        graphics.m_280509_(x + 18, y + 15, x + BOOK_WIDTH - 18, y + BOOK_HEIGHT - 16, PAPER_LIGHT);
        // Nine faint ruled lines, 20 pixels apart, starting 24 below the top.
        for (int i = 0; i < 9; i++) {
            final int lineY = y + 24 + i * 20;
            graphics.m_280509_(x + 20, lineY, x + BOOK_WIDTH - 20, lineY + 1, 0x0F6B4D32);
        }
        // A dark strip with a one-pixel highlight beside it, then nine binding holes 21 pixels
        // apart, down the left margin.
        graphics.m_280509_(x + 31, y + 13, x + 34, y + BOOK_HEIGHT - 14, 0x8040271A);
        graphics.m_280509_(x + 34, y + 13, x + 35, y + BOOK_HEIGHT - 14, 0x50FFF1C9);
        for (int i = 0; i < 9; i++) {
            final int holeY = y + 22 + i * 21;
            graphics.m_280509_(x + 25, holeY, x + 30, holeY + 2, 0xFFB98C4A);
        }

        // Frame around header and content, 8 pixels outside the content column on both sides.
        drawOutline(graphics, x + CONTENT_LEFT - 8, y + CONTENT_TOP - 37,
                x + CONTENT_LEFT + CONTENT_WIDTH + 8,
                y + BOOK_HEIGHT - 34, 0x553E2D20);
    }

    private void drawHeader(final GuiGraphics graphics, final int x, final int y) {
        final int contentX = x + CONTENT_LEFT;
        // Page 1 is the warning page; later pages show lesson number page - 1 in the kicker, so
        // page 2 is lesson 1.
        final int accent = this.page == 1 ? WARNING : GOLD_DARK;
        final String kicker = this.page == 1
                ? Component.m_237115_("book.jojo.spin.warning_kicker").getString()
                : Component.m_237110_("book.jojo.spin.lesson_kicker", new Object[]{this.page - 1}).getString();
        graphics.m_280056_(this.f_96547_, kicker, contentX, y + 21, accent, false);

        // The title wraps to the column width, but at most two lines are drawn, 11 pixels apart,
        // and the gold rule follows the last drawn line: one line puts it at y + 47, two at y +
        // 58.
        final List<FormattedCharSequence> titleLines = this.f_96547_.m_92923_(this.titleForPage(), CONTENT_WIDTH);
        int lineY = y + 34;
        for (int i = 0, max = Math.min(2, titleLines.size()); i < max; i++) {
            graphics.m_280649_(this.f_96547_, titleLines.get(i), contentX, lineY, INK, false);
            lineY += 11;
        }
        graphics.m_280509_(contentX, lineY + 2, contentX + CONTENT_WIDTH, lineY + 3, GOLD);
        graphics.m_280509_(contentX, lineY + 3, contentX + 56, lineY + 4, GOLD_DARK);

        // The chip's right edge is aligned with the content column's right edge.
        drawStatusChip(graphics, contentX + CONTENT_WIDTH, y + 20);
    }

    private void drawStatusChip(final GuiGraphics graphics, final int right, final int y) {
        final Component label;
        final int color;
        // Page 1 always warns; a lesson page counts as complete once completedLessons reaches its
        // lesson number page - 1, so page 3 shows complete with 2 lessons done and current with 1.
        if (this.page == 1) {
            label = Component.m_237115_("book.jojo.spin.status.warning");
            color = WARNING;
        } else if (this.completedLessons >= this.page - 1) {
            label = Component.m_237115_("book.jojo.spin.status.complete");
            color = COMPLETE;
        } else {
            label = Component.m_237115_("book.jojo.spin.status.current");
            color = GOLD_DARK;
        }
        // Width is the label width plus 5 pixels of padding on each side, and the chip extends
        // leftward from right.
        final int width = this.f_96547_.m_92852_(label) + 10;
        final int left = right - width;
        graphics.m_280509_(left, y, right, y + 13, 0x40221912);
        drawOutline(graphics, left, y, right, y + 13, color);
        graphics.m_280614_(this.f_96547_, label, left + 5, y + 3, color, false);
    }

    private void drawScrollablePageContent(final GuiGraphics graphics, final int x, final int y) {
        final int left = x + CONTENT_LEFT;
        final int top = y + CONTENT_TOP;
        final int bottom = y + BOOK_HEIGHT - CONTENT_BOTTOM_PADDING;
        final int viewport = bottom - top;
        // Height is re-measured and the offset clamped every frame before it is read, so the
        // offset applied below is within the current limit.
        this.measuredContentHeight = this.measurePageContentHeight();
        this.clampScroll();
        final int scroll = this.scrollByPage[this.page];

        // Content is drawn between m_280588_ on the column rectangle (1 pixel wider on each side)
        // and m_280618_, and between the push and pop calls it is shifted up by the scroll offset,
        // so at offset 30 the first block starts at top - 30.
        graphics.m_280588_(left - 1, top, left + CONTENT_WIDTH + 1, bottom);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, -scroll, 0.0F);

        final int end = this.page == 1
                ? this.drawWarningPage(graphics, left, top)
                : this.drawLessonPage(graphics, left, top);
        // The height actually drawn, never less than the viewport, replaces the measured one, and
        // the scrollbar drawn next uses it; at 121 or less, maxScroll() is 0.
        this.measuredContentHeight = Math.max(viewport, end - top);

        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
        drawScrollBar(graphics, left, top, bottom);
    }

    /**
     * Stacks the quote, instruction, objective and unlock blocks, with CONTENT_GAP after each of
     * the first three and 5 after the last; measurePageContentHeight adds the same amounts, so the
     * two must change together.
     */
    private int drawLessonPage(final GuiGraphics graphics, final int x, int y) {
        final Component quote = this.quoteForPage().m_6881_().m_130940_(ChatFormatting.ITALIC);
        y = this.drawQuoteBox(graphics, x, y, quote) + CONTENT_GAP;
        y = this.drawSection(graphics, x, y,
                Component.m_237115_("book.jojo.spin.section.instruction"),
                this.instructionForPage(), 0xFFE8D7A9) + CONTENT_GAP;
        // Page 5 replaces the plain objective block with the clue layout.
        if (this.page == 5) {
            y = this.drawLessonFourObjective(graphics, x, y, this.objectiveForPage()) + CONTENT_GAP;
        } else {
            y = this.drawSection(graphics, x, y,
                    Component.m_237115_("book.jojo.spin.section.objective"),
                    this.objectiveForPage(), 0xFFE5D19C) + CONTENT_GAP;
        }
        return this.drawUnlockLine(graphics, x, y, this.unlockForPage()) + 5;
    }

    private int drawWarningPage(final GuiGraphics graphics, final int x, int y) {
        // The warning wraps to 198 pixels (246 - 48) to clear the 30-pixel medallion, and the
        // block is at least 38 tall so the medallion, which ends 33 below y, fits; three wrapped
        // lines give max(38, 8 + 33) = 41.
        final List<FormattedCharSequence> warningLines = this.f_96547_.m_92923_(
                Component.m_237115_("book.jojo.spin.page_1.warning"),
                CONTENT_WIDTH - 48
        );
        final int warningHeight = Math.max(38, 8 + warningLines.size() * 11);
        final int medallionX = x + 4;
        final int medallionY = y + 3;
        graphics.m_280509_(medallionX, medallionY, medallionX + 30, medallionY + 30, 0x308A2722);
        drawOutline(graphics, medallionX, medallionY, medallionX + 30, medallionY + 30, WARNING);
        graphics.m_280137_(this.f_96547_, "!", medallionX + 15, medallionY + 10, WARNING);
        drawLines(graphics, warningLines, x + 42, y + 2, INK, 11);
        y += warningHeight + 10;

        final Component acceptBody = Component.m_237115_("book.jojo.spin.warning_accept_body");
        final List<FormattedCharSequence> acceptLines = this.f_96547_.m_92923_(acceptBody, CONTENT_WIDTH - 16);
        // The accept title sits 7 pixels down and the body lines start at 19, 10 pixels apart, so
        // the box is 25 tall plus 10 per line.
        final int acceptHeight = 25 + acceptLines.size() * 10;
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + acceptHeight, 0x35A33B2F);
        drawOutline(graphics, x, y, x + CONTENT_WIDTH, y + acceptHeight, WARNING);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("book.jojo.spin.warning_accept_title"),
                x + 8, y + 7, WARNING, false);
        drawLines(graphics, acceptLines, x + 8, y + 19, MUTED_INK, 10);
        return y + acceptHeight + 5;
    }

    private int drawQuoteBox(final GuiGraphics graphics, final int x, final int y, final Component quote) {
        final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(quote, CONTENT_WIDTH - 18);
        // At least one line is reserved, so an empty quote still yields a 20-pixel box; the gold
        // stripe on its left is 3 pixels wide.
        final int height = 10 + Math.max(1, lines.size()) * 10;
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + height, 0x26A4792B);
        graphics.m_280509_(x, y, x + 3, y + height, GOLD);
        drawLines(graphics, lines, x + 10, y + 5, MUTED_INK, 10);
        return y + height;
    }

    private int drawSection(final GuiGraphics graphics, final int x, final int y,
                            final Component title, final Component body, final int color) {
        final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(body, CONTENT_WIDTH - 16);
        // 20 pixels for padding and the title row plus 10 per body line (at least one); the top
        // pixel row gets a translucent darker band.
        final int height = 20 + Math.max(1, lines.size()) * 10;
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + height, color);
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + 1, 0x55734E1E);
        graphics.m_280614_(this.f_96547_, title, x + 7, y + 5, GOLD_DARK, false);
        drawLines(graphics, lines, x + 8, y + 16, INK, 10);
        return y + height;
    }

    private int drawLessonFourObjective(final GuiGraphics graphics, final int x, final int y,
                                        final Component objective) {
        // The objective wraps to 136 pixels (246 - 110), leaving room for the clue list at x + 146
        // and the figure, and the block is at least 58 tall.
        final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(objective, CONTENT_WIDTH - 110);
        final int textBottom = 20 + Math.max(1, lines.size()) * 10;
        final int height = Math.max(58, textBottom + 5);
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + height, 0xFFE5D19C);
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + 1, 0x55734E1E);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("book.jojo.spin.section.objective"),
                x + 7, y + 5, GOLD_DARK, false);
        drawLines(graphics, lines, x + 8, y + 16, INK, 10);

        final int clueX = x + 146;
        drawClue(graphics, clueX, y + 18,
                Component.m_237115_("book.jojo.spin.clue.sunflower"), this.sunflowerObserved);
        drawClue(graphics, clueX, y + 31,
                Component.m_237115_("book.jojo.spin.clue.nautilus"), this.nautilusObserved);
        // The figure is centred 28 pixels inside the column's right edge and 15 pixels above the
        // block's bottom.
        this.renderGoldenRatioClues(graphics, x + CONTENT_WIDTH - 28, y + height - 15);
        return y + height;
    }

    private void drawClue(final GuiGraphics graphics, final int x, final int y,
                          final Component clue, final boolean found) {
        // A found clue gets a filled diamond in the complete colour, an unfound one a hollow
        // diamond in muted ink; the text starts 10 pixels right of the marker.
        final int color = found ? COMPLETE : MUTED_INK;
        graphics.m_280056_(this.f_96547_, found ? "◆" : "◇", x, y, color, false);
        graphics.m_280614_(this.f_96547_, clue, x + 10, y, color, false);
    }

    private int drawUnlockLine(final GuiGraphics graphics, final int x, final int y,
                               final Component unlock) {
        final Component label = Component.m_237115_("book.jojo.spin.section.unlock");
        // The label sits at the left and the wrapped text beside it at labelWidth + 11; the wrap
        // width is reduced by labelWidth + 18 so the text stays inside the column. Height is at
        // least 20, and two lines give 30.
        final int labelWidth = this.f_96547_.m_92852_(label);
        final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(
                unlock, CONTENT_WIDTH - labelWidth - 18);
        final int height = Math.max(20, 10 + lines.size() * 10);
        graphics.m_280509_(x, y, x + CONTENT_WIDTH, y + height, 0x30281710);
        graphics.m_280614_(this.f_96547_, label, x + 6, y + 5, GOLD_DARK, false);
        drawLines(graphics, lines, x + labelWidth + 11, y + 5, INK, 10);
        return y + height;
    }

    private void drawScrollBar(final GuiGraphics graphics, final int left, final int top, final int bottom) {
        final int viewport = bottom - top;
        final int max = this.maxScroll();
        // Nothing is drawn when the content fits; max > 0 also means measuredContentHeight exceeds
        // 121, so the divisor below is never zero.
        if (max <= 0) {
            return;
        }
        final int barX = left + CONTENT_WIDTH + 4;
        graphics.m_280509_(barX, top, barX + 3, bottom, 0x30281710);
        // Thumb height is the viewport squared over the content height, at least 18: content 242
        // tall gives about 60, leaving about 61 pixels of travel, and at the full offset of 121
        // the thumb sits that far below top.
        final int thumbHeight = Math.max(18, Mth.m_14143_(viewport * ((float) viewport / this.measuredContentHeight)));
        final int thumbTravel = viewport - thumbHeight;
        final int thumbY = top + Mth.m_14143_(thumbTravel * ((float) this.scrollByPage[this.page] / max));
        graphics.m_280509_(barX - 1, thumbY, barX + 4, thumbY + thumbHeight, GOLD_DARK);
        graphics.m_280509_(barX, thumbY + 1, barX + 3, thumbY + thumbHeight - 1, GOLD);
    }

    private int measurePageContentHeight() {
        // Returns 1 while f_96547_, which every wrap and width call uses, is null, which gives
        // maxScroll() 0.
        if (this.f_96547_ == null) {
            return 1;
        }
        if (this.page == 1) {
            // Page 1 adds the same warning block, 10-pixel gap, accept box and final 5 that
            // drawWarningPage uses.
            final int warning = Math.max(38, 8 + this.f_96547_.m_92923_(
                    Component.m_237115_("book.jojo.spin.page_1.warning"),
                    CONTENT_WIDTH - 48
            ).size() * 11);
            final int accept = 25 + this.f_96547_.m_92923_(
                    Component.m_237115_("book.jojo.spin.warning_accept_body"),
                    CONTENT_WIDTH - 16
            ).size() * 10;
            return warning + 10 + accept + 5;
        }
        // Lesson pages add the quote, instruction and objective blocks plus three gaps, each block
        // with at least one line, just as drawLessonPage does.
        int height = 10 + Math.max(1, this.f_96547_.m_92923_(this.quoteForPage(), CONTENT_WIDTH - 18).size()) * 10;
        height += CONTENT_GAP;
        height += 20 + Math.max(1, this.f_96547_.m_92923_(this.instructionForPage(), CONTENT_WIDTH - 16).size()) * 10;
        height += CONTENT_GAP;
        // Mirrors the page-5 objective: narrower wrap and a minimum of 58.
        if (this.page == 5) {
            final int objective = 20 + Math.max(
                    1,
                    this.f_96547_.m_92923_(this.objectiveForPage(), CONTENT_WIDTH - 110).size()
            ) * 10;
            height += Math.max(58, objective + 5);
        } else {
            height += 20 + Math.max(1, this.f_96547_.m_92923_(this.objectiveForPage(), CONTENT_WIDTH - 16).size()) * 10;
        }
        height += CONTENT_GAP;
        final Component unlockLabel = Component.m_237115_("book.jojo.spin.section.unlock");
        // Same wrap width as drawUnlockLine, so both agree on the line count.
        final int unlockWidth = CONTENT_WIDTH - this.f_96547_.m_92852_(unlockLabel) - 18;
        height += Math.max(20, 10 + this.f_96547_.m_92923_(this.unlockForPage(), unlockWidth).size() * 10);
        return height + 5;
    }

    private int viewportHeight() {
        // 121 pixels, the same value as bottom - top in drawScrollablePageContent.
        return BOOK_HEIGHT - CONTENT_BOTTOM_PADDING - CONTENT_TOP;
    }

    private int maxScroll() {
        // Scroll limit; content 200 tall allows offsets 0 to 79.
        return Math.max(0, this.measuredContentHeight - this.viewportHeight());
    }

    private void clampScroll() {
        // Only the current page's slot is adjusted; other pages are clamped when they are shown,
        // because rendering clamps every frame.
        this.scrollByPage[this.page] = Mth.m_14045_(this.scrollByPage[this.page], 0, this.maxScroll());
    }

    private void scrollBy(final int delta) {
        // Re-measures first, so the limit fits the current page even when input arrives before the
        // next frame.
        this.measuredContentHeight = this.measurePageContentHeight();
        this.scrollByPage[this.page] = Mth.m_14045_(
                this.scrollByPage[this.page] + delta, 0, this.maxScroll());
    }

    private boolean isInsideContent(final double mouseX, final double mouseY) {
        final int x = (this.f_96543_ - BOOK_WIDTH) / 2;
        final int y = (this.f_96544_ - BOOK_HEIGHT) / 2;
        final int left = x + CONTENT_LEFT;
        final int top = y + CONTENT_TOP;
        // The hit box reaches 8 pixels past the column so it covers the scroll thumb, which spans
        // CONTENT_WIDTH + 3 to CONTENT_WIDTH + 8; all four edges are inclusive.
        return mouseX >= left && mouseX <= left + CONTENT_WIDTH + 8
                && mouseY >= top && mouseY <= y + BOOK_HEIGHT - CONTENT_BOTTOM_PADDING;
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        // The wheel scrolls only over the content and only when there is room to scroll; otherwise
        // the event goes to super. Positive delta moves up, so delta 1 becomes -18.
        if (this.isInsideContent(mouseX, mouseY) && this.maxScroll() > 0) {
            this.scrollBy((int) Math.round(-delta * SCROLL_STEP));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        // Arrows move 18 pixels and page keys a viewport of 121; these keys are consumed even when
        // nothing can scroll, and any other key goes to super.
        switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN -> {
                this.scrollBy(SCROLL_STEP);
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                this.scrollBy(-SCROLL_STEP);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                this.scrollBy(-this.viewportHeight());
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                this.scrollBy(this.viewportHeight());
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                // 0 is always within range, so no clamp is needed.
                this.scrollByPage[this.page] = 0;
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                // Re-measures so the jump uses the current page's limit.
                this.measuredContentHeight = this.measurePageContentHeight();
                this.scrollByPage[this.page] = this.maxScroll();
                return true;
            }
            default -> {
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
    }

    private void drawPageTabs(final GuiGraphics graphics, final int x, final int y) {
        final int tabX = x + BOOK_WIDTH - 13;
        // Six tabs down the right edge, 17 by 19 and 28 pixels apart; the selected tab is gold,
        // unlocked tabs are brown with their number, and locked tabs are grey with a cross. The
        // click handler and tooltip repeat this geometry.
        for (int index = 1; index <= 6; index++) {
            final int tabY = y + 23 + (index - 1) * 28;
            final boolean unlocked = index <= this.highestUnlockedPage();
            final boolean selected = index == this.page;
            final int outer = selected ? GOLD : (unlocked ? 0xFF7B5A2C : 0xFF3A3028);
            final int inner = selected ? 0xFFE4C477 : (unlocked ? 0xFFB99555 : 0xFF62574D);
            graphics.m_280509_(tabX, tabY, tabX + 17, tabY + 19, outer);
            graphics.m_280509_(tabX + 1, tabY + 1, tabX + 16, tabY + 18, inner);
            final String marker = unlocked ? Integer.toString(index) : "×";
            graphics.m_280137_(this.f_96547_, marker,
                    tabX + 8, tabY + 6, unlocked ? 0xFF2D2017 : 0xFFB8ADA2);
        }
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Only the left button is handled and only unlocked tabs are tested, so a click on a
        // locked tab falls through to super; clicking the current tab is consumed without any
        // change.
        if (button == 0) {
            final int x = (this.f_96543_ - BOOK_WIDTH) / 2;
            final int y = (this.f_96544_ - BOOK_HEIGHT) / 2;
            final int tabX = x + BOOK_WIDTH - 13;
            for (int target = 1; target <= this.highestUnlockedPage(); target++) {
                final int tabY = y + 23 + (target - 1) * 28;
                if (mouseX >= tabX && mouseX < tabX + 17 && mouseY >= tabY && mouseY < tabY + 19) {
                    if (this.page != target) {
                        this.page = target;
                        this.measuredContentHeight = this.measurePageContentHeight();
                        this.clampScroll();
                        this.updateButtons();
                        this.sendPageViewed();
                    }
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void renderLockedTabTooltip(final GuiGraphics graphics, final int x, final int y,
                                        final int mouseX, final int mouseY) {
        final int tabX = x + BOOK_WIDTH - 13;
        // Only locked tabs are checked, and index - 2 is passed to the message, so hovering tab 4
        // passes 2; at most one tooltip is drawn.
        for (int index = this.highestUnlockedPage() + 1; index <= 6; index++) {
            final int tabY = y + 23 + (index - 1) * 28;
            if (mouseX >= tabX && mouseX < tabX + 17 && mouseY >= tabY && mouseY < tabY + 19) {
                graphics.m_280557_(this.f_96547_,
                        Component.m_237110_("book.jojo.spin.page_locked", new Object[]{index - 2}),
                        mouseX, mouseY);
                return;
            }
        }
    }

    private void drawFooter(final GuiGraphics graphics, final int x, final int y) {
        // Page number out of a fixed 6, centred at the bottom, with the signature 51 pixels in
        // from the left.
        graphics.m_280653_(this.f_96547_, Component.m_237110_(
                "book.jojo.spin.page_number", new Object[]{this.page, 6}), x + BOOK_WIDTH / 2, y + BOOK_HEIGHT - 23, MUTED_INK);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("book.jojo.spin.signature"),
                x + 51, y + BOOK_HEIGHT - 23, GOLD_DARK, false);
    }

    private Component titleForPage() {
        return Component.m_237115_("book.jojo.spin.page_" + this.page + ".title");
    }

    private Component quoteForPage() {
        return Component.m_237115_("book.jojo.spin.page_" + this.page + ".quote");
    }

    private Component instructionForPage() {
        // Page 4 chooses its instruction key by corpseBound; every other page uses
        // page_N.instruction.
        if (this.page == 4) {
            return Component.m_237115_(this.corpseBound
                    ? "book.jojo.spin.page_4.instruction_bound"
                    : "book.jojo.spin.page_4.instruction_unbound");
        }
        return Component.m_237115_("book.jojo.spin.page_" + this.page + ".instruction");
    }

    private Component objectiveForPage() {
        final MutableComponent objective = Component.m_237115_("book.jojo.spin.page_" + this.page + ".objective");
        // Page 3 appends a space and the companion note to its objective.
        if (this.page == 3) {
            objective.m_130946_(" ").m_7220_(Component.m_237115_("book.jojo.spin.page_3.companion_note"));
        }
        return objective;
    }

    private Component unlockForPage() {
        return Component.m_237115_("book.jojo.spin.page_" + this.page + ".unlock");
    }

    private void renderGoldenRatioClues(
            final GuiGraphics graphics, final int centerX, final int centerY
    ) {
        // Nothing is drawn unless at least one clue is observed; one clue shows the outline and
        // division lines, and both add the quarter arcs.
        if (!this.sunflowerObserved && !this.nautilusObserved) {
            return;
        }
        // The construction uses units where the rectangle is 34 wide and 34 /
        // GoldenRatioGeometry.PHI tall; the 40 / 34 scale makes it about 40 pixels wide, centred
        // on (centerX, centerY).
        final double width = 34.0D;
        final double height = width / GoldenRatioGeometry.PHI;
        final double scale = 40.0D / width;
        final int halfWidth = Mth.m_14107_(width * scale * 0.5D);
        final int halfHeight = Mth.m_14107_(height * scale * 0.5D);
        final int left = centerX - halfWidth;
        final int right = centerX + halfWidth;
        final int top = centerY - halfHeight;
        final int bottom = centerY + halfHeight;

        drawGlowingOutline(graphics, left, top, right, bottom);
        final GoldenRatioGeometry.Construction construction =
                GoldenRatioGeometry.build(width, height, 8);
        for (final GoldenRatioGeometry.Line line : construction.divisions()) {
            drawGlowingLine(graphics,
                    goldenRatioScreenX(centerX, scale, line.x0()),
                    goldenRatioScreenY(centerY, scale, line.y0()),
                    goldenRatioScreenX(centerX, scale, line.x1()),
                    goldenRatioScreenY(centerY, scale, line.y1()));
        }
        if (this.sunflowerObserved && this.nautilusObserved) {
            for (final GoldenRatioGeometry.Arc arc : construction.arcs()) {
                drawGoldenQuarterArc(graphics, centerX, centerY, scale, arc);
            }
        }
        // The orange frame one pixel outside is drawn last, over the outer glow.
        drawOutline(graphics, left - 1, top - 1, right + 1, bottom + 1, GOLDEN_RATIO_ORANGE);
    }

    private static void drawGoldenQuarterArc(
            final GuiGraphics graphics,
            final int centerX,
            final int centerY,
            final double scale,
            final GoldenRatioGeometry.Arc arc
    ) {
        // The arc is drawn as straight segments: at least 5, more as radius * scale * 1.8 grows.
        // Each point is the arc centre plus radius times the cos and sin of an angle stepped from
        // start to end radians, and consecutive points are joined.
        final int samples = Math.max(5, Mth.m_14165_(arc.radius() * scale * 1.8));
        double previousAngle = arc.startRadians();
        int previousX = goldenRatioScreenX(centerX, scale,
                arc.centerX() + Math.cos(previousAngle) * arc.radius());
        int previousY = goldenRatioScreenY(centerY, scale,
                arc.centerY() + Math.sin(previousAngle) * arc.radius());
        for (int index = 1; index <= samples; index++) {
            final double progress = (double) index / samples;
            final double angle = Mth.m_14139_(progress, arc.startRadians(), arc.endRadians());
            final int x = goldenRatioScreenX(centerX, scale,
                    arc.centerX() + Math.cos(angle) * arc.radius());
            final int y = goldenRatioScreenY(centerY, scale,
                    arc.centerY() + Math.sin(angle) * arc.radius());
            drawGlowingLine(graphics, previousX, previousY, x, y);
            previousX = x;
            previousY = y;
        }
    }

    private static int goldenRatioScreenX(
            final int centerX, final double scale, final double x
    ) {
        return centerX + (int) Math.round(x * scale);
    }

    private static int goldenRatioScreenY(
            final int centerY, final double scale, final double y
    ) {
        // Subtracting flips the y axis, so positive construction y is drawn above the centre.
        return centerY - (int) Math.round(y * scale);
    }

    private static void drawGlowingOutline(
            final GuiGraphics graphics, final int left, final int top,
            final int right, final int bottom
    ) {
        drawOutline(graphics, left - 1, top - 1, right + 1, bottom + 1, GOLD_GLOW);
        drawOutline(graphics, left, top, right, bottom, GOLD_LIGHT);
    }

    private static void drawGlowingLine(
            final GuiGraphics graphics, final int x0, final int y0,
            final int x1, final int y1
    ) {
        // Four copies shifted one pixel left, right, up and down in translucent glow, then the
        // bright line last so it stays on top.
        drawLine(graphics, x0 - 1, y0, x1 - 1, y1, GOLD_GLOW);
        drawLine(graphics, x0 + 1, y0, x1 + 1, y1, GOLD_GLOW);
        drawLine(graphics, x0, y0 - 1, x1, y1 - 1, GOLD_GLOW);
        drawLine(graphics, x0, y0 + 1, x1, y1 + 1, GOLD_GLOW);
        drawLine(graphics, x0, y0, x1, y1, GOLD_LIGHT);
    }

    private void drawLines(final GuiGraphics graphics, final List<FormattedCharSequence> lines,
                           final int x, final int y, final int color, final int height) {
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * height, color, false);
        }
    }

    private static void drawOutline(final GuiGraphics graphics, final int left, final int top,
                                    final int right, final int bottom, final int color) {
        // The far edges are placed at right - 1 and bottom - 1, so the frame lies on the outermost
        // pixels of the area a fill with the same corners covers.
        graphics.m_280656_(left, right - 1, top, color);
        graphics.m_280656_(left, right - 1, bottom - 1, color);
        graphics.m_280315_(left, top, bottom - 1, color);
        graphics.m_280315_(right - 1, top, bottom - 1, color);
    }

    // Bresenham line drawn as single-pixel fills.
    private static void drawLine(final GuiGraphics graphics, int x0, int y0,
                                 final int x1, final int y1, final int color) {
        // error holds deltaX - deltaY; a doubled error above -deltaY steps x and one below deltaX
        // steps y, and both step on a diagonal. For (0,0) to (3,1), error starts at 2 and the
        // pixels are (0,0), (1,0), (2,1), (3,1), ending when the end point is reached.
        final int deltaX = Math.abs(x1 - x0);
        final int deltaY = Math.abs(y1 - y0);
        final int stepX = x0 < x1 ? 1 : -1;
        final int stepY = y0 < y1 ? 1 : -1;
        int error = deltaX - deltaY;
        while (true) {
            graphics.m_280509_(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            final int doubledError = error * 2;
            if (doubledError > -deltaY) {
                error -= deltaY;
                x0 += stepX;
            }
            if (doubledError < deltaX) {
                error += deltaX;
                y0 += stepY;
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
