package modules

/** Which module a lookup picked: 1 the remote one, -1 the bundled one, 0 neither. */
class SelectionResult {
    @JvmField var remoteVersion = 0
    @JvmField var localVersion = 0
    /**
     * Stays 0 when no module is found; both versions are then 0 as well.
     */
    @JvmField var selection = 0
}
