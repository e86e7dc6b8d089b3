// MenuOption -- one menu entry: a text from a table, a literal text, a picture or a multi-value setting.
public class MenuOption {

    /**
     * MapLoader treats kinds 0 and 3 as selectable rows, and kind 3 opens target when chosen.
     */
    public int kind;
    /**
     * Type 3 draws labels[labelIndex], type 4 draws data as text, and type 0 draws data as an
     * image.
     */
    public int type;
    public String[] labels;
    public int labelIndex;
    public Object data;
    public int font = 2;
    /**
     * Pixels above the row's content. MapLoader adds this to getHeight when spacing rows.
     */
    public int gap = 5;
    public byte index;
    public short value;
    public int textId;
    public int sub;
    public int extra;
    public MapLoader target;
    /**
     * Text ids into labels for a setting. value indexes this array, and MapLoader.layout builds
     * data from it.
     */
    int[] values;

    public MenuOption(int kind, int textId) {
        this.kind = kind;
        type = 3;
        labels = GameScreen2.messages;
        labelIndex = textId;
    }

    public MenuOption(int kind, String s) {
        this.kind = kind;
        type = 4;
        data = s;
    }

    public MenuOption(int kind, Image2 img) {
        // type stays 0, so this option draws as an image.
        this.kind = kind;
        data = img;
    }

    public MenuOption(int kind, int[] valueTextIds) {
        this.kind = kind;
        type = 4;
        labels = GameScreen2.messages;
        values = valueTextIds;
    }

    public int getHeight() {
        return type == 0 ? ((Image2) data).image.getHeight() : TextUtil.fontHeight(font);
    }

    public void paint(Graphics2 g, int anchor) {
        if (type == 0) {
            g.drawImage((Image2) data, 0, gap, anchor);
        } else {
            TextUtil.drawString(font, type == 3 ? labels[labelIndex] : (String) data, 0, gap, anchor);
        }
    }
}
