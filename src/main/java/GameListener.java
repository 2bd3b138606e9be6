/**
 * Implemented by GameCanvas. Holds the argument sizes, in bytes, of the cut-scene script commands
 * 100 to 127, indexed by command - 100, as runPhase and loadScripts read them.
 */
public interface GameListener {
    int[] SCRIPT_ARG_SIZES = {
        0, 2, 1, 0, 0, 2, 2, 3, 0, 0,
        1, 2, 0, 0, 3, 2, 2, 6, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
}
