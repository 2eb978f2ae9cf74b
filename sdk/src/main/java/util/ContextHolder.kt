/*
 * Holds a single Context for the whole process, and the context from the first getInstance call is
 * the one kept.
 */
package util

import android.content.Context

class ContextHolder(val context: Context) {
    companion object : SingletonHolder<ContextHolder, Context>(::ContextHolder)
}
