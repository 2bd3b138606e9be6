/**
 * Two-dimensional vector in fixed-point arithmetic with 13 fractional bits.
 */
public final class Vec2
{
	public Vec2()
	{
		this(0, 0);
	}

	/**
	 * Every construction, including through the no-argument constructor, increments instanceCount.
	 */
	public Vec2(int x, int y)
	{
		instanceCount++;
		this.x = x;
		this.y = y;
	}

	public final void setZero()
	{
		x = y = 0;
	}

	public final void set(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void set(Vec2 c)
	{
		x = c.x;
		y = c.y;
	}

	/**
	 * Writes into the first argument, which may be this or v, since each component is read before
	 * it is written.
	 */
	public final void addInto(Vec2 total, Vec2 v)
	{
		total.x = x + v.x;
		total.y = y + v.y;
	}

	public final void subtractInto(Vec2 diff, Vec2 v)
	{
		diff.x = x - v.x;
		diff.y = y - v.y;
	}

	public final void scaleInto(Vec2 scaled, int scale)
	{
		// Fixed-point multiply: the 64-bit product plus 0x1000 is shifted right 13, rounding to
		// nearest; 1.5 (0x3000) times 0.5 (0x1000) gives 0x1800, i.e. 0.75.
		scaled.x = (int)((long)x * scale + 0x1000 >> 13);
		scaled.y = (int)((long)y * scale + 0x1000 >> 13);
	}

	public final void negateInto(Vec2 neg)
	{
		neg.x = -x;
		neg.y = -y;
	}

	public final Vec2 negate()
	{
		x = -x;
		y = -y;
		return this;
	}

	public final Vec2 add(Vec2 v)
	{
		x += v.x;
		y += v.y;
		return this;
	}

	public final Vec2 subtract(Vec2 v)
	{
		x -= v.x;
		y -= v.y;
		return this;
	}

	public final Vec2 scale(int scale)
	{
		x = (int)((long)x * scale + 0x1000 >> 13);
		y = (int)((long)y * scale + 0x1000 >> 13);
		return this;
	}

	public final int length()
	{
		// Each square is rounded separately, and the int result wraps once a component's magnitude
		// reaches 512.0 (2^22).
		return FixedMath.sqrt((int)((long)x * x + 0x1000 >> 13) + (int)((long)y * y + 0x1000 >> 13));
	}

	public final int lengthSquared()
	{
		return (int)((long)x * x + 0x1000 >> 13) + (int)((long)y * y + 0x1000 >> 13);
	}

	public final int normalize()
	{
		int len = length();

		// A zero vector is left unchanged and 0 is returned; otherwise the length before
		// normalizing is returned.
		if (len <= 0)
		{
			return 0;
		}

		// Rounded reciprocal: for length 2.0 (0x4000) the quotient is 0x2000, and adding 1 then
		// halving gives 0x1000, i.e. 0.5.
		int invLen = (int)((((long)0x2000 << 13 << 1) / len) + 1) >> 1;
		x = (int)((long)x * invLen + 0x1000 >> 13);
		y = (int)((long)y * invLen + 0x1000 >> 13);
		return len;
	}

	public final void copyTo(Vec2 c)
	{
		c.x = x;
		c.y = y;
	}

	public final String toString()
	{
		return new StringBuffer().append("(").append(x)
			   .append(",").append(y).append(")").toString();
	}

	public static void absInto(Vec2 out, Vec2 v)
	{
		out.x = Math.abs(v.x);
		out.y = Math.abs(v.y);
	}

	public static int dot(Vec2 u, Vec2 v)
	{
		// Each product is rounded before summing, so the result can differ from the exact dot
		// product by up to one unit.
		int dot_x = (int)((long)u.x * v.x + 0x1000 >> 13);
		int dot_y = (int)((long)u.y * v.y + 0x1000 >> 13);

		return dot_x + dot_y;
	}

	public static int cross(Vec2 u, Vec2 v)
	{
		int cross_xy = (int)((long)u.x * v.y + 0x1000 >> 13);
		int cross_yx = (int)((long)u.y * v.x + 0x1000 >> 13);

		return cross_xy - cross_yx;
	}

	public static void crossVectorScalar(Vec2 out, Vec2 u, int s)
	{
		out.x = (int)((long)s * u.y + 0x1000 >> 13);
		out.y = (int)((long)-s * u.x + 0x1000 >> 13);
	}

	public static void crossScalarVector(Vec2 out, int s, Vec2 u)
	{
		// Rotates u by +90 degrees and scales it by s, giving (−s·y, s·x); crossVectorScalar gives
		// the opposite sign.
		out.x = (int)((long)-s * u.y + 0x1000 >> 13);
		out.y = (int)((long)s * u.x + 0x1000 >> 13);
	}

	public static void min(Vec2 out, Vec2 v1, Vec2 v2)
	{
		out.x = v1.x < v2.x ? v1.x : v2.x;
		out.y = v1.y < v2.y ? v1.y : v2.y;
	}

	public static void max(Vec2 out, Vec2 v1, Vec2 v2)
	{
		out.x = v1.x > v2.x ? v1.x : v2.x;
		out.y = v1.y > v2.y ? v1.y : v2.y;
	}

	public int x;
	public int y;
	/**
	 * Counts every Vec2 constructed; it is never decremented.
	 */
	public static int instanceCount = 0;
}
