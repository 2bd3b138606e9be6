/**
 * Finds the fraction s of the step (0x2000 meaning 1.0) at which two swept shapes come within a
 * separation tolerance. Each pass places both sweeps at a time between their shared start time and
 * the step's end, and measures their distance. It then advances s by the remaining gap divided by
 * a bound on the closing speed along the axis between the closest points; that bound includes each
 * shape's turn times its radius. The result is 0x2000 when s would leave [0, 1.0] or the bound is
 * not positive. The static scratch objects make the method non-reentrant.
 */
public final class TimeOfImpact
{
	public TimeOfImpact()
	{
	}

	public static int computeTimeOfImpact(Shape shapeA, BodySweep sweepA,
		Shape shapeB, BodySweep sweepB)
	{
		int radiusA = shapeA.global;
		int radiusB = shapeB.global;

		// Both sweeps must start at the same time, and that time must be below 1.0.
		Utils.assertTrue(sweepA.stiffness == sweepB.stiffness);
		Utils.assertTrue((0x2000 - sweepA.stiffness) > 0);

		int startTime = sweepA.stiffness;

		sweepA.center.subtractInto(localPosA, sweepA.center0);
		sweepB.center.subtractInto(localPosB, sweepB.center0);

		int deltaAngleA = sweepA.sweepStepB - sweepA.sweepStepA;
		int deltaAngleB = sweepB.sweepStepB - sweepB.sweepStepA;

		int s = 0;
		int separationTol = 0;
		int count = 0;
		tmpAxis.set(0, 0);

		do
		{
			// interpolate between the sweep start time and the end of the step
			int t = (int)((long)(0x2000 - s) * startTime + 0x1000 >> 13) + s;

			// With start time 0.5 and s 0.5, t is 0.75.
			sweepA.getTransform(sweepStepA, t);
			sweepB.getTransform(sweepStepB, t);

			int distance = Distance.distance(
							   tmpSeparation,
							   tmpVelocity,
							   shapeA,
							   sweepStepA,
							   shapeB,
							   sweepStepB);

			if (count == 0)
			{
				// The tolerance is fixed on the first pass: 1.5·linearSlop when farther than
				// 2·linearSlop, otherwise the distance less 0.5·linearSlop, but at least about
				// 0.05·linearSlop; at exactly linearSlop that gives 0.5·linearSlop.
				if (distance > (int)((long)0x4000 * Settings.linearSlop + 0x1000 >> 13))
				{
					separationTol = (int)((long)0x3000 * Settings.linearSlop + 0x1000 >> 13);
				}
				else
				{
					separationTol = Utils.max(
										(int)((long)0x199 * Settings.linearSlop + 0x1000 >> 13),
										distance - (int)((long)0x1000 * Settings.linearSlop + 0x1000 >> 13));
				}
			}

			// Stops when within about 0.05·linearSlop of the tolerance or after 20 advances.
			if ((distance - separationTol) < (int)((long)0x199 * Settings.linearSlop + 0x1000 >> 13) || count == 20)
			{
				break;
			}

			tmpVelocity.subtractInto(tmpAxis, tmpSeparation);
			tmpAxis.normalize();

			localPosA.subtractInto(relativePos, localPosB);

			int denominator = Vec2.dot(tmpAxis, relativePos)
							  + (int)((long)Math.abs(deltaAngleA) * radiusA + 0x1000 >> 13)
							  + (int)((long)Math.abs(deltaAngleB) * radiusB + 0x1000 >> 13);

			if (Math.abs(denominator) <= 0)
			{
				s = 0x2000;
				break;
			}

			int numerator = distance - separationTol;

			int intercept = (int)((((long)numerator << 13 << 1) / denominator) + 1) >> 1;
			int newS = s + intercept;

			if (newS < 0 || 0x2000 < newS)
			{
				s = 0x2000;
				break;
			}

			// A step that would move s backwards ends the search, keeping the previous s.
			if (newS < (int)((long)0x2000 * s + 0x1000 >> 13))
			{
				break;
			}

			s = newS;
			count++;
		}
		while (true);

		return s;
	}

	static Vec2 localPosA = new Vec2();
	static Vec2 localPosB = new Vec2();
	static Vec2 relativePos = new Vec2();
	static Vec2 tmpSeparation = new Vec2();
	static Vec2 tmpVelocity = new Vec2();
	static Vec2 tmpAxis = new Vec2();
	static Transform sweepStepA = new Transform();
	static Transform sweepStepB = new Transform();
}
