// Stand-in for Google Mobile Ads initialisation status (ad service): carries nothing.
package com.google.android.gms.ads.initialization

/**
 * There is no getAdapterStatusMap here, unlike in Google Mobile Ads.
 */
class InitializationStatus internal constructor()

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: InitializationStatus) }
