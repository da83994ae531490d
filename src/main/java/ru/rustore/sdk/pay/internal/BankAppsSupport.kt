/*
 * Supports choosing a bank app for an SBP payment. GetBankAppsUseCase fetches the banks, and the
 * observers turn the result into BankAppsViewModel's Content or Failure state. BankAppsFragment
 * lists the banks of each Content state in a RecyclerView, and a click hands the bank and the
 * payment URL to the view model. SbpPaymentFlow opens that URL in the chosen bank's app and then
 * navigates to the purchase's payment.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PackageName
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.Url
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.subscribeOn

/** The component as the bank apps screen reads it. */
internal typealias PayServiceLocator = PayComponent

/** The purchases the pay sheet holds (the store's billing data). */
internal typealias BillingRepository = PurchaseRepository

/** The view model whose errors [ErrorHandlerReference] hands on: the bank apps screen's. */
internal typealias ErrorHandlingViewModel = BankAppsViewModel

/**
 * Asks PayComponent.getInstance() on each call instead of holding the component.
 */
internal object PayComponentHolder {
    fun getPayComponent(): PayComponent = PayComponent.getInstance()
}

/** A bank's app that takes SBP payments. */
internal data class BankApp(val name: String, val logoUrl: Url, val packageName: PackageName)

internal data class BankAppItem(val bankApp: BankApp) {
    val logoUrl: Url get() = bankApp.logoUrl
}

/** The application purchase the pay sheet holds, if any. */
internal class GetApplicationPurchaseUseCase(val repository: PurchaseRepository) {
    /**
     * May be null; the holder's value is returned as it is.
     */
    fun execute(): ApplicationPurchase? = repository.applicationPurchaseHolder.applicationPurchase
}

/** The purchase's status as the server reports it (polled until final). */
internal class PaymentStatusSource(val poller: PurchaseStatusPoller)

/** The banks whose apps take SBP payments (`GET api/v1/sbp/bank-apps`: `[{"name", "logoUrl", "packageName"}]`). */
internal class GetBankAppsUseCase(private val sessionInteractor: PaymentSessionInteractor) {
    /**
     * Example: a body of {"body":[{"name":"A","logoUrl":"u","packageName":"p"}]} gives one
     * BankApp(A, Url(u), PackageName(p)). A missing key makes org.json throw inside map, so the
     * Single fails. subscribeOn moves the subscription to Dispatchers.io.
     */
    operator fun invoke(): Single<ArrayList<BankApp>> =
        sessionInteractor.request(FallbackHostProvider.PRODUCTION_BASE_URL, HttpRequest.Get("api/v1/sbp/bank-apps", emptyMap()))
            .map { response ->
                val banks = JSONObject(response.body).getJSONArray("body")
                // List(n) builds the banks in index order, and the result is then copied into the
                // ArrayList type that the Single declares.
                ArrayList(List(banks.length()) { index ->
                    val bank = banks.getJSONObject(index)
                    BankApp(bank.getString("name"), Url(bank.getString("logoUrl")), PackageName(bank.getString("packageName")))
                })
            }
            .subscribeOn(Dispatchers.io)
}

/** An SBP payment in the bank app the user chose: its page opens there, then the status is waited for. */
internal class SbpPaymentFlow(private val context: Context, private val navigator: Navigator, val logger: CrashReporter) {
    fun payInBankApp(bankApp: BankApp, paymentUrl: Url, purchaseId: PurchaseId) {
        // The intent targets only the chosen bank's package. NEW_TASK lets startActivity run from
        // a context that is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl.value))
            .setPackage(bankApp.packageName.value)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The check runs before startActivity. A missing app raises BankAppNotFoundException with
        // the bank's name and the URL's scheme, which is empty when the URL has none.
        if (!PackageInstallChecker(context).isPackageInstalled(bankApp.packageName).isPackageInstalled) {
            throw BankAppNotFoundException(bankApp.name, intent.scheme.orEmpty())
        }
        context.startActivity(intent)
        // Reached only after startActivity returns; if it throws, no navigation happens.
        navigator.openPayment(purchaseId)
    }
}

internal class BankAppsSuccessObserver(private val viewModel: BankAppsViewModel) : (ArrayList<BankApp>) -> Unit {
    override fun invoke(bankApps: ArrayList<BankApp>) {
        // Success publishes the loaded list as the Content state.
        viewModel.stateSubject.value = BankAppsState.Content(bankApps)
    }
}

internal class BankAppsErrorObserver(private val viewModel: BankAppsViewModel) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // The Failure state is set before handleError runs, so the screen's state changes whatever
        // handleError does with the error.
        viewModel.stateSubject.value = BankAppsState.Failure
        viewModel.handleError(error)
    }
}

/** The bank app chooser of an SBP payment: the payment page at [paymentUrl] opens in the app chosen. */
internal class BankAppsFragment : Fragment(R.layout.sdk_pay_bank_apps_fragment) {

    /**
     * Read from the arguments on each access. A fragment made without newInstance has no
     * arguments, and requireArguments throws.
     */
    private val purchaseId: PurchaseId
        @Suppress("DEPRECATION")
        get() = requireArguments().getSerializable(PURCHASE_ID) as PurchaseId

    /**
     * The factory builds the view model with this fragment's purchase id. viewModels keeps one
     * instance across configuration changes, so the factory runs only when none exists yet.
     */
    private val viewModel: BankAppsViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = BankAppsViewModel(purchaseId) as T
        }
    }
    private var disposable: Disposable? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("DEPRECATION")
        val paymentUrl = requireArguments().getSerializable(PAYMENT_URL) as Url
        val list = view.findViewById<RecyclerView>(R.id.sdk_pay_bank_apps_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // Only Content states set an adapter, and each one replaces the adapter with one over its
        // list. Other states leave the list as it is.
        disposable = viewModel.state.observe().subscribe { state ->
            if (state is BankAppsState.Content) {
                list.adapter = Adapter(state.bankApps) { item -> viewModel.payInBankApp(item.bankApp, paymentUrl) }
            }
        }
    }

    override fun onDestroyView() {
        // Disposing stops state updates from reaching a list whose view is going away;
        // onViewCreated subscribes again when the view is made anew.
        disposable?.dispose()
        super.onDestroyView()
    }

    private class Adapter(private val bankApps: List<BankApp>, private val onClick: (BankAppItem) -> Unit) :
        RecyclerView.Adapter<BankAppViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BankAppViewHolder(parent, onClick)

        /**
         * Each bind wraps the bank in a new BankAppItem, which the holder and the click callback
         * receive.
         */
        override fun onBindViewHolder(holder: BankAppViewHolder, position: Int) = holder.bind(BankAppItem(bankApps[position]))

        override fun getItemCount() = bankApps.size
    }

    companion object {
        private const val PURCHASE_ID = "purchaseId"
        private const val PAYMENT_URL = "paymentUrl"

        /**
         * The keys match those that the purchaseId getter and onViewCreated read back with
         * getSerializable.
         */
        fun newInstance(purchaseId: PurchaseId, paymentUrl: Url) = BankAppsFragment().apply {
            arguments = bundleOf(PURCHASE_ID to purchaseId, PAYMENT_URL to paymentUrl)
        }
    }
}
