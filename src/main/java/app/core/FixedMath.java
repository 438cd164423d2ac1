/*
 * Converts decimal text to fixed point with 12 fractional bits, so 1.0 is 4096. parseFixed pads or
 * cuts the fraction to four digits and adds ((digits + 1) * 4096) / 10000; without a point that
 * term is 0. For example, "1.5" gives 4096 + 5001*4096/10000 = 6144, and "-1.5" gives -6144. An
 * empty string throws.
 */
package app.core;

public abstract class FixedMath {
    private static int eShift = 12;
    private static int ePer = 4;
    private static int eRad = 1 << eShift;
    private static int eNum = 10000;
    private static int PI = 12868;

    private static int[] eex = new int[]{
        1 << eShift,
        11134,
        30266,
        82270,
        223636
    };

    public static int parseFixed(String str) {
        boolean neg = false;
        int st = 0;
        if (str.charAt(0) == '-') {
            neg = true;
            st++;
        }

        int x = 0;
        int y = -1;

        int pos = str.indexOf('.');
        if (pos >= 0) {
            String frac = str.substring(pos + 1, str.length());
            while (frac.length() < ePer) {
                frac += "0";
            }
            if (frac.length() > ePer) {
                frac = frac.substring(0, ePer);
            }
            y = Integer.parseInt(frac);
        } else {
            pos = str.length();
        }

        if (st != pos) {
            x = Integer.parseInt(str.substring(st, pos));
        }

        int res = ((x << eShift) + (((y + 1) << eShift) / eNum));
        if (neg) {
            res = -res;
        }
        return res;
    }
}
