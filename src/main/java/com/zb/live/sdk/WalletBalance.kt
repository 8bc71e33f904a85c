/*
 * Holds a wallet's diamond and diamondDebt amounts as Long values.
 */
package com.zb.live.sdk

/**
 * 钱包余额。
 */
data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long,
) {
    companion object
}
