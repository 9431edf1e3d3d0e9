/*
 * Carries each plugin call's outcome back to the game; in the tests, code 1 means success and 0
 * means failure.
 */
package com.h

/**
 * Implemented by the Unity game: receives each call's result.
 */
interface Holyqiqi_UnityCallback {
    fun onFinish(code: Int, msg: String, data: String?)
}
