public final class SpringJoint extends Joint
{

	public SpringJoint(SpringJointDef def)
	{
		super(def);

		position = new Vec2();
		target = new Vec2();
		bounds = new Mat22();

		position = def.position;
		offset = new Vec2();

		Transform.mulTransposed(offset, body2.transform, position);

		maxSpeed = def.maxSpeed;

		int bodyMass = body2.mass;

		int omega = (int)((long)0x4000 * (int)((long)Settings.PI * def.frequency + 0x1000 >> 13) + 0x1000 >> 13);

		int d = (int)((long)0x4000 * (int)((long)bodyMass * (int)((long)def.dampingRatio * omega + 0x1000 >> 13) + 0x1000 >> 13) + 0x1000 >> 13);

		int k = (int)((long)bodyMass * (int)((long)omega * omega + 0x1000 >> 13) + 0x1000 >> 13);

		int c = (int)((long)def.timeStep * k + 0x1000 >> 13);

		stiffness = (int)(((long)0x2000 << 13 << 1) / (d + c) + 1L) >> 1;

		c = (int)((long)def.timeStep * k + 0x1000 >> 13);

		damping = (int)(((long)c << 13 << 1) / (d + c) + 1L) >> 1;
	}

	public final void updateMotion(StepContext ctx)
	{
		Body body = body2;

		body.getLocalCenter(tmpForceC);

		offset.subtractInto(tmpForceA, tmpForceC);

		Mat22 rot = body.transform.rotation;
		Mat22.mulInto(tmpForceB, rot, tmpForceA);

		int r = body.invMass;
		Mat22 identity = new Mat22(r, 0, 0, r);

		int i = body.invInertia;

		int m00 = (int)((long)i * (int)((long)tmpForceB.y * tmpForceB.y + 0x1000 >> 13) + 0x1000 >> 13);
		int m01 = (int)((long)-i * (int)((long)tmpForceB.x * tmpForceB.y + 0x1000 >> 13) + 0x1000 >> 13);

		int m10 = (int)((long)-i * (int)((long)tmpForceB.x * tmpForceB.y + 0x1000 >> 13) + 0x1000 >> 13);

		int m11 = (int)((long)i * (int)((long)tmpForceB.x * tmpForceB.x + 0x1000 >> 13) + 0x1000 >> 13);
		Mat22 rotScaled = new Mat22(m00, m01, m10, m11);

		identity.addInto(tmpRect, rotScaled);

		tmpRect.m00 += stiffness;
		tmpRect.m11 += stiffness;

		bounds.set(tmpRect);
		bounds.invertInto(bounds);

		target.set(
			body.sweep.center.x + tmpForceB.x + (-position.x),
			body.sweep.center.y + tmpForceB.y + (-position.y));

		// damp the angular velocity (factor 8028 / 8192)
		body.angularVelocity = (int)((long)body.angularVelocity * 8028 + 0x1000 >> 13);

		int px = body.linearVelocity.x + (int)((long)r * (int)((long)ctx.dt * force.x + 0x1000 >> 13) + 0x1000 >> 13);
		int py = body.linearVelocity.y + (int)((long)r * (int)((long)ctx.dt * force.y + 0x1000 >> 13) + 0x1000 >> 13);

		body.linearVelocity.set(px, py);

		body.angularVelocity += (int)((long)i * (
					   (int)((long)tmpForceB.x * (int)((long)ctx.dt * force.y + 0x1000 >> 13) + 0x1000 >> 13) -
					   (int)((long)tmpForceB.y * (int)((long)ctx.dt * force.x + 0x1000 >> 13) + 0x1000 >> 13)
				   ) + 0x1000 >> 13);
	}

	public final boolean isDynamic()
	{
		return true;
	}

	public final void solveVelocity(StepContext ctx)
	{
		Body body = body2;

		body.getLocalCenter(tmpVecF);
		offset.subtractInto(tmpVecD, tmpVecF);

		Mat22 rot = body.transform.rotation;

		Mat22.mulInto(tmpVecE, rot, tmpVecD);
		Vec2.crossScalarVector(tmpVecC, body.angularVelocity, tmpVecE);

		body.linearVelocity.addInto(tmpVecB, tmpVecC);

		int impulseX = tmpVecB.x + (
			(int)((long)(int)((long)damping * ctx.invDt + 0x1000 >> 13) * target.x + 0x1000 >> 13) +
			(int)((long)(int)((long)stiffness * ctx.dt + 0x1000 >> 13) * force.x + 0x1000 >> 13));
		int impulseY = tmpVecB.y + (
			(int)((long)(int)((long)damping * ctx.invDt + 0x1000 >> 13) * target.y + 0x1000 >> 13) +
			(int)((long)(int)((long)stiffness * ctx.dt + 0x1000 >> 13) * force.y + 0x1000 >> 13));

		Vec2 impulse = new Vec2(impulseX, impulseY);

		Mat22.mulInto(impulse, bounds, impulse);
		impulse.scale(-ctx.invDt);

		force.copyTo(tmpVecG);
		force.add(impulse);

		int posLen = force.length();

		if (posLen > maxSpeed)
		{
			force.scale(
				(int)(((long)maxSpeed << 13 << 1) /
					   posLen + 1L) >> 1);
		}

		impulse.set(force.x - tmpVecG.x, force.y - tmpVecG.y);

		int t_x = (int)((long)ctx.dt * impulse.x + 0x1000 >> 13);
		int t_y = (int)((long)ctx.dt * impulse.y + 0x1000 >> 13);

		Vec2 p = new Vec2(t_x, t_y);

		p.scaleInto(tmpVecA, body.invMass);

		body.linearVelocity.add(tmpVecA);

		body.angularVelocity += (int)((long)body.invInertia * Vec2.cross(tmpVecE, p) + 0x1000 >> 13);
	}

	public Vec2 offset;
	public Vec2 position;
	public Vec2 force = new Vec2();
	public int maxSpeed;
	public int stiffness;
	public int damping;
	public Mat22 bounds;
	public Vec2 target;
	static Vec2 tmpForceA;
	static Vec2 tmpForceB;
	static Vec2 tmpForceC;
	static Mat22 tmpRect = new Mat22();
	static Vec2 tmpVecA;
	static Vec2 tmpVecB;
	static Vec2 tmpVecC;
	static Vec2 tmpVecD;
	static Vec2 tmpVecE;
	static Vec2 tmpVecF;
	static Vec2 tmpVecG;

	static
	{
		tmpForceA = new Vec2();
		tmpForceB = new Vec2();
		tmpForceC = new Vec2();

		tmpVecA = new Vec2();
		tmpVecB = new Vec2();
		tmpVecC = new Vec2();
		tmpVecD = new Vec2();
		tmpVecE = new Vec2();
		tmpVecF = new Vec2();
		tmpVecG = new Vec2();
	}
}
