/**
 * One track marker node: a world position (fixed point, y flipped so it grows upward), its
 * marker kind and the player's and the opponent's copies, each set to -1 once that side has
 * passed the node.
 */
public class CurveNode {
    public int x;
    public int y;
    public int mark;
    /**
     * Copies of mark per side, so one side passing a node leaves the other side's marker.
     */
    public int playerMark;
    public int opponentMark;
}
