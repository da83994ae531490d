package ru.rustore.sdk.pay.internal

import androidx.fragment.app.Fragment
import ru.rustore.sdk.pay.R

/** The coupon selection screen of a purchase; it shows the app's coupons (none yet). */
internal class CouponSelectionFragment : Fragment(R.layout.sdk_pay_coupon_selection_fragment)
