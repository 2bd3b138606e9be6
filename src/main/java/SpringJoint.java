/**
 * Soft point constraint on body2 alone: it pulls a fixed body-local anchor toward a world
 * position, with softness derived from a frequency and damping ratio, and it caps its accumulated
 * force at maxForce. The constructor fixes the anchor and two coefficients. Each step,
 * updateMotion must run before solveVelocity, because it builds massMatrix and positionError,
 * which solveVelocity reads, and it also reapplies the force kept from earlier steps. All
 * arithmetic is 13-bit fixed point (0x2000 is 1.0). The static scratch vectors are shared by every
 * instance, so solves must not run concurrently.
 */
public final class SpringJoint extends Joint
{

	public SpringJoint(SpringJointDef def)
	{
		super(def);

		position = new Vec2();
		positionError = new Vec2();
		massMatrix = new Mat22();

		position = def.position;
		offset = new Vec2();

		// offset is computed once from the target position and body2's transform at construction,
		// so the anchor then moves with the body.
		Transform.mulTransposed(offset, body2.transform, position);

		maxForce = def.maxForce;

		int bodyMass = body2.mass;

		// omega = 2·PI·frequency; each multiply rounds by adding 0x1000 before the 13-bit shift.
		int omega = (int)((long)0x4000 * (int)((long)Settings.PI * def.frequency + 0x1000 >> 13) + 0x1000 >> 13);

		// d = 2·mass·dampingRatio·omega, k = mass·omega², and c = timeStep·k.
		int d = (int)((long)0x4000 * (int)((long)bodyMass * (int)((long)def.dampingRatio * omega + 0x1000 >> 13) + 0x1000 >> 13) + 0x1000 >> 13);

		int k = (int)((long)bodyMass * (int)((long)omega * omega + 0x1000 >> 13) + 0x1000 >> 13);

		int c = (int)((long)def.timeStep * k + 0x1000 >> 13);

		// stiffness is the rounded quotient 1/(d + c): shifting the numerator one extra bit,
		// adding 1 and shifting back rounds to nearest; d + c must not be zero.
		stiffness = (int)(((long)0x2000 << 13 << 1) / (d + c) + 1L) >> 1;

		c = (int)((long)def.timeStep * k + 0x1000 >> 13);

		// damping = c/(d + c); when d equals c it is 0x1000, i.e. 0.5.
		damping = (int)(((long)c << 13 << 1) / (d + c) + 1L) >> 1;
	}

	public final void updateMotion(StepContext ctx)
	{
		Body body = body2;

		body.getLocalCenter(tmpCenter);

		// World-space arm from the body's center of mass to the anchor, used by both solver
		// passes.
		offset.subtractInto(tmpLocalArm, tmpCenter);

		Mat22 rot = body.transform.rotation;
		Mat22.mulInto(tmpArm, rot, tmpLocalArm);

		int invMass = body.invMass;
		Mat22 invMassMatrix = new Mat22(invMass, 0, 0, invMass);

		int invInertia = body.invInertia;

		// These entries form invInertia·[[ry², −rx·ry], [−rx·ry, rx²]]; added to invMass on the
		// diagonal they give the anchor's effective inverse mass.
		int m00 = (int)((long)invInertia * (int)((long)tmpArm.y * tmpArm.y + 0x1000 >> 13) + 0x1000 >> 13);
		int m01 = (int)((long)-invInertia * (int)((long)tmpArm.x * tmpArm.y + 0x1000 >> 13) + 0x1000 >> 13);

		int m10 = (int)((long)-invInertia * (int)((long)tmpArm.x * tmpArm.y + 0x1000 >> 13) + 0x1000 >> 13);

		int m11 = (int)((long)invInertia * (int)((long)tmpArm.x * tmpArm.x + 0x1000 >> 13) + 0x1000 >> 13);
		Mat22 rotScaled = new Mat22(m00, m01, m10, m11);

		invMassMatrix.addInto(tmpRect, rotScaled);

		// Adding stiffness to the diagonal softens the constraint before the matrix is inverted in
		// place into massMatrix.
		tmpRect.m00 += stiffness;
		tmpRect.m11 += stiffness;

		massMatrix.set(tmpRect);
		massMatrix.invertInto(massMatrix);

		// Position error is the anchor's world position minus the target.
		positionError.set(
			body.sweep.center.x + tmpArm.x + (-position.x),
			body.sweep.center.y + tmpArm.y + (-position.y));

		// damp the angular velocity (factor 8028 / 8192)
		body.angularVelocity = (int)((long)body.angularVelocity * 8028 + 0x1000 >> 13);

		// Reapplies the accumulated force as the impulse dt·force, linearly through invMass and
		// angularly through invInertia times arm × impulse.
		int px = body.linearVelocity.x + (int)((long)invMass * (int)((long)ctx.dt * force.x + 0x1000 >> 13) + 0x1000 >> 13);
		int py = body.linearVelocity.y + (int)((long)invMass * (int)((long)ctx.dt * force.y + 0x1000 >> 13) + 0x1000 >> 13);

		body.linearVelocity.set(px, py);

		body.angularVelocity += (int)((long)invInertia * (
					   (int)((long)tmpArm.x * (int)((long)ctx.dt * force.y + 0x1000 >> 13) + 0x1000 >> 13) -
					   (int)((long)tmpArm.y * (int)((long)ctx.dt * force.x + 0x1000 >> 13) + 0x1000 >> 13)
				   ) + 0x1000 >> 13);
	}

	public final boolean isDynamic()
	{
		return true;
	}

	public final void solveVelocity(StepContext ctx)
	{
		Body body = body2;

		// tmpVecB becomes the anchor's velocity: linear velocity plus angularVelocity × arm.
		body.getLocalCenter(tmpVecF);
		offset.subtractInto(tmpVecD, tmpVecF);

		Mat22 rot = body.transform.rotation;

		Mat22.mulInto(tmpVecE, rot, tmpVecD);
		Vec2.crossScalarVector(tmpVecC, body.angularVelocity, tmpVecE);

		body.linearVelocity.addInto(tmpVecB, tmpVecC);

		// Velocity error, plus damping·invDt times position error, plus stiffness·dt times current
		// force, is then mapped through massMatrix and scaled by −invDt into a force change.
		int impulseX = tmpVecB.x + (
			(int)((long)(int)((long)damping * ctx.invDt + 0x1000 >> 13) * positionError.x + 0x1000 >> 13) +
			(int)((long)(int)((long)stiffness * ctx.dt + 0x1000 >> 13) * force.x + 0x1000 >> 13));
		int impulseY = tmpVecB.y + (
			(int)((long)(int)((long)damping * ctx.invDt + 0x1000 >> 13) * positionError.y + 0x1000 >> 13) +
			(int)((long)(int)((long)stiffness * ctx.dt + 0x1000 >> 13) * force.y + 0x1000 >> 13));

		Vec2 impulse = new Vec2(impulseX, impulseY);

		Mat22.mulInto(impulse, massMatrix, impulse);
		impulse.scale(-ctx.invDt);

		// The old force is kept so that the change actually applied after clamping can be
		// recovered.
		force.copyTo(tmpVecG);
		force.add(impulse);

		int forceLength = force.length();

		if (forceLength > maxForce)
		{
			// Scales by maxForce/length; for example, maxForce 2.0 and length 4.0 give 0x1000,
			// halving the force.
			force.scale(
				(int)(((long)maxForce << 13 << 1) /
					   forceLength + 1L) >> 1);
		}

		// Only the clamped difference, times dt, reaches the body's velocities.
		impulse.set(force.x - tmpVecG.x, force.y - tmpVecG.y);

		int stepImpulseX = (int)((long)ctx.dt * impulse.x + 0x1000 >> 13);
		int stepImpulseY = (int)((long)ctx.dt * impulse.y + 0x1000 >> 13);

		Vec2 stepImpulse = new Vec2(stepImpulseX, stepImpulseY);

		stepImpulse.scaleInto(tmpVecA, body.invMass);

		body.linearVelocity.add(tmpVecA);

		body.angularVelocity += (int)((long)body.invInertia * Vec2.cross(tmpVecE, stepImpulse) + 0x1000 >> 13);
	}

	/**
	 * Anchor in body2's local frame.
	 */
	public Vec2 offset;
	public Vec2 position;
	/**
	 * Force accumulated across steps; updateMotion reapplies it and solveVelocity clamps it.
	 */
	public Vec2 force = new Vec2();
	public int maxForce;
	public int stiffness;
	public int damping;
	public Mat22 massMatrix;
	public Vec2 positionError;
	static Vec2 tmpLocalArm;
	static Vec2 tmpArm;
	static Vec2 tmpCenter;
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
		tmpLocalArm = new Vec2();
		tmpArm = new Vec2();
		tmpCenter = new Vec2();

		tmpVecA = new Vec2();
		tmpVecB = new Vec2();
		tmpVecC = new Vec2();
		tmpVecD = new Vec2();
		tmpVecE = new Vec2();
		tmpVecF = new Vec2();
		tmpVecG = new Vec2();
	}
}
