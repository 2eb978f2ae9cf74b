/*
 * Builds one T lazily from the first key, using double-checked locking on a volatile field. Later
 * keys are ignored, and creator is cleared once it has been used.
 */
package util

abstract class SingletonHolder<T : Any, K>(
    creator: (K) -> T,
) {
    private var creator: ((K) -> T)? = creator

    @Volatile
    private var instance: T? = null

    fun getInstance(key: K): T {
        return instance ?: synchronized(this) {
            instance ?: creator!!.invoke(key).also {
                instance = it
                creator = null
            }
        }
    }
}
