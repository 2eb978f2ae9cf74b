/*
 * Binds a traits store to the name "traits-" plus tag.
 */
package app.upload

import android.app.Application
import core.TraitsStore

class TraitsStorage(
    context: Application, tag: String
) : TraitsStore(context, "traits-$tag", tag)
