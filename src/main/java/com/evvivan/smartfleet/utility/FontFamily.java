package com.evvivan.smartfleet.utility;

/**
 * The app's fonts under the name the screens use; each stands for the {@link FontFace} of the
 * same name, which holds the font file.
 */
public enum FontFamily {
    PROXIMANOVA(FontFace.PROXIMANOVA),
    PROXIMANOVA_ITALIC(FontFace.PROXIMANOVA_ITALIC),
    PROXIMANOVA_SEMI_BOLD(FontFace.PROXIMANOVA_SEMI_BOLD),
    PROXIMANOVA_SEMI_BOLD_ITALIC(FontFace.PROXIMANOVA_SEMI_BOLD_ITALIC),
    PROXIMANOVA_BOLD(FontFace.PROXIMANOVA_BOLD),
    PROXIMANOVA_BOLD_ITALIC(FontFace.PROXIMANOVA_BOLD_ITALIC),
    PROXIMANOVA_THIN(FontFace.PROXIMANOVA_THIN),
    PROXIMANOVA_THIN_ITALIC(FontFace.PROXIMANOVA_THIN_ITALIC),
    DM_SANS(FontFace.DM_SANS),
    DM_SANS_ITALIC(FontFace.DM_SANS_ITALIC),
    DM_SANS_SEMI_BOLD(FontFace.DM_SANS_SEMI_BOLD),
    DM_SANS_SEMI_BOLD_ITALIC(FontFace.DM_SANS_SEMI_BOLD_ITALIC),
    DM_SANS_BOLD(FontFace.DM_SANS_BOLD),
    DM_SANS_BOLD_ITALIC(FontFace.DM_SANS_BOLD_ITALIC),
    DM_SANS_THIN(FontFace.DM_SANS_THIN),
    DM_SANS_THIN_ITALIC(FontFace.DM_SANS_THIN_ITALIC);

    private final FontFace face;

    FontFamily(FontFace face) {
        this.face = face;
    }

    /**
     * The font file name, as FontFace gives it.
     */
    public String getName() {
        return face.getName();
    }
}
