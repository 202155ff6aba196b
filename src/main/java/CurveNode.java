/**
 * One track marker node: a world position (fixed point, y flipped so it grows upward), its
 * marker kind and the per-side copies that are set to -1 once that side has passed the node.
 */
public class CurveNode {
    public int x;
    public int y;
    public int mark;
    public int leftMark;
    public int rightMark;
}
