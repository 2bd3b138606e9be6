/*
 * One point of the bike rig, stepped by Verlet integration in 8.8 fixed point: x and y are the
 * position and prevX and prevY the position one substep earlier, so the velocity is their
 * difference in fixed point per substep. Accelerations and forces are gathered between steps and
 * used up by integrate.
 */
final class PhysicsPoint
{
    int x;
    int y;
    int prevX;
    int prevY;
    /**
     * Drag on the velocity in each step, 0..256: 0 lets the point move freely, 256 damps it most.
     */
    int grip;
    /**
     * Force the bike applies along the surface while this point (the driven wheel) is touching
     * it. GameObject reads it and passes it to applyForce; integrate does not use it.
     */
    int drive;
    /**
     * Divides every force given to applyForce, and weighs the point's share of a spring's
     * correction.
     */
    int weight;
    /**
     * Bounce on contact, 0..256: the part of the velocity into a surface that pushOut sends back.
     */
    private int coefficient;
    private int accX;
    private int accY;
    
    /**
     * Places the point at rest at (x, y). fixed is true only for the scratch point, which is never
     * stepped, so nothing here needs to remember it.
     */
    PhysicsPoint(final int x, final int y, final boolean fixed, final int weight, final int coefficient, final int grip) {
        this.setPosition(x, y);
        this.weight = weight;
        this.coefficient = coefficient;
        this.grip = grip;
    }
    
    /**
     * Adds an acceleration that does not depend on weight, such as gravity.
     */
    final void accelerate(final int ax, final int ay) {
        this.accX += ax;
        this.accY += ay;
    }
    
    final void applyForce(final int fx, final int fy) {
        this.accX += fx / this.weight;
        this.accY += fy / this.weight;
    }
    
    /**
     * One Verlet step of dt time units (3 per substep of about 16 ms, so dt * dt >> 15 turns the
     * gathered acceleration into a displacement). The velocity loses grip * dt / 8192 of itself
     * first: 9% a substep at grip 256, under 0.4% at 10.
     */
    final void integrate(final int dt) {
        int velX = this.x - this.prevX;
        int velY = this.y - this.prevY;
        velX = velX * (8192 - this.grip * dt) / 8192;
        velY = velY * (8192 - this.grip * dt) / 8192;
        this.prevX = this.x;
        this.prevY = this.y;
        this.x += velX + (this.accX * dt * dt >> 15);
        this.y += velY + (this.accY * dt * dt >> 15);
        this.accX = 0;
        this.accY = 0;
    }
    
    final void setVelocity(final int velX, final int velY) {
        this.prevX = this.x - velX;
        this.prevY = this.y - velY;
    }
    
    final int getVelocityX() {
        return this.x - this.prevX;
    }
    
    final int getVelocityY() {
        return this.y - this.prevY;
    }
    
    /**
     * Moves the point and stops it.
     */
    final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.prevX = x;
        this.prevY = y;
    }
    
    /**
     * Moves the point depth along the 256-scale normal (nx, ny) together with its previous
     * position, so the push itself adds no speed. If the point was moving into the surface, that
     * part of the velocity is replaced by coefficient / 256 of it going back out. scratch holds
     * the velocity while it is worked on.
     */
    final void pushOut(final PhysicsPoint scratch, final int nx, final int ny, final int depth) {
        this.x += nx * depth >> 8;
        this.y += ny * depth >> 8;
        this.prevX += nx * depth >> 8;
        this.prevY += ny * depth >> 8;
        scratch.x = this.x - this.prevX;
        scratch.y = this.y - this.prevY;
        final int into = (scratch.x * nx >> 8) + (scratch.y * ny >> 8);
        if (into < 0) {
            final int change = into * (256 + this.coefficient) >> 8;
            scratch.x -= nx * change >> 8;
            scratch.y -= ny * change >> 8;
            this.setVelocity(scratch.x, scratch.y);
        }
    }
}
