package com.lormelio.videorangeslider;

public final class R {
    
    private R() {
        // Intentionally left empty
    }
    
    public static final class attr {
        
        private attr() {
            // Intentionally left empty
        }
        
        public static final int leftThumbDrawable = 0x7f04011c;
        
        public static final int leftThumbIndex = 0x7f04011d;
        
        public static final int lineColor = 0x7f04011e;
        
        public static final int lineHeight = 0x7f04011f;
        
        public static final int maskColor = 0x7f04012d;
        
        public static final int rightThumbDrawable = 0x7f040158;
        
        public static final int rightThumbIndex = 0x7f040159;
        
        public static final int thumbWidth = 0x7f0401d7;
        
        public static final int tickCount = 0x7f0401d8;
    }
    
    public static final class styleable {
        
        private styleable() {
            // Intentionally left empty
        }
        
        public static final int[] RangeSlider = {
            0x7f04011c, 0x7f04011d, 0x7f04011e, 0x7f04011f, 0x7f04012d,
            0x7f040158, 0x7f040159, 0x7f0401d7, 0x7f0401d8
        };
        
        public static final int RangeSlider_leftThumbDrawable = 0;
        
        public static final int RangeSlider_leftThumbIndex = 1;
        
        public static final int RangeSlider_lineColor = 2;
        
        public static final int RangeSlider_lineHeight = 3;
        
        public static final int RangeSlider_maskColor = 4;
        
        public static final int RangeSlider_rightThumbDrawable = 5;
        
        public static final int RangeSlider_rightThumbIndex = 6;
        
        public static final int RangeSlider_thumbWidth = 7;
        
        public static final int RangeSlider_tickCount = 8;
    }
}
