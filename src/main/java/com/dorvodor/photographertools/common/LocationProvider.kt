/*
 * Keeps a task list and a cache map; clearTasks empties the list, and the start and end hooks have
 * empty bodies.
 */
package com.dorvodor.photographertools.common

object LocationProvider {

    private val tasks: MutableList<Any> = ArrayList()
    private val cache: MutableMap<Any, Any> = HashMap()

    @JvmStatic
    fun onTaskStart(task: String) {
    }

    @JvmStatic
    fun onTaskEnd(task: String) {
    }

    fun clearTasks() {
        tasks.clear()
    }

}
