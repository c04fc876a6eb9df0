/**
 * Two-component integer vector in fixed point, where 1024 stands for 1.0, used for positions,
 * velocities and offsets. Most operations change the vector in place and return nothing or this,
 * which lets callers reuse shared temporaries; only minus and times create new vectors. dot,
 * crossScaled, times, scale, transformShifted and transformTransposed compute their products in
 * long and then divide by 1024, while transform and cross multiply in int without shifting. length
 * is an approximation, so normalize gives a length near 1024 rather than exactly 1024.
 */
public final class Vec2
{

    public int xComponent;
    public int yComponent;

    public Vec2()
    {
        yComponent = 0;
        xComponent = 0;
    }

    public Vec2(int x, int y)
    {
        this.xComponent = x;
        this.yComponent = y;
    }

    public Vec2(Vec2 other)
    {
        xComponent = other.xComponent;
        yComponent = other.yComponent;
    }

    public Vec2(int angle, long magnitude, boolean init)
    {
        int trigIdx = Trig.normalize(angle);
        boolean flipX = false;
        boolean flipY = false;

        // Folds the angle into one table segment: past HALF it is reflected with Y negated, and
        // past 1647099 it is reflected again with X negated.
        if (trigIdx > Trig.HALF)
        {
            trigIdx = Trig.FULL - trigIdx;
            flipY = true;
        }

        if (trigIdx > 1647099)
        {
            trigIdx = Trig.HALF - trigIdx;
            flipX = true;
        }

        // Scales the folded angle by (sines.length - 1) * 2 / HALF to get a table index; Y reads
        // that sine entry and X reads the entry mirrored from the table's end.
        trigIdx = (trigIdx * (Trig.sines.length - 1) << 1) / Trig.HALF;

        this.xComponent = Trig.sines[Trig.sines.length - 1 - trigIdx];
        this.yComponent = Trig.sines[trigIdx];

        if (flipX)
            this.xComponent = -this.xComponent;

        if (flipY)
            this.yComponent = -this.yComponent;

        // Each component becomes the table entry times magnitude divided by 1024, computed in long
        // because magnitude is long.
        this.xComponent = (int) (this.xComponent * magnitude >> 10);
        this.yComponent = (int) (this.yComponent * magnitude >> 10);
    }

    public final void rotate90()
    {
        int oldX = xComponent;
        xComponent = -yComponent;
        yComponent = oldX;
    }

    /**
     * These shifts convert between whole units and fixed point. scaleDown rounds toward negative
     * infinity, so -1 stays -1 rather than becoming 0.
     */
    public final Vec2 scaleUp()
    {
        xComponent <<= 10;
        yComponent <<= 10;
        return this;
    }

    public final Vec2 scaleDown()
    {
        xComponent >>= 10;
        yComponent >>= 10;
        return this;
    }

    public final void add(Vec2 other)
    {
        xComponent += other.xComponent;
        yComponent += other.yComponent;
    }

    public final void add(int x, int y)
    {
        xComponent += x;
        yComponent += y;
    }

    public final void subtract(Vec2 other)
    {
        xComponent -= other.xComponent;
        yComponent -= other.yComponent;
    }

    /**
     * Multiplies by factor/1024 in long so the intermediate product does not overflow; for
     * example, factor 512 halves each component.
     */
    public final void scale(int factor)
    {
        xComponent = (int) (((long) xComponent * factor) >>
                10);
        yComponent = (int) (((long) yComponent * factor) >>
                10);
    }

    /**
     * shift counts steps of 10 bits, so shift 2 divides the product by 2^20.
     */
    public final void scaleShift(int factor, int shift)
    {
        xComponent =
                (int) (((long) xComponent * factor) >>
                (shift * 10));
        yComponent =
                (int) (((long) yComponent * factor) >>
                (shift * 10));
    }

    /**
     * Unlike transformShifted, the int products are not divided by 1024, so the result is 1024
     * times larger and can wrap.
     */
    public final void transform(Rotation rot)
    {
        int newX = xComponent * rot.matrix[0][0] +
            yComponent * rot.matrix[0][1];

        int newY = xComponent * rot.matrix[1][0] +
            yComponent * rot.matrix[1][1];

        xComponent = newX;
        yComponent = newY;
    }

    public final void transformShifted(Rotation rot)
    {
        int newX = (int) (((long) xComponent * rot.matrix[0][0] +
            (long) yComponent * rot.matrix[0][1]) >> 10);

        int newY = (int) (((long) xComponent * rot.matrix[1][0] +
            (long) yComponent * rot.matrix[1][1]) >> 10);

        xComponent = newX;
        yComponent = newY;
    }

    /**
     * Applies the transposed matrix, using the off-diagonal entries in swapped positions compared
     * with transformShifted.
     */
    public final void transformTransposed(Rotation rot)
    {
        int newX = (int) (((long) xComponent * rot.matrix[0][0] +
            (long) yComponent * rot.matrix[1][0]) >> 10);

        int newY = (int) (((long) xComponent * rot.matrix[0][1] +
            (long) yComponent * rot.matrix[1][1]) >> 10);

        xComponent = newX;
        yComponent = newY;
    }

    public final void divideBy(int divisor)
    {
        xComponent /= divisor;
        yComponent /= divisor;
    }

    /**
     * Divides in fixed point as (x * 1024) / divisor; for example, 512 over 2048 gives 256, and
     * divisor 0 throws ArithmeticException.
     */
    public final void divideScaled(int divisor)
    {
        xComponent =
                (int) ((((long) xComponent) << 10) /
                ((long) divisor));
        yComponent =
                (int) ((((long) yComponent) << 10) /
                ((long) divisor));
    }

    public final Vec2 minus(Vec2 other)
    {
        return new Vec2(xComponent - other.xComponent,
            yComponent - other.yComponent);
    }

    public final Vec2 times(int factor)
    {
        return new Vec2((int) (((long) xComponent * factor) >>
            10), (int) (((long) yComponent * factor) >>
            10));
    }

    /**
     * Fixed-point dot product, so two parallel vectors of length 1024 give 1024.
     */
    public final int dot(Vec2 other)
    {
        return (int) (((long) xComponent * other.xComponent +
            (long) yComponent * other.yComponent) >> 10);
    }

    /**
     * Computed in int without scaling; crossScaled below uses long and divides by 1024.
     */
    public final int cross(Vec2 other)
    {
        return xComponent * other.yComponent -
            yComponent * other.xComponent;
    }

    public final int crossScaled(Vec2 other)
    {
        return (int) (((long) xComponent * other.yComponent -
            (long) yComponent * other.xComponent) >> 10);
    }

    public final void setZero()
    {
        yComponent = 0;
        xComponent = 0;
    }

    public final boolean isZero()
    {
        if ((xComponent == 0) && (yComponent == 0))
            return true;
        else
            return false;
    }

    public final void set(Vec2 other)
    {
        xComponent = other.xComponent;
        yComponent = other.yComponent;
    }

    public final void setNegated(Vec2 other)
    {
        xComponent = -other.xComponent;
        yComponent = -other.yComponent;
    }

    public final void setPerpendicular(Vec2 other)
    {
        xComponent = -other.yComponent;
        yComponent = other.xComponent;
    }

    public final void setXY(int x, int y)
    {
        this.xComponent = x;
        this.yComponent = y;
    }

    /**
     * Returns the approximate length from before scaling. A vector whose length is already 1024 is
     * left as it is, and a zero vector throws ArithmeticException from the division.
     */
    public final int normalize()
    {
        int result;

        if ((result = length()) == 1024)
            return result;

        xComponent =
                (int) ((((long) xComponent) << 10) /
                ((long) result));
        yComponent =
                (int) ((((long) yComponent) << 10) /
                ((long) result));

        return result;
    }

    public final int length()
    {
        int absX = xComponent < 0 ? -xComponent : xComponent;
        int absY = yComponent < 0 ? -yComponent : yComponent;

        if (absX == 0)
            return absY;
        else if (absY == 0)
            return absX;
        else
        {
            if (absX < absY)
            {
                int temp = absX;
                absX = absY;
                absY = temp;
            }

            // Approximation of sqrt(x^2 + y^2) with x the larger component.
            int a = absX;
            int b = absY + (absY >> 1);

            // Example: (4096, 3072) gives b = 4608, so 4096 - 128 - 32 + 1152 + 72 = 5160, against
            // an exact length of 5120.
            return a - (a >> 5) - (a >> 7) + (b >> 2) +
                (b >> 6);
        }
    }

    public final long lengthSquared()
    {
        return ((long) xComponent * xComponent +
            (long) yComponent * yComponent);
    }

    /**
     * Shared instance with public fields, so any change to it is seen by every user.
     */
    public static final Vec2 ZERO = new Vec2(0, 0);
}
