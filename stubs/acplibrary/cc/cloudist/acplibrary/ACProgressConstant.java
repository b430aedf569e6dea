// A small stand-in for the outside progress-dialog library (cc.cloudist.acplibrary), with only
// what this app uses.
package cc.cloudist.acplibrary;

public class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
}
