/*
 * Tests QueueFile's ring storage through FileQueue using 1000-byte elements of one repeated
 * letter. The tests check that elements wrap around the file's end, that the file grows from 4096
 * to 8192 bytes without changing their order, and that the contents survive a reopen. They also
 * check that an oversized remove throws and keeps the queue intact, and that a 4096-byte file
 * whose first int is 1 shl 20 fails to open.
 */
package queue

import ai.syvatra.sdk.elements
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException
import java.io.RandomAccessFile

class QueueFileTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun element(name: Char) = name.toString().repeat(1000).toByteArray()

    @Test
    fun growsWrapsAndReopensInOrder() {
        val file = folder.root.resolve("queue")
        val queueFile = QueueFile(file)
        val queue = FileQueue(queueFile)
        "ABC".forEach { queue.add(element(it)) }
        // Removing A and B leaves C at the head, which frees space before it for later elements to
        // wrap into.
        queue.remove(2)
        // D fills the ring's end, E wraps past it, and F lies before the head.
        "DEF".forEach { queue.add(element(it)) }
        assertEquals(4096, queueFile.fileLength)
        // A last position below the first shows that the queue has wrapped.
        assertTrue(queueFile.last.position < queueFile.first.position)
        // G doesn't fit: the ring grows, and what wrapped moves behind its old end.
        queue.add(element('G'))
        assertEquals(8192, queueFile.fileLength)
        assertEquals("CDEFG".map { String(element(it)) }, queueFile.elements())
        queue.close()

        val reopened = QueueFile(file)
        assertEquals("CDEFG".map { String(element(it)) }, reopened.elements())
        // Removing all five elements empties the queue, and a fresh open also reads a count of
        // zero, so the removal is written to the file.
        FileQueue(reopened).remove(5)
        assertTrue(reopened.isEmpty())
        assertEquals(0, QueueFile(file).elementCount)
    }

    @Test
    fun removingMoreThanItHoldsFails() {
        val queue = FileQueue(QueueFile(folder.root.resolve("queue")))
        queue.add(element('A'))
        assertThrows(IOException::class.java) { queue.remove(2) }
        // The failed remove leaves the single element in place.
        assertEquals(1, queue.size())
    }

    @Test
    fun aCorruptFileIsRefused() {
        val file = folder.root.resolve("queue")
        RandomAccessFile(file, "rw").use { it.setLength(4096); it.writeInt(1 shl 20) }
        assertThrows(IOException::class.java) { QueueFile(file) }
    }
}
