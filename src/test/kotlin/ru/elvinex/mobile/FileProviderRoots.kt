package ru.elvinex.mobile

import androidx.core.content.FileProvider

/**
 * FileProvider keeps its roots in a static map, and Robolectric reuses the class between test
 * classes while each test gets a new data folder; forgetting the roots makes them follow it.
 */
fun forgetFileProviderRoots() {
    val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>
    synchronized(cache) { cache.clear() }
}
