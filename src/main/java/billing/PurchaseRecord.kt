package billing

import java.util.Date

/** One paid order of the user, as the server records it (class "Purchase" and its order). */
class PurchaseRecord {
    var sku: String? = null
    var orderNo: String? = null
    var extra: Int = 0
    var orderDate: Date? = null
    var expireDate: Date? = null
}
