package com.h.a

/**
 * A charge request: the product and the game's own value, which comes back in its Holyqiqi_DataCharge.
 */
class Holyqiqi_ChargeOptions(val productId: String, val consumeExt: String?)
