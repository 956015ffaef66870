package app.device

/// Tracks owners in insertion order and reports the first and last owner
/// transitions.
class OwnerRegistry {
    private val owners = linkedSetOf<String>()

    fun addOwner(owner: String): OwnerAddResult {
        val wasIdle = owners.isEmpty()
        val inserted = owners.add(owner)
        return when {
            // FIRST is decided before insertion, so it is returned whenever the set was empty.
            wasIdle -> OwnerAddResult.FIRST
            inserted -> OwnerAddResult.ADDITIONAL
            else -> OwnerAddResult.REPEAT
        }
    }

    fun getOwners(): List<String> = owners.toList()

    fun removeOwner(owner: String): Boolean {
        // Returns true only when the removed owner was the last one. Unknown owners return false.
        if (!owners.remove(owner)) return false
        return owners.isEmpty()
    }
}
