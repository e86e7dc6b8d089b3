// MapLoader -- menu/text panel: rows of MenuOptions with a cursor, scrolling and two soft-key options.
import java.util.Vector;

public class MapLoader {

    /**
     * Bits read here: 0x20 turns on a cursor over selectable rows, 0x20000 lets fire with no focus
     * option set 0x8000, and 0x80000 turns off up/down scrolling and the scroll arrows.
     */
    public int flags;
    /**
     * With bit 0 set, rows are centred with anchor 17. With it clear, they are left-aligned with
     * anchor 20.
     */
    public int align = 20;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int code = -1;
    public String[] labels = GameScreen2.messages;
    /**
     * focus is drawn at the bottom left and chosen by fire when there is no cursor. command is
     * drawn at the bottom right and chosen by key 15.
     */
    public MenuOption focus;
    public MenuOption command;
    public GameScreen2 owner = GameScreen2.instance;
    public Vector options = new Vector();
    public MenuOption selected;
    /**
     * Index of the first painted row. visibleCount rows from here fit in height, and layout sets
     * both.
     */
    public int firstVisible;
    public int visibleCount;

    public MapLoader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static String[] wrapText(String text, int width, int font) {
        return TextUtil.wrapText(font, text, width);
    }

    public void addText(String s) {
        // Wrapped with font 2 into kind 1 rows, which the cursor skips.
        String[] rows = wrapText(s, width, 2);
        for (int i = 0; i < rows.length; i++) {
            addItem(new MenuOption(1, rows[i]));
        }
    }

    public MenuOption addItem(MenuOption o) {
        options.addElement(o);
        return o;
    }

    public void layout() {
        int n = options.size();
        // -1 when nothing is selected or the selection is not in the list.
        int sel = selected == null ? -1 : options.indexOf(selected);
        for (int i = 0; i < n; i++) {
            MenuOption o = (MenuOption) options.elementAt(i);
            if (o.values != null) {
                // A setting row shows its name and its current choice, both taken from labels.
                o.data = o.labels[o.textId] + ": " + o.labels[o.values[o.value]];
            }
            // In cursor mode with no selection, the first row of kind 0 or 3 becomes selected.
            if ((flags & 0x20) != 0 && sel < 0 && (o.kind == 0 || o.kind == 3)) {
                selected = o;
                sel = i;
            }
        }
        if (sel >= 0 && sel < firstVisible) {
            firstVisible = sel;
        }
        for (;;) {
            visibleCount = 0;
            // A row counts only if the running sum of heights and gaps stays within height. With
            // rows 20 pixels tall and a height of 60, three rows fit.
            for (int i = firstVisible, y = 0; i < n; i++, visibleCount++) {
                MenuOption o = (MenuOption) options.elementAt(i);
                if ((y += o.getHeight() + o.gap) > height) {
                    break;
                }
            }
            // Stops when the selection is inside the window or at or before firstVisible, which
            // also ends the loop when nothing is selected (-1). With three rows fitting and row 4
            // selected, firstVisible moves from 0 to 2, so rows 2 to 4 show.
            if (sel <= firstVisible || sel < firstVisible + visibleCount) {
                return;
            }
            firstVisible++;
        }
    }

    /**
     * Resets the selection and scroll, so in cursor mode layout picks the first selectable row
     * again.
     */
    public void gainFocus() {
        selected = null;
        firstVisible = 0;
        layout();
    }

    public void refresh() {
        layout();
    }

    public void handleKey(int key) {
        // Button codes from GameCanvasBase: 3 and 17 move up, 9 and 18 move down, and 6, 16 and 14
        // fire. 5 and 19 step a setting back, while 7, 20 and fire step it forward.
        boolean up = key == 3 || key == 17;
        boolean down = key == 9 || key == 18;
        boolean fire = key == 6 || key == 16 || key == 14;
        int step = key == 5 || key == 19 ? -1 : key == 7 || key == 20 || fire ? 1 : 0;
        MenuOption o = null;
        if (key == 15) {
            o = command;
        } else if ((flags & 0x20) != 0) {
            if (selected != null && selected.values != null && step != 0) {
                int n = selected.values.length;
                // Wraps around: with 3 choices, value 0 stepped back gives (0 - 1 + 3) % 3 = 2.
                // Fire on a setting row steps the setting instead of choosing the row.
                selected.value = (short) ((selected.value + step + n) % n);
                layout();
                owner.onOptionChosen(selected, this);
                return;
            }
            if (up || down) {
                // Skips rows that cannot be selected and stops at either end without wrapping.
                // With no selection, down starts at row 0 and up finds nothing.
                for (int i = options.indexOf(selected) + (up ? -1 : 1); i >= 0 && i < options.size(); i += up ? -1 : 1) {
                    MenuOption m = (MenuOption) options.elementAt(i);
                    if (m.kind == 0 || m.kind == 3) {
                        selected = m;
                        layout();
                        owner.setWidgetIndex(this, m);
                        return;
                    }
                }
                return;
            }
            if (fire) {
                o = selected;
            }
        } else if (fire) {
            if ((o = focus) == null && (flags & 0x20000) != 0) {
                // No option is chosen here, and only the 0x8000 bit is set.
                flags |= 0x8000;
            }
        } else if ((up || down) && (flags & 0x80000) == 0) {
            // Without a cursor, up and down scroll by one row, stopping at the first row or once
            // the last row shows.
            if (down && firstVisible + visibleCount < options.size()) {
                firstVisible++;
            }
            if (up && firstVisible > 0) {
                firstVisible--;
            }
            layout();
        }
        if (o == null) {
            return;
        }
        // Kind 3 hands control to its target panel, and other kinds are reported to the owner.
        if (o.kind == 3) {
            owner.setFocus(o.target);
        } else {
            owner.onOptionChosen(o, this);
        }
    }

    public void paint(Graphics2 g) {
        // In left-aligned cursor mode, rows are indented by 9 pixels.
        int x = posX + ((align & 1) == 0 && (flags & 0x20) != 0 ? 9 : 0);
        int y = posY;
        int anchor = (align & 1) != 0 ? 17 : 20;
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            MenuOption o = (MenuOption) options.elementAt(i);
            // Each row is painted at its own origin and the translate is undone afterwards, so the
            // owner draws relative to 0,0.
            g.translate(x, y);
            owner.paintOption(this, o, anchor);
            g.translate(-x, -y);
            y += o.getHeight() + o.gap;
        }
        if (focus != null) {
            // The focus option sits at the bottom left (anchor 36, bottom and left) and command at
            // the bottom right (anchor 40). Both are 4 pixels in from the edges and raised by
            // their gap.
            g.translate(4, GameScreen2.height - 4 - focus.gap);
            focus.paint(g, 36);
            g.translate(-4, 4 + focus.gap - GameScreen2.height);
        }
        if (command != null) {
            g.translate(GameScreen2.width - 4, GameScreen2.height - 4 - command.gap);
            command.paint(g, 40);
            g.translate(4 - GameScreen2.width, 4 + command.gap - GameScreen2.height);
        }
        if ((flags & 0x80000) == 0) {
            // The first flag is true when rows lie below the window, the second when rows lie
            // above it.
            owner.drawScrollArrows(firstVisible + visibleCount < options.size(), firstVisible > 0, false, false,
                    GameScreen2.width / 2, GameScreen2.height);
        }
    }
}
