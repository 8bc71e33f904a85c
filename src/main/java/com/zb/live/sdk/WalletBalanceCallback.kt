/*
 * Receives a wallet balance result, with data possibly null.
 */
package com.zb.live.sdk

fun interface WalletBalanceCallback {
    fun onResult(code: Int, message: String, data: WalletBalance?)
}
