/**
 * Fixed-point helpers: the sine table used by Vec2 and Rotation, angle folding, lengths and boxes.
 * Angles are Q20 radians (a full circle is 6588397).
 */
public final class Trig {
    /** Angle units in a full circle. */
    static final int FULL = 6588397;
    /** Angle units in half a circle (FULL / 2, rounded down). */
    static final int HALF = 3294198;

    /**
     * Quarter-wave sine table with 1024 = 1.0: entry i is sin(i/256 * pi/2). Vec2 and Rotation
     * compute angle*(length-1)<<1 in int, so the table must stay at most 652 entries long.
     */
    public static final int[] sines = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 57, 63, 69,
        75, 82, 88, 94, 100, 107, 113, 119, 125, 132, 138, 144,
        150, 156, 163, 169, 175, 181, 187, 194, 200, 206, 212, 218,
        224, 230, 237, 243, 249, 255, 261, 267, 273, 279, 285, 291,
        297, 303, 309, 315, 321, 327, 333, 339, 345, 351, 357, 363,
        369, 374, 380, 386, 392, 398, 403, 409, 415, 421, 426, 432,
        438, 443, 449, 455, 460, 466, 472, 477, 483, 488, 494, 499,
        505, 510, 516, 521, 526, 532, 537, 543, 548, 553, 558, 564,
        569, 574, 579, 584, 590, 595, 600, 605, 610, 615, 620, 625,
        630, 635, 640, 645, 650, 654, 659, 664, 669, 674, 678, 683,
        688, 692, 697, 702, 706, 711, 715, 720, 724, 729, 733, 737,
        742, 746, 750, 755, 759, 763, 767, 771, 775, 779, 784, 788,
        792, 796, 799, 803, 807, 811, 815, 819, 822, 826, 830, 834,
        837, 841, 844, 848, 851, 855, 858, 862, 865, 868, 872, 875,
        878, 882, 885, 888, 891, 894, 897, 900, 903, 906, 909, 912,
        915, 917, 920, 923, 926, 928, 931, 934, 936, 939, 941, 944,
        946, 948, 951, 953, 955, 958, 960, 962, 964, 966, 968, 970,
        972, 974, 976, 978, 980, 982, 983, 985, 987, 989, 990, 992,
        993, 995, 996, 998, 999, 1000, 1002, 1003, 1004, 1006, 1007, 1008,
        1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1016, 1017, 1018, 1018,
        1019, 1020, 1020, 1021, 1021, 1022, 1022, 1022, 1023, 1023, 1023, 1024,
        1024, 1024, 1024, 1024, 1024
    };

    private Trig() {
    }

    /**
     * Folds any angle into [0, FULL).
     */
    static int normalize(int angle) {
        // Java's % keeps the sign of the dividend, so a negative remainder needs one FULL added.
        angle %= FULL;
        if (angle < 0)
            angle += FULL;
        return angle;
    }

    /**
     * Returns b - a folded into [-HALF, HALF]; since FULL is odd, both ends are reachable.
     */
    static int angleDiff(int a, int b) {
        int d = normalize(b - a);
        // Example: d = FULL - 1 becomes -1.
        if (d > HALF)
            d -= FULL;
        return d;
    }

    /**
     * Returns the angle in degrees with 10 fraction bits, in [0, 360*1024).
     * GameController.drawShapes shifts it right by 10 to turn an arc's start angle by the body's
     * heading.
     */
    static int toDegrees(int angle) {
        // Done in long because angle * 368640 exceeds int range. HALF gives 184319, just under 180
        // * 1024.
        return (int) ((long) normalize(angle) * (360 * 1024) / FULL);
    }

    /**
     * Exact Euclidean length, rounded down.
     */
    static int length(int dx, int dy) {
        // Both squares are taken in long, so the components themselves cannot overflow when
        // squared.
        return (int) sqrt((long) dx * dx + (long) dy * dy);
    }

    /**
     * Integer square root of a non-negative value, rounded down.
     */
    static long sqrt(long value) {
        if (value <= 0)
            return 0;
        long root = 0;
        // bit starts at the highest power of four a long holds, then drops to the largest one not
        // above value. Example: sqrt(10) gives 3.
        long bit = 1L << 62;
        while (bit > value)
            bit >>= 2;
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else
                root >>= 1;
            bit >>= 2;
        }
        return root;
    }

    /**
     * Boxes are {minX, minY, maxX, maxY}; touching boxes overlap.
     */
    static boolean overlaps(int[] a, int[] b) {
        // The comparisons are inclusive, so boxes sharing only an edge count as overlapping.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Scales each point up by 1024, turning tile templates given in +-16 into world units.
     */
    static void preparePoints(Vec2[] points) {
        for (int i = 0; i < points.length; i++)
            points[i].scaleUp();
    }
}
