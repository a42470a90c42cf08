package jdev;

/**
 * Integer arithmetic for CLDC devices without floating point.
 */
public class MathUtil {

    /**
     * Integer square root, rounded down; 0 for n <= 0. For example sqrt(25) is 5 and sqrt(24) is 4.
     */
    static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int root = 0;
        // 1 << 30 is the largest power of four an int holds; the loop lowers it to the largest one
        // not above n.
        int bit = 1 << 30;
        while (bit > n) {
            bit >>= 2;
        }
        // Digit by digit in base 4: each step decides one bit of the root.
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
