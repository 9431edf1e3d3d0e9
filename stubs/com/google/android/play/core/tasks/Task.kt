// Stand-in for Play Core tasks (not downloadable here): the Play services Task stand-in.
package com.google.android.play.core.tasks

/**
 * Play Core has its own separate Task class rather than this alias.
 */
typealias Task<T> = com.google.android.gms.tasks.Task<T>
