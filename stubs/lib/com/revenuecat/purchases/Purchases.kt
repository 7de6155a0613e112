// Stand-in for RevenueCat's Purchases SDK (com.revenuecat:purchases): billing is a stand-in here, and it always
// answers unpaid: no entitlement is ever active, offerings and purchases fail with "Store not available",
// restore finds nothing. Callbacks run at once on the caller's thread. Only test code may report an
// entitlement as active, through activeEntitlementsForTest.
package com.revenuecat.purchases

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.util.Date
import java.util.UUID

enum class LogLevel { WARN }

enum class PurchasesErrorCode { ProductAlreadyPurchasedError, StoreProblemError }

class PurchasesError internal constructor(val code: PurchasesErrorCode, val message: String)

class EntitlementInfo internal constructor(val isActive: Boolean)

class CustomerInfo internal constructor(
    val entitlements: Map<String, EntitlementInfo>,
    val requestDate: Date,
    val firstSeen: Date,
)

class Price internal constructor(val formatted: String)

class StoreProduct internal constructor(val id: String, val price: Price)

class Package internal constructor(val product: StoreProduct)

class Offering internal constructor(val availablePackages: List<Package>)

class Offerings internal constructor(val current: Offering?, val all: Map<String, Offering>)

class StoreTransaction internal constructor()

class PurchaseParams private constructor() {
    class Builder(activity: Activity, packageToPurchase: Package) {
        fun build() = PurchaseParams()
    }
}

class PurchasesConfiguration private constructor() {
    class Builder(context: Context, apiKey: String) {
        fun build() = PurchasesConfiguration()
    }
}

class Purchases private constructor() {
    var appUserID: String = anonymousId()
        internal set
    var updatedCustomerInfoListener: UpdatedCustomerInfoListener? = null
    private val firstSeen = Date()

    /** Test-only hook, the one way to "paid": entitlement ids a test wants reported as active.
     *  Nothing in the app may set it; it is empty unless a test's own code fills it. */
    @VisibleForTesting
    internal var activeEntitlementsForTest: Set<String> = emptySet()

    internal fun customerInfo() =
        CustomerInfo(activeEntitlementsForTest.associateWith { EntitlementInfo(true) }, Date(), firstSeen)

    companion object {
        var logLevel = LogLevel.WARN
        private var instance: Purchases? = null
        val isConfigured: Boolean get() = instance != null
        val sharedInstance: Purchases get() = checkNotNull(instance) { "Purchases is not configured" }

        fun configure(configuration: PurchasesConfiguration): Purchases = Purchases().also { instance = it }

        internal fun anonymousId() = "\$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "")
        internal val storeError get() = PurchasesError(PurchasesErrorCode.StoreProblemError, "Store not available")
    }
}

fun Purchases.getCustomerInfoWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    onSuccess(customerInfo())

fun Purchases.restorePurchasesWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) =
    onSuccess(customerInfo())

fun Purchases.getOfferingsWith(onError: (PurchasesError) -> Unit, onSuccess: (Offerings) -> Unit) =
    onError(Purchases.storeError)

fun Purchases.purchaseWith(
    purchaseParams: PurchaseParams,
    onError: (PurchasesError, Boolean) -> Unit,
    onSuccess: (StoreTransaction, CustomerInfo) -> Unit,
) = onError(Purchases.storeError, false)

fun Purchases.logInWith(appUserID: String, onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo, Boolean) -> Unit) {
    this.appUserID = appUserID
    onSuccess(customerInfo(), false)
}

fun Purchases.logOutWith(onError: (PurchasesError) -> Unit, onSuccess: (CustomerInfo) -> Unit) {
    appUserID = Purchases.anonymousId()
    onSuccess(customerInfo())
}
