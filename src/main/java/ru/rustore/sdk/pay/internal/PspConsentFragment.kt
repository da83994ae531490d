/*
 * Shows the PSP consent screen and passes the user's grant or deny choice to ConsentViewModel. The
 * view model is built from two required fragment arguments, consentStatus and purchaseId.
 * onViewCreated looks up the views, wires the clicks and subscribes to consentStateFlow, which
 * switches between the content, progress and error panels. That subscription is disposed in
 * onDestroyView. Grant and deny send an analytics event before requesting consent, and retry
 * repeats the status held in an Error state.
 */
package ru.rustore.sdk.pay.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe

internal class PspConsentFragment : Fragment(R.layout.sdk_pay_psp_consent_fragment) {

    /**
     * The arguments are read when the view model is first created. On API 33 (TIRAMISU) and above
     * the typed getSerializable overload is used, and older versions cast the untyped result. A
     * missing value, or one of the wrong type, throws IllegalArgumentException, so the fragment
     * must be created with both keys set.
     */
    val viewModel: ConsentViewModel by viewModels(
        factoryProducer = {
            val arguments = requireArguments()
            val consentStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getSerializable("consentStatus", ConsentStatus::class.java)
            } else {
                arguments.getSerializable("consentStatus") as? ConsentStatus
            } ?: throw IllegalArgumentException("Required value was null.")

            val purchaseId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getSerializable("purchaseId", PurchaseId::class.java)
            } else {
                arguments.getSerializable("purchaseId") as? PurchaseId
            } ?: throw IllegalArgumentException("Required value was null.")

            ConsentViewModelFactory(consentStatus, purchaseId)
        }
    )

    /**
     * The view references are nullable because they are set only in onViewCreated. Every use goes
     * through ?., so a lookup that returned null is skipped.
     */
    private var contentView: View? = null
    private var errorContentView: View? = null
    private var grantButton: Button? = null
    private var denyButton: Button? = null
    private var retryButton: Button? = null
    private var paymentMethodsButton: Button? = null
    private var offerTextView: TextView? = null
    private var progressIndicator: View? = null
    private var stateSubscription: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentView = view.findViewById(R.id.sdk_pay_psp_consent_content)
        errorContentView = view.findViewById(R.id.sdk_pay_psp_consent_error_content)
        grantButton = view.findViewById(R.id.sdk_pay_psp_consent_grant_button)
        denyButton = view.findViewById(R.id.sdk_pay_psp_consent_deny_button)
        retryButton = view.findViewById(R.id.sdk_pay_psp_consent_retry_button)
        paymentMethodsButton = view.findViewById(R.id.sdk_pay_psp_consent_payment_methods_button)
        offerTextView = view.findViewById(R.id.sdk_pay_psp_consent_offer_text)
        progressIndicator = view.findViewById(R.id.sdk_pay_psp_consent_progress_indicator)

        // Part of the offer text becomes a clickable link, and CardConditionsAction handles its
        // click.
        offerTextView?.let {
            TextLinkHelper.setClickableLink(
                textView = it,
                text = getString(R.string.sdk_pay_offer_consent),
                linkText = getString(R.string.sdk_pay_offer_link_text),
                listener = CardConditionsAction(this),
            )
        }
        bindClickListeners()
        // The parent fragment is cast to ComponentHolder at click time, so this fragment must be
        // hosted inside such a parent or the help click throws.
        view.findViewById<View>(R.id.sdk_pay_psp_consent_help)
            .setOnClickListener { ConsentHelpClickHandler(requireParentFragment() as ComponentHolder)() }

        // Each state shows exactly one of the three panels: Initial shows the content, Done shows
        // only the progress indicator, and Error shows the error panel.
        stateSubscription = viewModel.consentStateFlow.observe().subscribe {
            when (it) {
                PaymentState3.Initial -> {
                    progressIndicator?.isVisible = false
                    errorContentView?.isVisible = false
                    contentView?.isVisible = true
                }

                PaymentState3.Done -> {
                    contentView?.isVisible = false
                    errorContentView?.isVisible = false
                    progressIndicator?.isVisible = true
                }

                is PaymentState3.Error -> {
                    contentView?.isVisible = false
                    progressIndicator?.isVisible = false
                    errorContentView?.isVisible = true
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing here stops state updates from reaching the views of a destroyed view
        // hierarchy.
        stateSubscription?.dispose()
    }

    private fun bindClickListeners() {
        grantButton?.setOnClickListener(::onGrantClick)
        denyButton?.setOnClickListener(::onDenyClick)
        retryButton?.setOnClickListener(::onRetryClick)
        paymentMethodsButton?.setOnClickListener(::onBackClick)
    }

    /**
     * The analytics event goes out before the request. Its invoice id is read from purchaseStore
     * and is null when execute returns null.
     */
    private fun onGrantClick(view: View) {
        viewModel.analytics.sendConsentResult(
            ConsentStatus.GRANTED,
            viewModel.resolvePaymentType(),
            viewModel.purchaseStore.execute()?.invoiceId,
            viewModel.purchaseId,
        )
        viewModel.requestConsent(ConsentStatus.GRANTED)
    }

    private fun onDenyClick(view: View) {
        viewModel.analytics.sendConsentResult(
            ConsentStatus.DENIED,
            viewModel.resolvePaymentType(),
            viewModel.purchaseStore.execute()?.invoiceId,
            viewModel.purchaseId,
        )
        // Consent was already denied before opening this screen, so just go back
        if (viewModel.consentStatus == ConsentStatus.DENIED) {
            viewModel.fragmentNavigator.navigator.findFragmentManager()?.popBackStack()
            return
        }
        // In every other case the deny is sent to the view model the same way a grant is.
        viewModel.requestConsent(ConsentStatus.DENIED)
    }

    private fun onBackClick(view: View) {
        // Pops the back stack of the navigator's fragment manager, and does nothing if no fragment
        // manager is found.
        viewModel.fragmentNavigator.navigator.findFragmentManager()?.popBackStack()
    }

    private fun onRetryClick(view: View) {
        val currentContentState = viewModel.consentStateFlow.value
        // Retry acts only in an Error state and resends the status that state carries, so a failed
        // DENIED request is retried as DENIED.
        if (currentContentState is PaymentState3.Error) {
            viewModel.requestConsent(currentContentState.status)
        }
    }

    companion object {
        @Suppress("unused")
        const val DEFAULT_INT = 0
    }
}
