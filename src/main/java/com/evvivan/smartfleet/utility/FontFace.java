/*
 * Pairs each font face with a numeric id and the file name of its font, and enumForId turns a
 * stored id back into the face, giving null for ids outside 0 to 15. Ids 0 to 7 are the
 * proximanova set in .otf files and 8 to 15 the DM Sans set in .ttf files, in the same order, so a
 * DM Sans face has its proximanova counterpart's id plus 8, as DM_SANS_BOLD at 12 against
 * PROXIMANOVA_BOLD at 4.
 */
package com.evvivan.smartfleet.utility;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum FontFace {
    PROXIMANOVA(0, "proximanova.otf"),
    PROXIMANOVA_ITALIC(1, "proximanova_italic.otf"),
    PROXIMANOVA_SEMI_BOLD(2, "proximanova_semibold.otf"),
    PROXIMANOVA_SEMI_BOLD_ITALIC(3, "proximanova_semibold_italic.otf"),
    PROXIMANOVA_BOLD(4, "proximanova_bold.otf"),
    PROXIMANOVA_BOLD_ITALIC(5, "proximanova_bold_italic.otf"),
    PROXIMANOVA_THIN(6, "proximanova_thin.otf"),
    PROXIMANOVA_THIN_ITALIC(7, "proximanova_thin_italic.otf"),
    DM_SANS(8, "dmsans.ttf"),
    DM_SANS_ITALIC(9, "dmsans_italic.ttf"),
    DM_SANS_SEMI_BOLD(10, "dmsans_semibold.ttf"),
    DM_SANS_SEMI_BOLD_ITALIC(11, "dmsans_semibold_italic.ttf"),
    DM_SANS_BOLD(12, "dmsans_bold.ttf"),
    DM_SANS_BOLD_ITALIC(13, "dmsans_bold_italic.ttf"),
    DM_SANS_THIN(14, "dmsans_thin.ttf"),
    DM_SANS_THIN_ITALIC(15, "dmsans_thin_italic.ttf");

    @Getter
    private final int id;
    /**
     * Lombok makes this getName(), which returns the font file name such as "dmsans.ttf", distinct
     * from the enum's own name() that returns the constant name.
     */
    @Getter
    private final String name;

    public static FontFace enumForId(int id) {
        switch (id) {
            case 0:
                return PROXIMANOVA;
            case 1:
                return PROXIMANOVA_ITALIC;
            case 2:
                return PROXIMANOVA_SEMI_BOLD;
            case 3:
                return PROXIMANOVA_SEMI_BOLD_ITALIC;
            case 4:
                return PROXIMANOVA_BOLD;
            case 5:
                return PROXIMANOVA_BOLD_ITALIC;
            case 6:
                return PROXIMANOVA_THIN;
            case 7:
                return PROXIMANOVA_THIN_ITALIC;
            case 8:
                return DM_SANS;
            case 9:
                return DM_SANS_ITALIC;
            case 10:
                return DM_SANS_SEMI_BOLD;
            case 11:
                return DM_SANS_SEMI_BOLD_ITALIC;
            case 12:
                return DM_SANS_BOLD;
            case 13:
                return DM_SANS_BOLD_ITALIC;
            case 14:
                return DM_SANS_THIN;
            case 15:
                return DM_SANS_THIN_ITALIC;
        }
        return null;
    }
}
