/*
 * Holds nine fixed int constants with no behavior; as compile-time constants, their values are
 * copied into each class compiled against them.
 */
package androidx.media3.ui.TS.dghfngoziikteoehgtenhxt;

/**
 * Changing a value requires recompiling every class that uses it, since older builds keep the old
 * number.
 */
public final class rapmqmsjauwpljbbsywysjqujvjbr {

  public static final int EFEBWCAKQN = 2014320547;
  public static final int ERHRTVQNWK = -1057999996;
  public static final int ICYTVBPIOC = 1316193707;
  public static final int JBZSOXTHJH = -23200847;
  public static final int LPXPAYYRYI = -1149845304;
  public static final int OURGYZSECD = 122122855;
  public static final int QZPUHFMBXV = -1908269984;
  public static final int WCCNYCBSKH = 725026077;
  public static final int YUZTZWIQXQ = 1427585949;
}
