/*
 * A link between two rig points that keeps them at the distance they had when it was made. Each
 * solve removes stiffness / 256 of the error, shared so that the lighter point moves more. torque
 * is the lean input held on the link; GameObject turns it into forces on the two ends itself.
 */
final class Spring
{
    PhysicsPoint first;
    PhysicsPoint second;
    int stiffness;
    int torque;
    private int restLength;
    
    Spring(final PhysicsPoint first, final PhysicsPoint second, final int stiffness) {
        this.first = first;
        this.second = second;
        this.stiffness = stiffness;
        this.restLength = length(second.x - first.x, second.y - first.y);
    }
    
    final void solve() {
        final int dx = this.second.x - this.first.x;
        final int dy = this.second.y - this.first.y;
        final int dist = length(dx, dy);
        final int stretch = (dist - this.restLength) * this.stiffness >> 8;
        final int moveX = dx * stretch / dist;
        final int moveY = dy * stretch / dist;
        final int total = this.first.weight + this.second.weight;
        this.first.x += moveX * this.second.weight / total;
        this.first.y += moveY * this.second.weight / total;
        this.second.x -= moveX * this.first.weight / total;
        this.second.y -= moveY * this.first.weight / total;
    }
    
    /**
     * Integer length of (dx, dy), rounded down, one result bit at a time.
     */
    private static int length(final int dx, final int dy) {
        int remainder = dx * dx + dy * dy;
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (remainder >= root + bit) {
                remainder -= root + bit;
                root = (root >> 1) + bit;
            }
            else {
                root >>= 1;
            }
        }
        return root;
    }
}
