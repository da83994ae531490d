/*
 * Shows a subscription purchase with its payment methods and starts the payment the user picks.
 * The view model's content stream drives show, which stores the purchase and builds one row per
 * method. A click goes to pay, which may first open the card-binding consent, and then to choose,
 * which hands the method to the presenter. The public startPayment and startSavedCardPayment build
 * a per-method Single and navigate with the page it yields. The fields purchase, shownMethods and
 * disposable are shared by these steps, and startPayment acts only on the purchase that show
 * stored.
 */
package ru.rustore.sdk.pay.internal

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.ViewModelStore
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/**
 * Gives the fragment itself as the owner, so the view model lives in this fragment's own store.
 */
internal class PurchaseOwnerProducer(
    private val purchaseFragment: PurchaseFragment
) : () -> PurchaseFragment {

    override fun invoke(): PurchaseFragment {
        return purchaseFragment
    }
}

internal class PurchaseViewModelStoreProvider(
    private val ownerProducer: PurchaseOwnerProducer
) : () -> ViewModelStore {

    /**
     * Fetches the store on each call; createViewModelLazy calls it only when viewModel is first
     * read.
     */
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}

/**
 * The subscription update screen: makes the purchase of the subscription on the server, shows it
 * with the payment methods the server offers, and starts the payment with the one chosen (its page
 * opens in the browser, then the status screen waits for it).
 */
internal class PurchaseFragment : Fragment(R.layout.sdk_pay_subscription_update_fragment) {

    private val component by lazy { PayComponent.getInstance() }
    private val viewModel: PurchaseCreationViewModel by createViewModelLazy(
        PurchaseCreationViewModel::class,
        PurchaseViewModelStoreProvider(PurchaseOwnerProducer(this)),
    )
    /**
     * Holds the latest subscription from the coupon reload, the consent check, the presenter or
     * startPayment; each new one replaces the reference, and onDestroyView disposes the one held
     * then.
     */
    private var disposable: Disposable? = null
    private var contentDisposable: Disposable? = null
    /**
     * Null until the first Content arrives; it both gates show and is the only purchase
     * startPayment will accept.
     */
    private var purchase: ProductPurchase? = null
    /**
     * The methods of the last shown content, searched by startSavedCardPayment.
     */
    private var shownMethods: List<PaymentMethod> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The purchase is created only on a fresh start; after recreation the view model, kept in
        // the fragment's store, still holds its state.
        if (savedInstanceState == null) viewModel.createPurchase()
        // Only a Content arriving while purchase is null is drawn, so later emissions do not add
        // the method rows a second time.
        contentDisposable = viewModel.contentState.observe().subscribe(onNext = { content ->
            if (content is PaymentSheetContent.Content && purchase == null) show(view, content)
        })
        // Back from the card-binding consent asked before the purchase was shown: it is loaded anew.
        parentFragmentManager.addOnBackStackChangedListener(consentClosed)
    }

    private val consentClosed = FragmentManager.OnBackStackChangedListener {
        // Both conditions must hold: with entries still on the back stack, or with content already
        // past Loading, nothing is reloaded.
        if (parentFragmentManager.backStackEntryCount == 0 && viewModel.contentState.value == PaymentSheetContent.Loading) {
            viewModel.reloadPurchase()
        }
    }

    private fun show(view: View, content: PaymentSheetContent.Content) {
        val loaded = content.productPurchase
        // Stored first so that startPayment and startSavedCardPayment accept this purchase.
        purchase = loaded
        view.findViewById<TextView>(R.id.sdk_pay_product_title).text = loaded.purchaseInfo.title.value
        view.findViewById<TextView>(R.id.sdk_pay_product_subtitle).text =
            getString(R.string.sdk_pay_subscription_purchase_subtitle, loaded.purchaseInfo.amountLabel.value)
        // The result listener below refreshes only purchase and the subtitle, so the method rows
        // stay as first built.
        view.findViewById<Button>(R.id.sdk_pay_coupons_button).apply {
            isEnabled = true
            setOnClickListener { component.navigator.openFragment(CouponSelectionFragment.newInstance(loaded.purchaseId)) }
        }
        // A coupon applied or removed changes the price: the purchase is read again as the server has it.
        parentFragmentManager.setFragmentResultListener(CouponSelectionFragment.RESULT_KEY, viewLifecycleOwner) { _, _ ->
            disposable = component.purchaseRepository.value.loadProductPurchase(loaded.purchaseId)
                .subscribeOn(Dispatchers.io)
                .observeOn(Dispatchers.main)
                .subscribe(
                    onSuccess = { updated ->
                        purchase = updated
                        view.findViewById<TextView>(R.id.sdk_pay_product_subtitle).text =
                            getString(R.string.sdk_pay_subscription_purchase_subtitle, updated.purchaseInfo.amountLabel.value)
                    },
                    onError = publishFailure,
                )
        }
        val container = view.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods)
        // Every row reports its method through this one listener, which pays for the purchase
        // loaded here.
        val onClick: MethodClickListener = { method -> pay(loaded, method) }
        shownMethods = content.methods.map { it.method }
        // SberPay (PaymentMethod.Loan) comes only while the SberBank app is installed, and the method
        // used last only while it is offered (PurchaseRepository2); it (or else the first) is marked.
        val selected = content.methods.firstOrNull { it.isSelected }?.method
        // selected is the first entry flagged isSelected; if none is flagged it is null and no row
        // is marked. Each method gets a view holder by type, Sbp and OtherMethod get a plain
        // labelled button, and any other method without a label gets no row.
        content.methods.map { it.method }.forEach { method ->
            val row = when (method) {
                PaymentMethod.NewCard -> NewCardViewHolder(container, PurchaseWithNewCardAction { onClick(method) }).itemView
                is PaymentMethod.SavedCard -> SavedCardViewHolder(container, onClick).apply { bind(method, isSelected = method == selected) }.itemView
                is PaymentMethod.SbpBinding -> SbpPaymentMethodViewHolder(container, onClick).apply { bind(method, isSelected = method == selected) }.itemView
                is PaymentMethod.Erip -> EripItemViewHolder(container, onClick).apply { bind(method, previousMethodSelected = method == selected) }.itemView
                is PaymentMethod.Loan -> SberPayViewHolder(container, onClick)
                    .apply { bind(method, isSelected = method == selected, isWhitelabel = false) }.itemView
                else -> METHOD_LABELS[method]?.let { label ->
                    Button(requireContext()).apply {
                        text = getString(label)
                        setOnClickListener { onClick(method) }
                    }
                } ?: return@forEach
            }
            // Rows are appended in the order of content.methods, each tagged with its method.
            container.addView(row.apply { tag = method })
        }
    }

    private fun pay(loaded: ProductPurchase, method: PaymentMethod) {
        // Only a new card checks consent; every other method goes straight to choose.
        if (method == PaymentMethod.NewCard) {
            setMethodsEnabled(false)
            // A card payment first asks for the card-binding consent, while the user has not been asked.
            disposable = component.purchaseRepository2.value
                .loadPaymentExtras(loaded.purchaseId)
                .subscribeOn(Dispatchers.io)
                .observeOn(Dispatchers.main)
                .subscribe(
                    onSuccess = { options ->
                        if (options.consentStatus == ConsentStatus.NOT_REQUESTED) {
                            // Rows are re-enabled before the consent screen opens, since no
                            // payment starts yet; the screen gets the status and purchase id as
                            // arguments.
                            setMethodsEnabled(true)
                            component.navigator.openFragment(PspConsentFragment().apply {
                                arguments = bundleOf("consentStatus" to options.consentStatus, "purchaseId" to loaded.purchaseId)
                            })
                        } else {
                            // Any status other than NOT_REQUESTED goes on to choose with the new
                            // card.
                            choose(loaded, method)
                        }
                    },
                    onError = publishFailure,
                )
        } else {
            choose(loaded, method)
        }
    }

    /**
     * The method chosen goes to the purchase flow's presenter: it pays an installment and SBP QR
     * itself, and has the navigator open the screen of the others (ERIP, a saved SBP binding) or
     * start their payment here ([startPayment]).
     */
    private fun choose(loaded: ProductPurchase, method: PaymentMethod) {
        // The coupon type is always DEFAULT here; the start callback disables the rows and the
        // presenter's subscription goes into the shared disposable slot.
        viewModel.presenter.handlePaymentMethod(
            purchaseId = loaded.purchaseId,
            invoiceId = loaded.invoiceId,
            productType = loaded.productType,
            paymentMethod = method,
            couponType = CouponType.DEFAULT,
            startCallback = { setMethodsEnabled(false) },
            disposableCollector = { disposable = it },
        )
    }

    /** Turns the payment methods' rows on or off (off while a payment starts). */
    fun setMethodsEnabled(enabled: Boolean) {
        // Without a view, as after onDestroyView, this does nothing.
        val container = view?.findViewById<LinearLayout>(R.id.sdk_pay_payment_methods) ?: return
        for (index in 0 until container.childCount) container.getChildAt(index).isEnabled = enabled
    }

    /** Pays the purchase [purchaseId] shown here with the saved card [bindingId]. */
    fun startSavedCardPayment(bindingId: String) {
        // A binding id not among the shown saved cards, or no purchase yet, ends the call without
        // effect.
        val card = shownMethods.filterIsInstance<PaymentMethod.SavedCard>().firstOrNull { it.bindingId == bindingId } ?: return
        purchase?.let { startPayment(it.purchaseId, card) }
    }

    /** Starts the payment of the purchase shown here on the server; its page (if it has one) opens, then the status screen waits for it. */
    fun startPayment(purchaseId: PurchaseId, method: PaymentMethod) {
        // A call for any purchase id other than the one shown is ignored.
        val loaded = purchase?.takeIf { it.purchaseId == purchaseId } ?: return
        setMethodsEnabled(false)
        // Theme and redirect addresses are read once per call and shared by the saved card,
        // SberPay and SBP requests.
        val theme = component.sdkThemeRepository.value.getTheme()
        val successUrl = SuccessUrlRepository().get()
        val failureUrl = FailureUrlRepository().get()
        // Marks the active purchase as started; it runs while the Single is built, before any
        // request is made.
        fun started() = component.activePurchaseStateRepository.value.update(PaymentStates.StartedState)
        // The page comes from a per-method request; an unlisted method yields a Single whose body
        // throws RuStorePaymentCommonException naming it.
        val paymentPage: Single<Url?> = when (method) {
            // For a new card, started() is not called here; the redirect URL is the page.
            PaymentMethod.NewCard -> component.paymentFlow.value.payWithNewCard(loaded.purchaseId, loaded.invoiceId).map { it.redirectUrl }
            // The use case's pay marks the start itself as soon as it is called.
            PaymentMethod.OtherMethod -> component.purchaseWithMobilePhoneUseCase.value
                .pay(loaded.purchaseId, loaded.invoiceId)
                .map { it.redirectUrl }
            is PaymentMethod.SavedCard -> {
                started()
                component.savedCardPaymentRepository.value
                    .payWithSavedCard(loaded.purchaseId, method.bindingId, successUrl, failureUrl, theme)
                    .map { it.paymentUrl }
            }
            // Loan is paid with the payment type SBER_PAY; the DTO is mapped and then its
            // paymentUrl taken.
            PaymentMethod.Loan -> {
                started()
                component.paymentRepository.value.createPaymentDto(loaded.purchaseId, "SBER_PAY", successUrl, failureUrl, theme)
                    .map(SberPayPaymentMapper(component.paymentDtoMapper.value))
                    .map { it.paymentUrl }
            }
            // SBP also validates the mapped payment against this purchase id before its URL is
            // taken.
            PaymentMethod.Sbp -> {
                started()
                component.paymentRepository.value.createPaymentDto(loaded.purchaseId, "SBP", successUrl, failureUrl, theme)
                    .map(SbpPaymentMapperFunction(component.paymentDtoMapper.value))
                    .map(SbpPaymentValidator(loaded.purchaseId, component.sbpPaymentFlow))
                    .map { it.paymentUrl }
            }
            else -> Single.from { throw RuStorePaymentException.RuStorePaymentCommonException("Unsupported payment method: $method") }
        }
        // Work runs on the io dispatcher and results arrive on main. Example: Sbp with a page
        // opens bankApps; Sbp with a null page, or any other method, opens the page if there is
        // one and then the status screen.
        disposable = paymentPage
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(
                onSuccess = { page ->
                    if (method == PaymentMethod.Sbp && page != null) {
                        // SBP: the payment opens in the bank app the user chooses.
                        component.navigator.bankApps(loaded.purchaseId, page)
                    } else {
                        page?.let { component.navigator.openUrl(it.value) }
                        component.navigator.openStatus(loaded.purchaseId)
                    }
                },
                onError = publishFailure,
            )
    }

    /**
     * Lazy so that viewModel, whose store needs an attached fragment, is not read while the
     * fragment is being constructed.
     */
    private val publishFailure by lazy { PurchaseErrorHandlerReference(viewModel) }

    override fun onDestroyView() {
        // The listener is added in each onViewCreated, so it is removed here; both held
        // subscriptions end with the view.
        parentFragmentManager.removeOnBackStackChangedListener(consentClosed)
        contentDisposable?.dispose()
        disposable?.dispose()
        super.onDestroyView()
    }

    private companion object {
        /**
         * Methods shown as a plain labelled button; show gives no row to a method that has neither
         * a holder nor a label.
         */
        val METHOD_LABELS = mapOf(
            PaymentMethod.Sbp to R.string.sdk_pay_method_sbp,
            PaymentMethod.OtherMethod to R.string.sdk_pay_method_mobile,
        )
    }
}
