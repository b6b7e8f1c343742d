package com.belvitro.reconpics.base

/**
 * Lazily builds one T from the first argument using double-checked locking. Once the instance is
 * set, the volatile read skips the lock, and later arguments are ignored.
 */
open class SingletonHolder<out T: Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile private var instance: T? = null

    fun getInstance(arg: A): T {
        val existing = instance
        if (existing != null) {
            return existing
        }

        return synchronized(this) {
            val existingUnderLock = instance
            if (existingUnderLock != null) {
                existingUnderLock
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropping the creator lets whatever it captured be collected.
                creator = null
                created
            }
        }
    }
}
