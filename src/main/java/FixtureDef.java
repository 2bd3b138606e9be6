/**
 * Definition of joint type 7 that links two joints, with ratio defaulting to 1.0 (0x2000).
 */
public final class FixtureDef extends JointDef
{
	public FixtureDef()
	{
		type = 7;
		jointA = null;
		jointB = null;
		ratio = 0x2000;
	}

	public Joint jointA;

	public Joint jointB;
	public int ratio;
}
