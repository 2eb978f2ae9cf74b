package ai.syvatra.sdk

import android.content.Context

/**
 * A shared function object that builds a new Syvatra for each call.
 */
class SyvatraConstructor : (Context) -> Syvatra {

    companion object {
        val instance = SyvatraConstructor()
    }

    override fun invoke(context: Context): Syvatra = Syvatra(context)
}
