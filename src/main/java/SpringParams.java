/**
 * Configuration with kind 2, an offset that starts at zero and a radius that defaults to 8 << 10.
 */
public final class SpringParams extends BaseConfig {

  public Vec2 offset;
  public int radius;

  public SpringParams() {
    kind = 2;
    offset = new Vec2(0, 0);
    radius = 8 << 10;
  }
}
