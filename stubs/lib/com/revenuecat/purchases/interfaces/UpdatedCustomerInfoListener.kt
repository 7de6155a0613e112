// Stand-in for RevenueCat's Purchases SDK (com.revenuecat:purchases): billing is a stand-in here that always
// answers unpaid.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
