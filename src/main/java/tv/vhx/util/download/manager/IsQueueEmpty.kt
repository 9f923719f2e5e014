/*
 * Treats a count below one as an empty queue, e.g. 0 gives true, 1 gives false.
 */
package tv.vhx.util.download.manager

internal object IsQueueEmpty : Function1<Int, Boolean> {

    override fun invoke(count: Int): Boolean {
        return count < 1
    }

}
