public final class FixtureDef extends JointDef
{
	public FixtureDef()
	{
		type = 7;
		primaryBody = null;
		secondaryBody = null;
		maxScale = 0x2000;
	}

	public Joint primaryBody;

	public Joint secondaryBody;
	public int maxScale;
}
