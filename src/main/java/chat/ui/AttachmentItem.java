package chat.ui;

/**
 * One attachment option. The three-argument constructor sets type to -1.
 */
public class AttachmentItem {
    private final int iconRes;
    private final String label;
    private final int color;
    private final int type;

    public AttachmentItem(int iconRes2, String label2, int color2) {
        this(iconRes2, label2, color2, -1);
    }

    public int getColor() {
        return color;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public AttachmentItem(int iconRes2, String label2, int color2, int type2) {
        iconRes = iconRes2;
        label = label2;
        color = color2;
        type = type2;
    }
}
