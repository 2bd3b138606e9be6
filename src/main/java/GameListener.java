/**
 * Implemented by GameCanvas. Holds the argument sizes, in bytes, of the script commands 100 to
 * 130, indexed by command - 100: runCutscenePhase and loadScripts step over cut-scene commands by them,
 * and loadScript, prepareLevel and the level-table parse over the command list of a trigger
 * (type 234), which GameObject.updateTrigger reads; 102 carries a sound index and one unused byte.
 */
public interface GameListener {
    int[] SCRIPT_ARG_SIZES = {
        0, 2, 2, 0, 0, 2, 2, 3, 0, 0,
        1, 2, 0, 0, 3, 2, 2, 6, 2, 2,
        0, 6, 0, 0, 2, 0, 0, 8, 2, 0,
        0
    };
}
