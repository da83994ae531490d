/*
 * Draws a purchase's discounts from the state of a view model it shares with the parent sheet, and
 * turns the user's taps back into changes of that state. onViewCreated takes the purchase from the
 * repository, hands it to the view model and subscribes show to the state stream. show redraws
 * through render and posts a fragment result when the discount event differs from the last one
 * seen. render rebuilds the list, price and bonus row from the view model's current value via
 * screenState and couponItems. toggle marks the state as updating, sends the new selection through
 * the discount repository and replaces the state with the server's answer.
 */
package ru.rustore.sdk.pay.internal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.internal.presentation.ui.view.SdkPaySwitchView
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * The coupon selection screen of a purchase (argument `purchaseId`): lists the coupons the server
 * offers for it, applies or removes one with its switch, and shows the price the server then
 * gives; with loyalty on, bonuses too (spent on the purchase or earned by it). The discounts are
 * the state of the sheet's view model; each change goes to the screen below as the fragment
 * result [RESULT_KEY].
 */
internal class CouponSelectionFragment : Fragment(R.layout.sdk_pay_coupon_selection_fragment) {

    private val component by lazy { PayComponent.getInstance() }
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val couponMapper by lazy { CouponMapper(CurrencyFormatter(), requireContext()) }
    private val showSelectionError by lazy { SelectionErrorHandler(this) }
    private val adapter = CouponsAdapter { coupon -> toggle(coupon) }
    /**
     * Stream subscriptions tied to the view; onDestroyView disposes them.
     */
    private val subscriptions = mutableListOf<Disposable>()
    /**
     * The last discount event show has seen; null until the first Ready state arrives.
     */
    private var shown: CouponSheetEvent? = null

    /** The sheet's view model, kept in the sheet's store. */
    private val viewModel: PaymentViewModel by lazy {
        // The parent fragment must implement ComponentHolder, or this cast throws on first access.
        val store = BonusesViewModelStoreProvider(BonusesOwnerProducer(requireParentFragment() as ComponentHolder))
        ViewModelProvider(store(), ViewModelProvider.NewInstanceFactory()).get(PayViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.sdk_pay_coupon_list).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // A missing argument or one of another type gives null, which no held purchase matches.
        val purchaseId = arguments?.getSerializable(PURCHASE_ID) as? PurchaseId
        // The held purchase counts only when its id is this screen's; a purchase held for another
        // id is ignored.
        val purchase = component.purchaseRepository.value.productPurchaseHolder.productPurchase?.takeIf { it.purchaseId == purchaseId }
        viewModel.purchase = purchase
        // With no matching purchase the screen shows the Error state, which screenState turns into
        // Initial (empty placeholder, no list).
        if (purchase == null) viewModel.state.value = PaymentState2.Error
        subscriptions += viewModel.state.observe().subscribe { show(it) }
        subscriptions += viewModel.errorFlow.observe().subscribe { showSelectionError(it) }
        ViewModelInvalidateAction(requireParentFragment() as ComponentHolder)()
    }

    private fun show(state: PaymentState2) {
        render()
        // Non-Ready states only redraw; they leave shown as it was.
        val event = (state as? PaymentState2.Ready)?.discount ?: return
        // Events are data classes, so an answer equal to the last one sends no result.
        if (event == shown) return
        // The discounts as first read change nothing; each later answer is a change.
        val changed = shown != null
        shown = event
        // Example: the first Ready event with totalAmount 29900 is only stored; a later one with
        // 24900 posts 24900 (kopecks, as a Long) under TOTAL_AMOUNT.
        if (changed) parentFragmentManager.setFragmentResult(RESULT_KEY, bundleOf(TOTAL_AMOUNT to event.sheetInfo.totalAmount))
    }

    private fun couponItems(event: CouponSheetEvent): List<Coupon> {
        // Only the states that carry lockedBonuses can mark a coupon as applied; Empty gives no
        // coupons at all.
        val (coupons, selected) = when (val lockState = event.lockState) {
            CouponsLockState.Empty -> emptyList<Coupon2>() to emptyList<LockedBonus>()
            is CouponsLockState.Locked -> lockState.coupons to emptyList<LockedBonus>()
            is CouponsLockState.Unlocked -> lockState.coupons to emptyList<LockedBonus>()
            is CouponsLockState.LockedWithBonuses -> lockState.coupons to lockState.lockedBonuses
            is CouponsLockState.UnlockedWithBonuses -> lockState.coupons to lockState.lockedBonuses
        }
        val selectedIds = selected.map { it.id }
        // Coupons whose id is in lockedBonuses are copied with status Selected before mapping; the
        // rest keep the status the server gave.
        return coupons.map { coupon ->
            couponMapper.map(if (coupon.id in selectedIds) coupon.copy(status = CouponStatus.Selected) else coupon)
        }
    }

    /** What the screen shows of the sheet's [state]. */
    private fun screenState(state: PaymentState2): CouponSelectionState {
        val ready = state as? PaymentState2.Ready
            ?: return if (state is PaymentState2.Loading) CouponSelectionState.Progress(listVisible = false) else CouponSelectionState.Initial
        val items = couponItems(ready.discount)
        // Only Locked and LockedWithBonuses forbid applying a coupon.
        val locked = ready.discount.lockState.let { it is CouponsLockState.Locked || it is CouponsLockState.LockedWithBonuses }
        // Only the first applied coupon is kept as selectedCoupon.
        val selectedCoupon = items.firstOrNull { it.selected }
        return if (selectedCoupon != null) {
            CouponSelectionState.Selected(listVisible = true, locked = locked, selectedCoupon = selectedCoupon, coupons = items)
        } else {
            // With no coupons the list is hidden, and render shows the empty placeholder instead.
            CouponSelectionState.NotSelected(listVisible = items.isNotEmpty(), locked = locked, coupons = items)
        }
    }

    private fun render() {
        // Returns when the view is gone, since render is also called from toggle and the switch
        // listener.
        val view = view ?: return
        // Reads the view model's current value, not the state handed to show, so every caller
        // draws the same thing.
        val ready = viewModel.state.value as? PaymentState2.Ready
        val current = screenState(viewModel.state.value)
        view.findViewById<View>(R.id.sdk_pay_coupon_list).isVisible = current.listVisible
        view.findViewById<View>(R.id.sdk_pay_coupons_empty).isVisible =
            !current.listVisible && current !is CouponSelectionState.Progress
        // Outside Ready states the list is emptied.
        adapter.coupons = when (current) {
            is CouponSelectionState.NotSelected -> current.coupons
            is CouponSelectionState.Selected -> current.coupons
            else -> emptyList()
        }
        // Without a Ready state the total keeps the text it last had.
        if (ready != null) {
            view.findViewById<TextView>(R.id.sdk_pay_coupon_total_price).text =
                getString(R.string.sdk_pay_coupon_total_price, CurrencyFormatter().format(ready.discount.sheetInfo.totalAmount))
        }
        renderBonuses(view, ready)
    }

    /** The bonuses row, while loyalty is on and the server has bonuses for the purchase. */
    private fun renderBonuses(view: View, ready: PaymentState2.Ready?) {
        val bonuses = ready?.discount?.bonusesState ?: BonusesState.Empty
        // The comparison with true also hides the row when bonusesEnabled holds null.
        view.findViewById<View>(R.id.sdk_pay_bonuses_row).isVisible = viewModel.bonusesEnabled.value == true && bonuses != BonusesState.Empty
        val format = CurrencyFormatter()
        // A non-null bonusLock string resource takes the place of the per-state text.
        view.findViewById<TextView>(R.id.sdk_pay_bonuses_info).text = ready?.bonusLock?.let(::getString) ?: when (bonuses) {
            is BonusesState.Withdrawal -> getString(R.string.sdk_pay_bonuses_withdrawal, format.format(bonuses.withdrawalAmount))
            is BonusesState.Accrual -> getString(R.string.sdk_pay_bonuses_accrual, format.format(bonuses.bonusValue))
            is BonusesState.WithdrawalLocked, is BonusesState.AccrualLocked -> getString(R.string.sdk_pay_bonuses_locked)
            BonusesState.Empty -> ""
        }
        view.findViewById<SdkPaySwitchView>(R.id.sdk_pay_bonuses_switch).apply {
            // The listener is cleared before isChecked is set and put back after it, so the value
            // set here is not handled as a user change.
            setListener(null)
            // Both withdrawal states show the switch on, locked or not.
            isChecked = bonuses is BonusesState.Withdrawal || bonuses is BonusesState.WithdrawalLocked
            // Spends bonuses on the purchase (selected) or earns them by it instead.
            setListener { selected ->
                ChangeBonusesStatusFunction(viewModel)(selected)
                // Redraws at once from whatever state the change left in the view model.
                render()
            }
        }
    }

    /** Applies [coupon] in place of the one applied, or removes it when it is the one applied. */
    private fun toggle(coupon: Coupon) {
        val ready = viewModel.state.value as? PaymentState2.Ready
        // Taps are ignored while a request is running, while the discount view is collapsed, or
        // when nothing is loaded; render puts the list back as the state has it.
        if (ready == null || ready.updating || ready.discountState is DiscountSelectionState.Collapsed) return render()
        // Tapping the applied coupon hands removal to the interactor, which gets the view model's
        // state, error and disposable hooks.
        if (coupon.selected) {
            component.discountSelectionInteractor.value
                .processState(ready, StateUpdateAction(viewModel), ErrorEmitter(viewModel), DisposableCollector(viewModel))
            return render()
        }
        // For a Ready state screenState yields Selected or NotSelected.
        val locked = when (val current = screenState(ready)) {
            is CouponSelectionState.NotSelected -> current.locked
            is CouponSelectionState.Selected -> current.locked
            else -> return render()
        }
        if (locked) {
            // A locked selection sends no request, only the locked-coupon error event.
            ErrorEventForwarder(viewModel)(CouponSelectLockedError)
            return render()
        }
        val setState = StateSetter(viewModel)
        // Setting updating first makes further taps return early until the answer replaces this
        // state.
        setState(ready.copy(updating = true))
        // Only the tapped coupon is sent, so it replaces any coupon applied before; a null bonus
        // choice goes out as JSON null.
        val params = DiscountSelectionParams(purchaseId = ready.purchase.purchaseId, selectedCoupons = listOf(coupon.couponId), bonusesSelectionState = null)
        val productType = AnalyticsMapper.mapProductType(ready.purchase.productType)
        // The request is held in the view model's disposables, not in subscriptions, so it
        // outlives this view. The network call runs on io and the answer is handled on main; the
        // coupon action runs before the new Ready state is set, and errors are handled against the
        // state from before updating was set.
        viewModel.disposables += component.discountRepository.value.update(params)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .doOnSuccess(CouponSelectAction(component.discountSelectionInteractor.value, coupon.couponId, productType, ready.invoiceId, coupon.couponType))
            .subscribe(
                onSuccess = { setState(PaymentState2.Ready.of(ready.purchase, it)) },
                onError = PurchaseErrorHandler(
                    setState = setState,
                    state = ready,
                    onFinished = ErrorEventForwarder(viewModel),
                    errorReporter = component.discountSelectionInteractor.value,
                    purchase = productType,
                    invoiceId = ready.invoiceId,
                ),
            )
    }

    override fun onDestroyView() {
        subscriptions.forEach { it.dispose() }
        subscriptions.clear()
        super.onDestroyView()
    }

    private class CouponsAdapter(private val onToggle: (Coupon) -> Unit) : RecyclerView.Adapter<CouponViewHolder>() {
        var coupons: List<Coupon> = emptyList()
            /**
             * Each assignment rebinds the whole list, and render assigns on every redraw.
             */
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
        /**
         * The parent listens for this key on its child fragment manager; the bundle holds
         * TOTAL_AMOUNT in kopecks.
         */
        const val RESULT_KEY = "sdk_pay_coupons"
        const val TOTAL_AMOUNT = "totalAmount"

        fun newInstance(purchaseId: PurchaseId) = CouponSelectionFragment().apply { arguments = bundleOf(PURCHASE_ID to purchaseId) }
    }
}
