package ai.syvatra.sdk

import ai.syvatra.sdk.adnetwork.ads.AdRequest
import ai.syvatra.sdk.adnetwork.ads.AdSize
import ai.syvatra.sdk.adnetwork.ads.BaseAdView
import ai.syvatra.sdk.internal.Configuration
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import androidx.startup.AppInitializer
import androidx.startup.Initializer
import com.google.gson.Gson
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import queue.ElementInputStream
import queue.QueueFile
import stubs.TagServer
import util.SingletonHolder
import java.io.File

/** The elements of a queue file, in order. */
internal fun QueueFile.elements(): List<String> {
    var position = first.position
    // Walks from the first element, each step skipping the 4-byte length and the data.
    return List(elementCount) {
        val element = readElement(position)
        position = wrapPosition(position + 4 + element.length)
        ElementInputStream(this, element).reader().readText()
    }
}

/** The test app's activity, and its ad view (res/layout/ad_view.xml). */
class CheckoutActivity : Activity()

class TestAdView(context: Context, attributeSet: AttributeSet?) : BaseAdView(context, attributeSet) {
    var requested: AdRequest? = null

    override fun loadAd(adRequest: AdRequest) {
        requested = adRequest
    }

    override fun adaptiveSize(width: Int) {
        // Keeps the 320 by 50 ratio, so a width of 640 gives a height of 100.
        size = AdSize.forCustomBanner(width, width * 50 / 320)
    }
}

/** The host of the SDK: the test app, the tag server stand-in, and a restart of the app's process. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The server is kept in the companion, so it outlives each test until stopServer.
     */
    val server: TagServer get() = tagServer ?: TagServer().also { tagServer = it }

    @Before
    fun install() {
        // Android grants INTERNET on install.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // The server lives across tests, so its batches are cleared and its answer is reset.
        server.batches.clear()
        server.answer = 200
    }

    @After
    fun stop() = restart()

    /** Starts the SDK as androidx.startup does, with the initializer that the SDK's manifest registers. */
    fun start(): Syvatra {
        val manifest = File("src/main/AndroidManifest.xml").readText()
        // Finds the meta-data name whose value is androidx.startup, which is the initializer that
        // startup runs.
        val initializer = Regex("""android:name="([\w.]+)"\s+android:value="androidx.startup"""").find(manifest)!!.groupValues[1]
        @Suppress("UNCHECKED_CAST")
        val syvatra = AppInitializer.getInstance(app).initializeComponent(Class.forName(initializer) as Class<Initializer<Syvatra>>)
        // The start's setup goes on in the background: wait until it has taken the instance.
        val environment = Syvatra::class.java.getDeclaredField("environment").apply { isAccessible = true }
        // Waits until the background setup sets environment. The loop has no time limit.
        while (environment.get(syvatra) == null) Thread.sleep(5)
        return syvatra
    }

    fun setup(environment: Configuration.Environment = Configuration.Environment.PRODUCTION) = Syvatra.setup(
        app, Configuration.Builder().setWriteKey(WRITE_KEY).setEnvironment(environment).build()
    )

    /** As a new process of the app would be: no Syvatra, nothing started, no callbacks; the files stay. */
    fun restart() {
        fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }
        // Clearing instance and restoring creator let the next getInstance build a new Syvatra,
        // since the holder dropped creator after the first one.
        field(SingletonHolder::class.java, "instance").set(Syvatra, null)
        field(SingletonHolder::class.java, "creator").set(Syvatra, SyvatraConstructor.instance)
        // A null sInstance makes AppInitializer start fresh, so start runs the initializer again.
        field(AppInitializer::class.java, "sInstance").set(null, null)
        (field(Application::class.java, "mActivityLifecycleCallbacks").get(app) as MutableList<*>).clear()
    }

    /** Waits until the SDK's dispatcher threads have done all that they were sent. */
    fun idle() = ShadowLooper.getAllLoopers()
        .filter { it != Looper.getMainLooper() && it.thread.isAlive }
        .forEach { shadowOf(it).idle() }

    val queueFile: File get() = File(app.getDir("syvatra-disk-queue", Context.MODE_PRIVATE), WRITE_KEY)

    /** The payloads in the SDK's disk queue. */
    fun queued(): List<Map<*, *>> {
        idle()
        // A separate handle opens the file and is closed after reading, so the test keeps no
        // handle open.
        return QueueFile(queueFile).run { elements().also { raf.close() } }.map { Gson().fromJson(it, Map::class.java) }
    }

    companion object {
        const val WRITE_KEY = "test-write-key"
        private var tagServer: TagServer? = null

        fun stopServer() {
            tagServer?.close()
            tagServer = null
        }
    }
}
