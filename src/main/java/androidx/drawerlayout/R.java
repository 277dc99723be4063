package androidx.drawerlayout;

public class R {
  public static class attr {
    public static final int drawerLayoutStyle = 0x7f04016b;
    
    public static final int elevation = 0x7f040174;
  }
  
  public static class dimen {
    public static final int def_drawer_elevation = 0x7f070079;
  }
  
  public static class styleable {
    public static final int DrawerLayout_elevation = 0x0;
    
    public static final int[] DrawerLayout = new int[] { 2130968948 };
  }
}
