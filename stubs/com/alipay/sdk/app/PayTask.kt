/*
 * Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask, served by no registry), with the
 * member its caller uses (payment.AlipayHelper); not the SDK's code. The SDK opens Alipay's
 * cashier and blocks until the user has paid or left. Here no user is behind it: a payment never
 * completes by itself. payV2 waits until a test's own call answers it (answer), so without such a
 * call nothing is ever paid.
 */
package com.alipay.sdk.app

import android.app.Activity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

@Suppress("UNUSED_PARAMETER")
class PayTask(activity: Activity) {
    private class Payment(val orderInfo: String) {
        val answer = SynchronousQueue<String>()
    }

    /**
     * Pays the order; blocks until the payment ends and answers the SDK's result: "resultStatus"
     * ("9000" paid, "6001" left by the user, "4000" failed), "result" and "memo".
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> {
        val payment = Payment(orderInfo)
        pending.put(payment)
        val status = payment.answer.take()
        return mapOf("resultStatus" to status, "result" to "", "memo" to "")
    }

    companion object {
        private val pending = LinkedBlockingQueue<Payment>()

        /**
         * For tests: ends the oldest payment in progress with resultStatus, waiting up to
         * timeoutMillis for one to start; answers its order, or null when none started.
         */
        fun answer(resultStatus: String, timeoutMillis: Long): String? {
            val payment = pending.poll(timeoutMillis, TimeUnit.MILLISECONDS) ?: return null
            payment.answer.put(resultStatus)
            return payment.orderInfo
        }
    }
}
