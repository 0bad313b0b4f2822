/*
 * Groups integer codes for picture placement modes and border levels, and converts a border level
 * into a width fraction.
 */
package com.jalralin.instagramfit.data;

public class PositionInfo {

    /**
     * The eight placement codes run 0 to 7 and are all distinct.
     */
    static public class PositionMode {
        public final static int Position_None       = 0;
        public final static int Position_Fit        = 1;
        public final static int Position_Full       = 2;
        public final static int Position_Left       = 3;
        public final static int Position_Top        = 4;
        public final static int Position_Right      = 5;
        public final static int Position_Bottom     = 6;
        public final static int Position_Original   = 7;
    }


    static public class BorderMode {
        public final static int Border_0             = 0;
        public final static int Border_1             = 1;
        public final static int Border_2             = 2;
        public final static int Border_3             = 3;
    }

    /**
     * Each border level adds 0.025, so Border_2 gives 0.05 and Border_3 gives 0.075; an unknown
     * type falls through to 0.0, the same as Border_0.
     */
    static public float getBorderWidthRate(int type) {
        switch(type) {
            case BorderMode.Border_0:
                return 0.0f;
            case BorderMode.Border_1:
                return 0.025f;
            case BorderMode.Border_2:
                return 0.050f;
            case BorderMode.Border_3:
                return 0.075f;
            default:
                break;
        }

        return 0.0f;
    }
}
