/**
 * Holds a motion's start and end points as fixed-point integers, plus an angle, tick, version and
 * LocalCenter. Points are read and written through Vec2 arguments, and the copy constructor gives
 * the new sweep its own LocalCenter object.
 */
public final class Sweep
{
	public Sweep()
	{
		version = 0;
		tick = 0;
		alpha0 = 0;
		localCenter = new LocalCenter();
	}

	private void copyStartFrom(Sweep other)
	{
		startX = other.startX;
		startY = other.startY;
	}

	public final void setStart(Vec2 v)
	{
		startX = v.x;
		startY = v.y;
	}

	private void copyEndFrom(Sweep other)
	{
		endX = other.endX;
		endY = other.endY;
	}

	public final void setEnd(Vec2 v)
	{
		endX = v.x;
		endY = v.y;
	}

	public final void getEnd(Vec2 c)
	{
		c.x = endX;
		c.y = endY;
	}

	public final void getStart(Vec2 c)
	{
		c.x = startX;
		c.y = startY;
	}

	public final void reset()
	{
		// Clears only the start and end points; alpha0, tick, version and localCenter keep their
		// values.
		endX = endY = startX = startY = 0;
	}

	public Sweep(Sweep other)
	{
		copyStartFrom(other);
		copyEndFrom(other);
		alpha0 = other.alpha0;
		tick = other.tick;
		version = other.version;
		localCenter = new LocalCenter(other.localCenter);
	}

	public final void snapshot()
	{
		copyStartFrom(this);
		copyEndFrom(this);
		alpha0 = this.alpha0;
		tick = this.tick;
		version = this.version;
		localCenter = new LocalCenter(this.localCenter);
	}

	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int alpha0;
	public LocalCenter localCenter;
	public int tick;
	public int version;

	static
	{
		new Vec2();
	}
}
