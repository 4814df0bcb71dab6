/*
 * Non-final static values, one each of int, long, float, double and String.
 */
package demo;

public class Constants {
    public static int COUNT = 3;
    public static long BUILD = 42L;
    public static float RATIO = 0.5f;
    public static double SCALE = 2.5d;
    public static String NAME = "compat";
}
