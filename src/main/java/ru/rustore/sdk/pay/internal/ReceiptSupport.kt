/*
 * Lets the user ask for a purchase's receipt by e-mail and then shows where it went.
 * ReceiptSendingFragment reads the PurchaseId from its arguments and builds its view model with
 * it. Each press of the button passes the typed text to ReceiptSendingViewModel.send, which sets
 * the state to Sending, runs ReceiptInteractor.sendReceipt on the io dispatcher and hands the
 * result to ShowEmailFragmentLambda or ReceiptSendErrorHandler on the main thread. The fragment
 * observes that state to turn the button and the error text on and off. EmailFragment shows the
 * address from its own arguments, and ReceiptSuccessLambda closes the receipt screens through the
 * navigator.
 */
package ru.rustore.sdk.pay.internal

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.AppUserEmail
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.subject.MutableStateSubject

/** Sends a purchase's receipt to an e-mail address (`POST api/v1/purchases/{id}/receipt {"email"}`). */
internal class ReceiptInteractor(
    private val sessionInteractor: PaymentSessionInteractor,
    private val navigator: Navigator,
) {
    /**
     * The address goes into a JSON body as the single field "email". `map { }` drops the response,
     * so callers only learn whether the request succeeded or failed.
     */
    fun sendReceipt(purchaseId: PurchaseId, email: AppUserEmail): Single<Unit> =
        sessionInteractor.request(
            FallbackHostProvider.PRODUCTION_BASE_URL,
            HttpRequest.Post("api/v1/purchases/${purchaseId.value}/receipt", emptyMap(), JSONObject().put("email", email.value).toString()),
        ).map { }

    /** The receipt screens are done: back to the screen that asked for the receipt. */
    fun closeReceipt() {
        navigator.closeScreen()
    }
}

/** The receipt screen after the e-mail went out: it closes itself a while later. */
internal class ReceiptSuccessLambda(private val viewModel: ReceiptViewModel) : (Unit) -> Unit {
    /**
     * The Unit argument is ignored; closing goes through the interactor held by ReceiptViewModel.
     */
    override fun invoke(p1: Unit) = viewModel.interactor.closeReceipt()
}

/**
 * The fragment disables the send button only in Sending and shows the error text only in
 * ErrorState. Input is the state before any send.
 */
internal sealed interface ReceiptSendingState {
    object Input : ReceiptSendingState

    object Sending : ReceiptSendingState

    /** Sending to [email] failed. */
    data class ErrorState(val email: AppUserEmail) : ReceiptSendingState
}

/** Asks for the receipt of [purchaseId] at an e-mail address. */
internal class ReceiptSendingViewModel(val purchaseId: PurchaseId) : ViewModel() {
    /**
     * The component is read once, when the view model is created. `receiptInteractor.value` builds
     * the interactor on first use and reuses it after that.
     */
    private val component = PayComponent.getInstance()
    private val interactor = component.receiptInteractor.value
    val purchaseRepository = component.paymentRepositoryHolder
    val analytics = component.analyticsDependencies.value
    val fragmentNavigator = component.navigatorHolder
    /**
     * It starts in Input, so the button is enabled before anything is sent.
     */
    val state = MutableStateSubject<ReceiptSendingState>(ReceiptSendingState.Input)
    private var disposable: Disposable? = null

    fun send(email: String) {
        val address = AppUserEmail(email)
        state.value = ReceiptSendingState.Sending
        // The request runs on io and both callbacks run on main, because they feed state that the
        // fragment's views observe. The address is passed to both callbacks so the success and
        // error paths keep the value that was sent.
        disposable = interactor.sendReceipt(purchaseId, address)
            .subscribeOn(Dispatchers.io)
            .observeOn(Dispatchers.main)
            .subscribe(ShowEmailFragmentLambda(this, address), ReceiptSendErrorHandler(this, address))
    }

    /**
     * Disposing here stops a request that is still running from calling back into a cleared view
     * model.
     */
    override fun onCleared() {
        disposable?.dispose()
        super.onCleared()
    }
}

/** The receipt screen: an e-mail address to send the purchase's receipt to. */
internal class ReceiptSendingFragment : Fragment(R.layout.sdk_pay_receipt_sending_fragment) {
    /**
     * This block runs the first time viewModel is read, during onViewCreated. requireArguments
     * throws if the fragment was not made through newInstance. Because the view model outlives
     * configuration changes, it keeps the first purchaseId it was given.
     */
    private val viewModel: ReceiptSendingViewModel by viewModels {
        @Suppress("DEPRECATION")
        val purchaseId = requireArguments().getSerializable(PURCHASE_ID) as PurchaseId
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReceiptSendingViewModel(purchaseId) as T
        }
    }
    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val email = view.findViewById<EditText>(R.id.sdk_pay_receipt_email)
        val send = view.findViewById<Button>(R.id.sdk_pay_receipt_send_button)
        val error = view.findViewById<TextView>(R.id.sdk_pay_receipt_error)
        send.setOnClickListener { viewModel.send(email.text.toString()) }
        // This subscription lives only as long as the view. onDestroyView disposes it so the
        // callback stops touching widgets that no longer exist.
        disposable = viewModel.state.observe().subscribe { state ->
            send.isEnabled = state != ReceiptSendingState.Sending
            error.isVisible = state is ReceiptSendingState.ErrorState
        }
    }

    /**
     * Disposal happens here rather than in onDestroy because the widgets go away with the view,
     * while the fragment itself can stay.
     */
    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val PURCHASE_ID = "purchaseId"

        /**
         * bundleOf stores the PurchaseId as Serializable, and the view model factory reads it back
         * with getSerializable under the same key.
         */
        fun newInstance(purchaseId: PurchaseId) = ReceiptSendingFragment().apply { arguments = bundleOf(PURCHASE_ID to purchaseId) }
    }
}

/** The receipt went out: the address it went to. */
internal class EmailFragment : Fragment(R.layout.sdk_pay_email_fragment) {
    private val viewModel: ReceiptViewModel by viewModels {
        // A missing argument becomes the empty string, so ReceiptViewModel always gets a non-null
        // address.
        val email = requireArguments().getString(EMAIL).orEmpty()
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReceiptViewModel(email) as T
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The address shown comes from the view model's state, not straight from the arguments.
        view.findViewById<TextView>(R.id.sdk_pay_receipt_sent).text =
            getString(R.string.sdk_pay_receipt_sent, viewModel.state.value.emailValue)
    }

    companion object {
        private const val EMAIL = "email"

        fun newInstance(email: String) = EmailFragment().apply { arguments = bundleOf(EMAIL to email) }
    }
}
