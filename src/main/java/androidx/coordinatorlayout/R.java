package androidx.coordinatorlayout;

public class R {
  public static class attr {
    public static final int coordinatorLayoutStyle = 0x7f040120;
    
    public static final int keylines = 0x7f040230;
    
    public static final int layout_anchor = 0x7f04023b;
    
    public static final int layout_anchorGravity = 0x7f04023c;
    
    public static final int layout_behavior = 0x7f04023d;
    
    public static final int layout_dodgeInsetEdges = 0x7f04026e;
    
    public static final int layout_insetEdge = 0x7f040278;
    
    public static final int layout_keyline = 0x7f040279;
    
    public static final int statusBarBackground = 0x7f040409;
  }
  
  public static class id {
    public static final int bottom = 0x7f0a006c;
    
    public static final int end = 0x7f0a00d4;
    
    public static final int left = 0x7f0a0114;
    
    public static final int none = 0x7f0a0165;
    
    public static final int right = 0x7f0a018f;
    
    public static final int start = 0x7f0a01cf;
    
    public static final int top = 0x7f0a0202;
  }
  
  public static class style {
    public static final int Widget_Support_CoordinatorLayout = 0x7f110307;
  }
  
  public static class styleable {
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0x0;
    
    public static final int CoordinatorLayout_Layout_layout_anchor = 0x1;
    
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 0x2;
    
    public static final int CoordinatorLayout_Layout_layout_behavior = 0x3;
    
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x4;
    
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 0x5;
    
    public static final int CoordinatorLayout_Layout_layout_keyline = 0x6;
    
    public static final int CoordinatorLayout_keylines = 0x0;
    
    public static final int CoordinatorLayout_statusBarBackground = 0x1;
    
    public static final int[] CoordinatorLayout = new int[] { 2130969136, 2130969609 };
    
    public static final int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130969147, 2130969148, 2130969149, 2130969198, 2130969208, 2130969209 };
  }
}
