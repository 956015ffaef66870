package app.device

/** What adding an owner to an [OwnerRegistry] did. */
enum class OwnerAddResult {
    /** The registry was empty before. */
    FIRST,
    /** A new owner joined others. */
    ADDITIONAL,
    /** The owner was already present. */
    REPEAT,
}
