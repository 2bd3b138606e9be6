public final class SpringParams extends BaseConfig {

  public Vec2 offset;
  public int stiffness;

  public SpringParams() {
    kind = 2;
    offset = new Vec2(0, 0);
    stiffness = 8 << 10;
  }
}
