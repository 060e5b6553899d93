/*
 * Immutable description of one attachment option: an icon resource, a label, a tint colour and a
 * type code, all set in a constructor and only read afterwards.
 */
package chat.ui;

public class AttachmentItem {
    private final int iconRes;
    private final String label;
    private final int color;
    private final int type;

    public AttachmentItem(int iconRes, String label, int color) {
        // When the caller gives no type, the type is set to -1.
        this(iconRes, label, color, -1);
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

    public AttachmentItem(int iconRes, String label, int color, int type) {
        this.iconRes = iconRes;
        this.label = label;
        this.color = color;
        this.type = type;
    }
}
