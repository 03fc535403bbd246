package ru.elvinex.mobile.data

/**
 * Постоянная локальная личность узла: ULID, родитель и цепочка установки
 * (parentNodeId, installChain), опциональное отображаемое имя.
 */
data class NodeIdentity(
    val nodeId: String,
    val createdAt: Long,
    val parentNodeId: String? = null,
    /** root … self: последний элемент — nodeId. Длина цепочки = depth. */
    val installChain: List<String> = listOf(nodeId),
    val displayName: String = "",
) {
    /**
     * A root node has depth 1, since the default chain holds only its own id.
     */
    val depth: Int get() = installChain.size

    /**
     * Used as the fallback display name "user-<shortId>".
     */
    val shortId: String get() = nodeId.take(10)
}
