/*
 * Implementers report no interactive metadata unless they override the flag.
 */
package tv.vhx.api.models.item

interface MetadataHolder {
    val hasInteractiveMetadata: Boolean
        get() = false
}
