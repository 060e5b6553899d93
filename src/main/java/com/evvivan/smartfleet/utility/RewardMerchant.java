/*
 * Lists reward merchants by numeric id, each with a display name and optional string resources for
 * terms and redeem help. fromId turns a stored id into a merchant, and the getters expose the id,
 * the name and the two resource ids. A resource id of -1 means the merchant has no such text.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.R;

public enum RewardMerchant {

    /**
     * Arguments in order: the id that fromId matches, the display name, the terms string resource,
     * and the redeem-help string resource. This first constant is the only one with a redeem-help
     * resource.
     */
    AMAZON(1, "Amazon.com", R.string.reward_tc_amazon, R.string.reward_redeem_help_amazon),
    BURGER_KING(2, "Burger King", R.string.reward_tc_burgerking, -1),
    CHILI(3, "Chili's", R.string.reward_tc_chili, -1),
    DOMINOS(4, "Domino's Pizza", R.string.reward_tc_domino, -1),
    /**
     * HABT, NTPF and WRLD have -1 for terms, so getTermsResId returns -1 for them.
     */
    HABT(5, "Habitat For Humanity", -1, -1),
    HMDP(6, "Home Depot", R.string.reward_tc_homedepot, -1),
    IHOP(7, "IHOP", R.string.reward_tc_ihop, -1),
    MAGG(8, "Maggiano's", R.string.reward_tc_maggiano, -1),
    NTPF(9, "National Park Foundation", -1, -1),
    TGIF(10, "T.G.I. Friday's", R.string.reward_tc_tgif, -1),
    WALMART(11, "Walmart", R.string.reward_tc_walmart, -1),
    WRLD(12, "World of Children Award", -1, -1),
    JLI(13, "Jiffy Lube", R.string.reward_tc_jiffylube, -1),
    DARDEN(14, "Darden Restaurants, Inc.", R.string.reward_tc_darden, -1),
    STARBUCKS(15, "Starbucks Card eGift", R.string.reward_tc_starbucks, -1),
    DUNKINDONUT(16, "Dunkin' Donuts", R.string.reward_tc_dunkindonut, -1),

    // Canadian
    AMAZON_CA(17, "Amazon.ca", R.string.reward_tc_amazon_ca, -1),
    /**
     * For every constant the id equals its declaration position plus one, but fromId matches ids
     * through its switch and does not use ordinal().
     */
    BASS_PRO_CA(18, "Bass Pro Shops Canada", R.string.reward_tc_basspro_ca, -1),
    BEST_BUY_CA(19, "Best Buy Canada", R.string.reward_tc_bestbuy_ca, -1),
    STARBUCKS_CA(20, "Starbucks Canada", R.string.reward_tc_starbucks_ca, -1),
    ROOTS_CA(21, "Roots Canada", R.string.reward_tc_roots_ca, -1),
    WALMART_CA(22, "Walmart Canada", R.string.reward_tc_walmart_ca, -1),
    TIM_HORTONS_CA(23, "Tim Horton's CAD", R.string.reward_tc_tim_hortons_ca, -1),
    THE_HOME_DEPOT_CA(24, "The Home Depot Canada", R.string.reward_tc_home_depot_ca, -1),
    APPLE_STORES_ITUNES_CA(25, "App Store and iTunes Canada", R.string.reward_tc_apple_store_itunes_ca, -1),

    /**
     * Ids continue at 26 after the block above, so no id is reused or skipped between 1 and 30.
     */
    BASS_PRO(26, "Bass Pro Shops", R.string.reward_tc_basspro, -1),
    CABELAS(27, "Cabelas", R.string.reward_tc_cabelas, -1),
    DICKS(28, "Dick's Sporting Goods", R.string.reward_tc_dicks, -1),
    LOWES(29, "Lowe's", R.string.reward_tc_lowes, -1),
    WHOLE_FOODS(30, "Whole Foods Market", R.string.reward_tc_wholefoods, -1);

    private final int id;
    /**
     * A fixed literal, unlike the terms and help text, which come from string resources.
     */
    private final String name;
    private final int tcResId;
    /**
     * Holds -1 for every constant except the first; check for it before passing it as a resource
     * id.
     */
    private final int redeemHelpId;

    private RewardMerchant(int id, String name, int tcResId, int redeemHelpId) {
        this.id = id;
        this.name = name;
        this.tcResId = tcResId;
        this.redeemHelpId = redeemHelpId;
    }

    /**
     * Ids 1–30 map one to one onto the constants. Any other id, including 0 or 31, returns null
     * instead of a default constant, so callers must check for null. A new merchant needs its own
     * case here as well as its constant.
     */
    public static RewardMerchant fromId(int id) {
        switch (id) {

            case 1:
                return AMAZON;
            case 2:
                return BURGER_KING;
            case 3:
                return CHILI;
            case 4:
                return DOMINOS;
            case 5:
                return HABT;
            case 6:
                return HMDP;
            case 7:
                return IHOP;
            case 8:
                return MAGG;
            case 9:
                return NTPF;
            case 10:
                return TGIF;
            case 11:
                return WALMART;
            case 12:
                return WRLD;
            case 13:
                return JLI;
            case 14:
                return DARDEN;
            case 15:
                return STARBUCKS;
            case 16:
                return DUNKINDONUT;

            // Canadian
            case 17:
                return AMAZON_CA;
            case 18:
                return BASS_PRO_CA;
            case 19:
                return BEST_BUY_CA;
            case 20:
                return STARBUCKS_CA;
            case 21:
                return ROOTS_CA;
            case 22:
                return WALMART_CA;
            case 23:
                return TIM_HORTONS_CA;
            case 24:
                return THE_HOME_DEPOT_CA;
            case 25:
                return APPLE_STORES_ITUNES_CA;

            case 26:
                return BASS_PRO;
            case 27:
                return CABELAS;
            case 28:
                return DICKS;
            case 29:
                return LOWES;
            case 30:
                return WHOLE_FOODS;


            default:
                return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getRedeemHelpId() {
        return redeemHelpId;
    }

    /**
     * May return -1 for merchants that have no terms text.
     */
    public int getTermsResId() {
        return tcResId;
    }
}
