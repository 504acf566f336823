/*
 * Holds integer resource identifiers, grouped into one nested class per resource kind, plus
 * attribute arrays and the index constants used to read styled attributes. A field with a constant
 * initializer is a constant variable, so classes that read it copy the value in when they are
 * built. A field assigned in a static block is read from this class at run time, once that nested
 * class has been initialized. Changing a value therefore reaches existing readers only for the
 * static-block fields.
 */
package android.support.a;

public final class a {
    /**
     * Each int[] lists attribute identifiers in a fixed order. The matching Name_attr constants
     * are positions in that array, as passed to TypedArray getters after obtainStyledAttributes.
     */
    public static final class styleable {
        /**
         * Six attribute identifiers. The FontFamily_* indexes 0 through 5 each point at one of
         * them, so reordering this array requires renumbering those constants.
         */
        public static final int[] FontFamily;
        /**
         * Three attribute identifiers, addressed by the FontFamilyFont_* indexes 0, 1 and 2.
         */
        public static final int[] FontFamilyFont;
        /**
         * These are indexes into FontFamilyFont, not identifiers. For example, FontFamilyFont_font
         * = 1 selects the second element, so a TypedArray index of 1 reads the attribute stored
         * second in that array.
         */
        public static final int FontFamilyFont_font;
        public static final int FontFamilyFont_fontStyle;
        public static final int FontFamilyFont_fontWeight;
        /**
         * These are indexes into FontFamily. The six values cover 0 to 5 with no gaps or repeats,
         * one per array slot.
         */
        public static final int FontFamily_fontProviderAuthority;
        public static final int FontFamily_fontProviderCerts;
        public static final int FontFamily_fontProviderFetchStrategy;
        public static final int FontFamily_fontProviderFetchTimeout;
        public static final int FontFamily_fontProviderPackage;
        public static final int FontFamily_fontProviderQuery;

        static {
            // The indexes are assigned here, apart from the arrays built below, so the two must be
            // kept in step by hand.
            FontFamilyFont_font = 1;
            FontFamilyFont_fontStyle = 0;
            FontFamilyFont_fontWeight = 2;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 3;
            FontFamily_fontProviderFetchStrategy = 4;
            FontFamily_fontProviderFetchTimeout = 5;
            FontFamily_fontProviderPackage = 1;
            FontFamily_fontProviderQuery = 2;
            // The array order must match the index constants above. For example,
            // FontFamily_fontProviderCerts = 3 reads the fourth identifier listed here.
            FontFamily = new int[]{2130772303, 2130772304, 2130772305, 2130772306, 2130772307, 2130772308};
            FontFamilyFont = new int[]{2130772309, 2130772310, 2130772311};
        }
    }

    /**
     * This class has a single string identifier, assigned in the static block rather than at its
     * declaration.
     */
    public static final class string {
        public static final int status_bar_notification_info_overflow;

        static {
            status_bar_notification_info_overflow = 2131230747;
        }
    }

    /**
     * The first three layout identifiers are set in the static block and read at run time. The
     * last three are constant variables that readers copy in.
     */
    public static final class layout {
        public static final int notification_action;
        public static final int notification_action_tombstone;
        public static final int notification_template_custom_big;
        public static final int notification_template_icon_group = 2130903112;
        public static final int notification_template_part_chronometer = 2130903116;
        public static final int notification_template_part_time = 2130903117;

        static {
            notification_action = 2130903103;
            notification_action_tombstone = 2130903104;
            notification_template_custom_big = 2130903111;
        }
    }

    /**
     * This class has a single integer identifier, set in the static block.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum;

        static {
            status_bar_notification_info_maxnum = 2131558410;
        }
    }

    /**
     * Six of these view ids (async, blocking, forever, icon_group, italic, normal) have constant
     * initializers. The other nineteen are assigned in the static block below.
     */
    public static final class id {
        public static final int action_container;
        public static final int action_divider;
        public static final int action_image;
        public static final int action_text;
        public static final int actions;
        public static final int async = 2131689614;
        public static final int blocking = 2131689615;
        public static final int chronometer;
        public static final int forever = 2131689616;
        public static final int icon;
        public static final int icon_group = 2131689771;
        public static final int info;
        public static final int italic = 2131689617;
        public static final int line1;
        public static final int line3;
        public static final int normal = 2131689580;
        public static final int notification_background;
        public static final int notification_main_column;
        public static final int notification_main_column_container;
        public static final int right_icon;
        public static final int right_side;
        public static final int text;
        public static final int text2;
        public static final int time;
        public static final int title;

        static {
            action_container = 2131689754;
            action_divider = 2131689761;
            action_image = 2131689755;
            action_text = 2131689756;
            actions = 2131689770;
            chronometer = 2131689766;
            icon = 2131689648;
            info = 2131689767;
            line1 = 2131689504;
            line3 = 2131689505;
            notification_background = 2131689769;
            notification_main_column = 2131689763;
            notification_main_column_container = 2131689762;
            right_icon = 2131689768;
            right_side = 2131689764;
            text = 2131689527;
            text2 = 2131689528;
            time = 2131689765;
            title = 2131689534;
        }
    }

    /**
     * Seven drawable identifiers are constant variables. The five declared without an initializer
     * get their values in the static block.
     */
    public static final class drawable {
        public static final int notification_action_background = 2130837650;
        public static final int notification_bg;
        public static final int notification_bg_low;
        public static final int notification_bg_low_normal = 2130837653;
        public static final int notification_bg_low_pressed = 2130837654;
        public static final int notification_bg_normal = 2130837655;
        public static final int notification_bg_normal_pressed = 2130837656;
        public static final int notification_icon_background;
        public static final int notification_template_icon_bg;
        public static final int notification_template_icon_low_bg;
        public static final int notification_tile_bg = 2130837658;
        public static final int notify_panel_notification_icon_bg = 2130837659;

        static {
            notification_bg = 2130837651;
            notification_bg_low = 2130837652;
            notification_icon_background = 2130837657;
            notification_template_icon_bg = 2130837676;
            notification_template_icon_low_bg = 2130837677;
        }
    }

    /**
     * Twelve dimension identifiers are constant variables. The remaining eight notification sizes
     * are assigned in the static block.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding;
        public static final int notification_small_icon_size_as_large;
        public static final int notification_subtext_size;
        public static final int notification_top_pad;
        public static final int notification_top_pad_large_text;

        static {
            notification_big_circle_margin = 2131361970;
            notification_large_icon_width = 2131361972;
            notification_right_icon_size = 2131361973;
            notification_small_icon_background_padding = 2131361974;
            notification_small_icon_size_as_large = 2131361975;
            notification_subtext_size = 2131361976;
            notification_top_pad = 2131361977;
            notification_top_pad_large_text = 2131361978;
        }
    }

    /**
     * Only notification_action_color_filter is set in the static block. The other three colors are
     * constant variables.
     */
    public static final class color {
        public static final int notification_action_color_filter;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;

        static {
            notification_action_color_filter = 2131623936;
        }
    }
}
