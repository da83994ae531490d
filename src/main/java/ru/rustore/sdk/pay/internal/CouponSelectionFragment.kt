package ru.rustore.sdk.pay.internal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.internal.presentation.ui.view.SdkPaySwitchView
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * The coupon selection screen of a purchase (argument `purchaseId`): lists the coupons the server
 * offers for it, applies or removes one with its switch, and shows the price the server then
 * gives; with loyalty on, bonuses too (spent on the purchase or earned by it). Each change goes to
 * the screen below as the fragment result [RESULT_KEY].
 */
internal class CouponSelectionFragment : Fragment(R.layout.sdk_pay_coupon_selection_fragment) {

    private val component by lazy { PayComponent.getInstance() }
    private val couponMapper by lazy { CouponMapper(CurrencyFormatter(), requireContext()) }
    private val showSelectionError by lazy { SelectionErrorHandler(this) }
    private val adapter = CouponsAdapter { coupon -> toggle(coupon) }
    private var state: CouponSelectionState = CouponSelectionState.Initial
    private var bonuses: BonusesState = BonusesState.Empty
    private var purchaseId: PurchaseId? = null
    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.sdk_pay_coupon_list).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        val id = arguments?.getSerializable(PURCHASE_ID) as? PurchaseId ?: return render()
        purchaseId = id
        state = CouponSelectionState.Progress(listVisible = false)
        render()
        disposable = component.discountRepository.value.load(id)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = ::show,
                onError = {
                    state = CouponSelectionState.Initial
                    render()
                },
            )
    }

    private fun show(event: CouponSheetEvent) {
        val (coupons, selected) = when (val lockState = event.lockState) {
            CouponsLockState.Empty -> emptyList<Coupon2>() to emptyList<LockedBonus>()
            is CouponsLockState.Locked -> lockState.coupons to emptyList<LockedBonus>()
            is CouponsLockState.Unlocked -> lockState.coupons to emptyList<LockedBonus>()
            is CouponsLockState.LockedWithBonuses -> lockState.coupons to lockState.lockedBonuses
            is CouponsLockState.UnlockedWithBonuses -> lockState.coupons to lockState.lockedBonuses
        }
        val locked = event.lockState is CouponsLockState.Locked || event.lockState is CouponsLockState.LockedWithBonuses
        val selectedIds = selected.map { it.id }
        val items = coupons.map { coupon ->
            couponMapper.map(if (coupon.id in selectedIds) coupon.copy(status = CouponStatus.Selected) else coupon)
        }
        bonuses = event.bonusesState
        val selectedCoupon = items.firstOrNull { it.selected }
        state = if (selectedCoupon != null) {
            CouponSelectionState.Selected(listVisible = true, locked = locked, selectedCoupon = selectedCoupon, coupons = items)
        } else {
            CouponSelectionState.NotSelected(listVisible = items.isNotEmpty(), locked = locked, coupons = items)
        }
        view?.findViewById<TextView>(R.id.sdk_pay_coupon_total_price)?.text =
            getString(R.string.sdk_pay_coupon_total_price, CurrencyFormatter().format(event.sheetInfo.totalAmount))
        render()
        parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(TOTAL_AMOUNT to event.sheetInfo.totalAmount))
    }

    private fun render() {
        val view = view ?: return
        val current = state
        view.findViewById<View>(R.id.sdk_pay_coupon_list).isVisible = current.listVisible
        view.findViewById<View>(R.id.sdk_pay_coupons_empty).isVisible =
            !current.listVisible && current !is CouponSelectionState.Progress
        adapter.coupons = when (current) {
            is CouponSelectionState.NotSelected -> current.coupons
            is CouponSelectionState.Selected -> current.coupons
            else -> emptyList()
        }
        renderBonuses(view)
    }

    /** The bonuses row, while loyalty is on and the server has bonuses for the purchase. */
    private fun renderBonuses(view: View) {
        val bonuses = bonuses
        val loyaltyEnabled = component.loyaltyConfigProvider.value.getLoyaltyConfig().featureLoyaltyEnabled
        view.findViewById<View>(R.id.sdk_pay_bonuses_row).isVisible = loyaltyEnabled && bonuses != BonusesState.Empty
        val format = CurrencyFormatter()
        view.findViewById<TextView>(R.id.sdk_pay_bonuses_info).text = when (bonuses) {
            is BonusesState.Withdrawal -> getString(R.string.sdk_pay_bonuses_withdrawal, format.format(bonuses.withdrawalAmount))
            is BonusesState.Accrual -> getString(R.string.sdk_pay_bonuses_accrual, format.format(bonuses.bonusValue))
            is BonusesState.WithdrawalLocked, is BonusesState.AccrualLocked -> getString(R.string.sdk_pay_bonuses_locked)
            BonusesState.Empty -> ""
        }
        view.findViewById<SdkPaySwitchView>(R.id.sdk_pay_bonuses_switch).apply {
            setListener(null)
            isChecked = bonuses is BonusesState.Withdrawal || bonuses is BonusesState.WithdrawalLocked
            setListener { selected -> toggleBonuses(selected) }
        }
    }

    /** Spends bonuses on the purchase ([selected]) or earns them by it instead. */
    private fun toggleBonuses(selected: Boolean) {
        val id = purchaseId ?: return
        val current = state
        val bonusState = BonusState.of(bonuses)
        if (current is CouponSelectionState.Progress || bonusState is BonusState.Unavailable || bonusState is BonusState.Frozen) {
            showSelectionError(if (selected) BonusSelectLockedError else BonusUnselectLockedError)
            return render()
        }
        val operationType = BonusOperationTypes.operationTypeOf(bonusState, isWithdrawal = selected) ?: return render()
        state = CouponSelectionState.Progress(current.listVisible)
        disposable = component.discountRepository.value
            .update(DiscountSelectionParams(purchaseId = id, selectedCoupons = null, bonusesSelectionState = operationType))
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = ::show,
                onError = {
                    state = current
                    render()
                    showSelectionError(if (selected) BonusSelectError else BonusUnselectError)
                },
            )
    }

    /** Applies [coupon] in place of the one applied, or removes it when it is the one applied. */
    private fun toggle(coupon: Coupon) {
        val id = purchaseId ?: return
        val current = state
        val locked = when (current) {
            is CouponSelectionState.NotSelected -> current.locked
            is CouponSelectionState.Selected -> current.locked
            else -> return render()
        }
        if (locked) {
            showSelectionError(if (coupon.selected) CouponUnselectLockedError else CouponSelectLockedError)
            return render()
        }
        state = CouponSelectionState.Progress(current.listVisible)
        val params = DiscountSelectionParams(
            purchaseId = id,
            selectedCoupons = if (coupon.selected) emptyList() else listOf(coupon.couponId),
            bonusesSelectionState = null,
        )
        disposable = component.discountRepository.value.update(params)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = ::show,
                onError = {
                    state = current
                    render()
                    showSelectionError(if (coupon.selected) CouponUnselectError else CouponSelectError)
                },
            )
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    private class CouponsAdapter(private val onToggle: (Coupon) -> Unit) : RecyclerView.Adapter<CouponViewHolder>() {
        var coupons: List<Coupon> = emptyList()
            @SuppressLint("NotifyDataSetChanged")
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = CouponViewHolder(parent, onToggle)

        override fun onBindViewHolder(holder: CouponViewHolder, position: Int) = holder.bind(coupons[position])

        override fun getItemCount(): Int = coupons.size
    }

    companion object {
        const val PURCHASE_ID = "purchaseId"
        const val RESULT_KEY = "sdk_pay_coupons"
        const val TOTAL_AMOUNT = "totalAmount"

        fun newInstance(purchaseId: PurchaseId) = CouponSelectionFragment().apply { arguments = bundleOf(PURCHASE_ID to purchaseId) }
    }
}
