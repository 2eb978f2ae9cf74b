package queue

/** An element of a [QueueFile]: its position in the file and the length of its data. */
internal class Element(val position: Int, val length: Int) {
    /**
     * Real elements start at or after the 16-byte file header, so position 0 never names one.
     */
    companion object {
        /** Stands for the first and last elements of an empty queue. */
        val NULL = Element(0, 0)
    }
}
