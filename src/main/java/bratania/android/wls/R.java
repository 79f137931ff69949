package bratania.android.wls;

public final class R {
    private R() {}
    
    public static final class attr {
        private attr() {}
        
        /**
         * The font's display name.
         */
        public static final int res_f869b0ab__display_name = 0x7f010092;
        /**
         * Horizontal offset in em.
         */
        public static final int res_f869b0ab__dx = 0x7f010093;
        /**
         * Vertical offset in em.
         */
        public static final int res_f869b0ab__dy = 0x7f010094;
        /**
         * Reference to the font, or resource ID as the font name.
         */
        public static final int res_f869b0ab__font = 0x7f010095;
        /** 
         * Style of the text.
         * <p>
         * Must be a flag value, combination of the following constants:
         * <ul>
         *     <li>{@code 1 (bold)}: bold style</li>
         *     <li>{@code 2 (italic)}: italic style</li>
         *     <li>{@code 4 (strikethrough)}: strike-through style</li>
         *     <li>{@code 8 (underline)}: under line style</li>
         * </ul>
         */
        public static final int res_f869b0ab__font__style = 0x7f010096;
        /**
         * Reference to an array of fonts.
         */
        public static final int res_f869b0ab__fonts = 0x7f010097;
        /**
         * Padding bottom in dp.
         */
        public static final int res_f869b0ab__padding_bottom = 0x7f010098;
        /**
         * Padding left in dp.
         */
        public static final int res_f869b0ab__padding_left = 0x7f010099;
        /**
         * Padding right in dp.
         */
        public static final int res_f869b0ab__padding_right = 0x7f01009a;
        /**
         * Padding top in dp.
         */
        public static final int res_f869b0ab__padding_top = 0x7f01009b;
        /**
         * Font URI.
         */
        public static final int res_f869b0ab__uri = 0x7f01009c;
    }
    
    public static final class bool {
        private bool() {}
        
        /** 
         * {@code true} for Android API 10+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#GINGERBREAD_MR1 BUILD.VERSION_CODES.GINGERBREAD_MR1}.
         */
        public static final int res_f869b0ab__apis__10_plus = 0x7f0f0004;
        /** 
         * {@code true} for Android API 11+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB BUILD.VERSION_CODES.HONEYCOMB}.
         */
        public static final int res_f869b0ab__apis__11_plus = 0x7f0f0007;
        /** 
         * {@code true} for Android API 12+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB_MR1 BUILD.VERSION_CODES.HONEYCOMB_MR1}.
         */
        public static final int res_f869b0ab__apis__12_plus = 0x7f0f000a;
        /** 
         * {@code true} for Android API 13+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB_MR2 BUILD.VERSION_CODES.HONEYCOMB_MR2}.
         */
        public static final int res_f869b0ab__apis__13_plus = 0x7f0f000c;
        /** 
         * {@code true} for Android API 14+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH BUILD.VERSION_CODES.ICE_CREAM_SANDWICH}.
         */
        public static final int res_f869b0ab__apis__14_plus = 0x7f0f000e;
        /** 
         * {@code true} for Android API 15+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH_MR1 BUILD.VERSION_CODES.ICE_CREAM_SANDWICH_MR1}.
         */
        public static final int res_f869b0ab__apis__15_plus = 0x7f0f0010;
        /** 
         * {@code true} for Android API 16+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN JELLY_BEAN}.
         */
        public static final int res_f869b0ab__apis__16_plus = 0x7f0f0014;
        /** 
         * {@code true} for Android API 17+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN_MR1 JELLY_BEAN_MR1}.
         */
        public static final int res_f869b0ab__apis__17_plus = 0x7f0f0016;
        /** 
         * {@code true} for Android API 18+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN_MR2 JELLY_BEAN_MR2}.
         */
        public static final int res_f869b0ab__apis__18_plus = 0x7f0f0018;
        /** 
         * {@code true} for Android API 19+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#KITKAT BUILD.VERSION_CODES.KITKAT}.
         */
        public static final int res_f869b0ab__apis__19_plus = 0x7f0f001a;
        /** 
         * {@code true} for Android API 20+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#KITKAT_WATCH BUILD.VERSION_CODES.KITKAT_WATCH}.
         */
        public static final int res_f869b0ab__apis__20_plus = 0x7f0f001d;
        /** 
         * {@code true} for Android API 21+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#LOLLIPOP BUILD.VERSION_CODES.LOLLIPOP}.
         */
        public static final int res_f869b0ab__apis__21_plus = 0x7f0f001f;
        /** 
         * {@code true} for Android API 22+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#LOLLIPOP_MR1 BUILD.VERSION_CODES.LOLLIPOP_MR1}.
         */
        public static final int res_f869b0ab__apis__22_plus = 0x7f0f0021;
        /** 
         * {@code true} for Android API 23+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#M BUILD.VERSION_CODES.M}.
         */
        public static final int res_f869b0ab__apis__23_plus = 0x7f0f0023;
        /** 
         * {@code true} for Android API 24+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#N BUILD.VERSION_CODES.N}.
         */
        public static final int res_f869b0ab__apis__24_plus = 0x7f0f0025;
        /** 
         * {@code true} for Android API 25+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#N_MR1 BUILD.VERSION_CODES.N_MR1}.
         */
        public static final int res_f869b0ab__apis__25_plus = 0x7f0f0027;
        /** 
         * {@code true} for Android API 26+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#O BUILD.VERSION_CODES.O}.
         */
        public static final int res_f869b0ab__apis__26_plus = 0x7f0f0029;
        /** 
         * {@code true} for Android API 27+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#O_MR1 BUILD.VERSION_CODES.O_MR1}.
         */
        public static final int res_f869b0ab__apis__27_plus = 0x7f0f002b;
        /** 
         * {@code true} for Android API 28+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#P BUILD.VERSION_CODES.P}.
         */
        public static final int res_f869b0ab__apis__28_plus = 0x7f0f002d;
        /** 
         * {@code true} for Android API 29+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#Q BUILD.VERSION_CODES.Q}.
         */
        public static final int res_f869b0ab__apis__29_plus = 0x7f0f002f;
        /** 
         * {@code true} for Android API 30+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#R BUILD.VERSION_CODES.R}.
         */
        public static final int res_f869b0ab__apis__30_plus = 0x7f0f0031;
        /** 
         * {@code true} for Android API 4+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#DONUT BUILD.VERSION_CODES.DONUT}.
         */
        public static final int res_f869b0ab__apis__4_plus = 0x7f0f0033;
        /** 
         * {@code true} for Android API 5+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR BUILD.VERSION_CODES.ECLAIR}.
         */
        public static final int res_f869b0ab__apis__5_plus = 0x7f0f0034;
        /** 
         * {@code true} for Android API 6+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR_0_1 BUILD.VERSION_CODES.ECLAIR_0_1}.
         */
        public static final int res_f869b0ab__apis__6_plus = 0x7f0f0035;
        /** 
         * {@code true} for Android API 7+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR_MR1 BUILD.VERSION_CODES.ECLAIR_MR1}.
         */
        public static final int res_f869b0ab__apis__7_plus = 0x7f0f0036;
        /** 
         * {@code true} for Android API 8+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#FROYO BUILD.VERSION_CODES.FROYO}.
         */
        public static final int res_f869b0ab__apis__8_plus = 0x7f0f0037;
        /** 
         * {@code true} for Android API 9+, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#GINGERBREAD BUILD.VERSION_CODES.GINGERBREAD}.
         */
        public static final int res_f869b0ab__apis__9_plus = 0x7f0f0038;
        /** 
         * {@code true} for Android API lower than 10, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#GINGERBREAD_MR1 BUILD.VERSION_CODES.GINGERBREAD_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_10 = 0x7f0f0005;
        /** 
         * {@code true} for Android API lower than 11, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB BUILD.VERSION_CODES.HONEYCOMB}.
         */
        public static final int res_f869b0ab__apis__less_than_11 = 0x7f0f0008;
        /** 
         * {@code true} for Android API lower than 12, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB_MR1 BUILD.VERSION_CODES.HONEYCOMB_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_12 = 0x7f0f000b;
        /** 
         * {@code true} for Android API lower than 13, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#HONEYCOMB_MR2 BUILD.VERSION_CODES.HONEYCOMB_MR2}.
         */
        public static final int res_f869b0ab__apis__less_than_13 = 0x7f0f000d;
        /** 
         * {@code true} for Android API lower than 14, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH BUILD.VERSION_CODES.ICE_CREAM_SANDWICH}.
         */
        public static final int res_f869b0ab__apis__less_than_14 = 0x7f0f000f;
        /** 
         * {@code true} for Android API lower than 15, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ICE_CREAM_SANDWICH_MR1 BUILD.VERSION_CODES.ICE_CREAM_SANDWICH_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_15 = 0x7f0f0011;
        /** 
         * {@code true} for Android API lower than 16, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN JELLY_BEAN}.
         */
        public static final int res_f869b0ab__apis__less_than_16 = 0x7f0f0015;
        /** 
         * {@code true} for Android API lower than 17, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN_MR1 JELLY_BEAN_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_17 = 0x7f0f0017;
        /** 
         * {@code true} for Android API lower than 18, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#JELLY_BEAN_MR2 JELLY_BEAN_MR2}.
         */
        public static final int res_f869b0ab__apis__less_than_18 = 0x7f0f0019;
        /** 
         * {@code true} for Android API lower than 19, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#KITKAT BUILD.VERSION_CODES.KITKAT}.
         */
        public static final int res_f869b0ab__apis__less_than_19 = 0x7f0f001b;
        /** 
         * {@code true} for Android API lower than 20, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#KITKAT_WATCH BUILD.VERSION_CODES.KITKAT_WATCH}.
         */
        public static final int res_f869b0ab__apis__less_than_20 = 0x7f0f001e;
        /** 
         * {@code true} for Android API lower than 21, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#LOLLIPOP BUILD.VERSION_CODES.LOLLIPOP}.
         */
        public static final int res_f869b0ab__apis__less_than_21 = 0x7f0f0020;
        /** 
         * {@code true} for Android API lower than 22, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#LOLLIPOP_MR1 BUILD.VERSION_CODES.LOLLIPOP_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_22 = 0x7f0f0022;
        /** 
         * {@code true} for Android API lower than 23, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#M BUILD.VERSION_CODES.M}.
         */
        public static final int res_f869b0ab__apis__less_than_23 = 0x7f0f0024;
        /** 
         * {@code true} for Android API lower than 24, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#N BUILD.VERSION_CODES.N}.
         */
        public static final int res_f869b0ab__apis__less_than_24 = 0x7f0f0026;
        /** 
         * {@code true} for Android API lower than 25, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#N_MR1 BUILD.VERSION_CODES.N_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_25 = 0x7f0f0028;
        /** 
         * {@code true} for Android API lower than 26, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#O BUILD.VERSION_CODES.O}.
         */
        public static final int res_f869b0ab__apis__less_than_26 = 0x7f0f002a;
        /** 
         * {@code true} for Android API lower than 27, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#O_MR1 BUILD.VERSION_CODES.O_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_27 = 0x7f0f002c;
        /** 
         * {@code true} for Android API lower than 28, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#P BUILD.VERSION_CODES.P}.
         */
        public static final int res_f869b0ab__apis__less_than_28 = 0x7f0f002e;
        /** 
         * {@code true} for Android API lower than 29, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#Q BUILD.VERSION_CODES.Q}.
         */
        public static final int res_f869b0ab__apis__less_than_29 = 0x7f0f0030;
        /** 
         * {@code true} for Android API lower than 30, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#R BUILD.VERSION_CODES.R}.
         */
        public static final int res_f869b0ab__apis__less_than_30 = 0x7f0f0032;
        /** 
         * {@code true} for Android API lower than 4, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#DONUT BUILD.VERSION_CODES.DONUT}.
         */
        public static final int res_f869b0ab__apis__less_than_4 = 0x7f0f0039;
        /** 
         * {@code true} for Android API lower than 5, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR BUILD.VERSION_CODES.ECLAIR}.
         */
        public static final int res_f869b0ab__apis__less_than_5 = 0x7f0f003a;
        /** 
         * {@code true} for Android API lower than 6, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR_0_1 BUILD.VERSION_CODES.ECLAIR_0_1}.
         */
        public static final int res_f869b0ab__apis__less_than_6 = 0x7f0f003b;
        /** 
         * {@code true} for Android API lower than 7, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#ECLAIR_MR1 BUILD.VERSION_CODES.ECLAIR_MR1}.
         */
        public static final int res_f869b0ab__apis__less_than_7 = 0x7f0f003c;
        /** 
         * {@code true} for Android API lower than 8, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#FROYO BUILD.VERSION_CODES.FROYO}.
         */
        public static final int res_f869b0ab__apis__less_than_8 = 0x7f0f003d;
        /** 
         * {@code true} for Android API lower than 9, {@code false} otherwise.
         * See {@link android.os.Build.VERSION_CODES#GINGERBREAD BUILD.VERSION_CODES.GINGERBREAD}.
         */
        public static final int res_f869b0ab__apis__less_than_9 = 0x7f0f003e;
    }
    
    public static final class dimen {
        private dimen() {}
        
        /**
         * Dimension value of the default size of action icon.
         */
        public static final int res_f869b0ab__action_icon__size = 0x7f0c014b;
        /**
         * The default margin of an app widget, in dp.
         */
        public static final int res_f869b0ab__app_widget__margin = 0x7f0c0025;
        /**
         * Minimum width for a widget of 1 cell, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_1_cell = 0x7f0c014c;
        /**
         * Minimum width for a widget of 1.5 cell, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_1p5_cells = 0x7f0c014d;
        /**
         * Minimum width for a widget of 2 cells, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_2_cells = 0x7f0c014e;
        /**
         * Minimum width for a widget of 2.5 cell, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_2p5_cells = 0x7f0c014f;
        /**
         * Minimum width for a widget of 3 cells, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_3_cells = 0x7f0c0150;
        /**
         * Minimum width for a widget of 3.5 cell, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_3p5_cells = 0x7f0c0151;
        /**
         * Minimum width for a widget of 4 cells, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_4_cells = 0x7f0c0152;
        /**
         * Minimum width for a widget of 5 cells, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_5_cells = 0x7f0c0153;
        /**
         * Minimum width for a widget of 6 cells, in px.
         */
        public static final int res_f869b0ab__app_widget__min_width_6_cells = 0x7f0c0154;
        /**
         * Text size for "small" category.
         */
        public static final int res_f869b0ab__text_size__small = 0x7f0c0155;
    }
    
    public static final class integer {
        private integer() {}
        
        /**
         * Max order of menu items.
         */
        public static final int res_f869b0ab__menu_order__max = 0x7f0d0032;
    }
    
    public static final class style {
        private style() {}
        
        public static final int Res_F869B0AB__BaseThemeHelper_Translucent_NoActionBar = 0x7f0e017e;
        public static final int Res_F869B0AB__BaseTheme_Translucent_NoActionBar = 0x7f0e0010;
        public static final int Res_F869B0AB__Theme_Translucent_NoActionBar = 0x7f0e017f;
    }
    
    public static final class styleable {
        private styleable() {}
        
        public static final int[] Res_f869b0ab_Font = {
                0x7f010092, 0x7f010093, 0x7f010094, 0x7f010096, 0x7f010098, 0x7f010099, 0x7f01009a, 0x7f01009b, 0x7f01009c
        };
        /**
         * {@code <span  tools:text="Text_displayName ">}: The font's
         * display name.
         * <p/>
         * <p>This may be {@code null}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__display_name = 0;
        /**
         * {@code <span  tools:text="Text_deltaX ">}: Horizontal
         * offset in em.
         * <p/>
         * <p>Must be a dimension value, which is a floating point
         * number appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}% or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__dx = 1;
        /**
         * {@code <span  tools:text="Text_deltaY ">}: Vertical offset
         * in em.
         * <p>Must be a dimension value, which is a floating point
         * number appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}% or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__dy = 2;
        /**
         * {@code <span  tools:text="Text_textStyle ">}: Style of
         * the text.
         * <p/>
         * <p>Must be a flag value, combination of the following
         * constants:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Flag</th><th>Value</th><th>Description</th></tr>
         * <tr><td>{@code bold}</td><td>{@code 1}</td><td>bold
         * style</td></tr>
         * <tr><td>{@code italic}</td><td>{@code 2}</td><td>italic
         * style</td></tr>
         * <tr><td>{@code strikethrough}</td><td>{@code 4}</td><td>strike-through
         * style</td></tr>
         * <tr><td>{@code underline}</td><td>{@code 8}</td><td>under
         * line style</td></tr>
         * </table>
         * <p/>
         * <p>For more information, see {@link R.style}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__font__style = 3;
        /**
         * {@code <span  tools:text="Text_paddingBottom ">}: Padding
         * bottom in dp.
         * <p/>
         * <p>Must be a dimension value, which is a floating point
         * number appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}% or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_bottom = 4;
        /**
         * {@code <span  tools:text="Text_paddingLeft ">}: Padding
         * left in dp.
         * <p/>
         * <p>Must be a dimension value, which is a floating point
         * number appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}% or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_left = 5;
        /**
         * {@code <span  tools:text="Text_paddingRight ">}: Padding
         * right in dp.
         * <p/>
         * <p>Must be a dimension value, which is a floating point
         * number appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}% or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_right = 6;
        /**
         * {@code <span  tools:text="Text_paddingTop ">}: Padding
         * top in dp.
         * <p/>
         * <p>Must be a dimension value, which is a floating point number
         * appended with a unit such as "{@code dp}".
         * {@code sp} (screen pixels) is also sometimes required for sizes using fonts. The following
         * units are also supported for compatibility but are not recommended as they are tied to
         * physical constraints of the screen (and may not work at all on certain screens):
         * <ul>
         *     <li>{@code px}: Pixels</li>
         *     <li>{@code in}: Inches</li>
         *     <li>{@code mm}: Millimeters</li>
         *     <li>{@code pt}: Points</li>
         * </ul>
         * <p/>
         * <p>This may also be a raw float value in pixels.</p>
         * <p/>
         * <p>This may be a reference to another resource, in the
         * form "{@code @[+][package:]type:name}" or
         * "{@code @[package:]type:name}".</p>
         * <p/>
         * <p>This may be a theme reference in the form
         * "{@code ?[package:]name}%
         * or "{@code ?[package:][type:]name}".</p>
         * <p/>
         * <p>For more information, see {@link R.dimen}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__padding_top = 7;
        /**
         * {@code <span  tools:text="Text_uri ">}: Font URI.
         * <p/>
         * <p>This may be {@code null}.</p>
         */
        public static final int Res_f869b0ab_Font_res_f869b0ab__uri = 8;
    }
}
