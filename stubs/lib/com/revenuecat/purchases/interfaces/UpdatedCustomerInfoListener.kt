// Stand-in for RevenueCat's Purchases SDK (com.revenuecat:purchases), which no registry here serves.
package com.revenuecat.purchases.interfaces

import com.revenuecat.purchases.CustomerInfo

fun interface UpdatedCustomerInfoListener {
    fun onReceived(customerInfo: CustomerInfo)
}
