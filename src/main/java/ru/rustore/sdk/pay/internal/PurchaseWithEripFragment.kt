/*
 * Shows a purchase summary screen with a product or app icon, title and subtitle, a logo and an
 * optional user block. The view model is built lazily from a PurchaseId read from the fragment
 * arguments. onViewCreated first stores the view references, then subscribes to the view model's
 * state stream. Each emitted state rewrites those views. The subscription lasts from onViewCreated
 * until onDestroyView disposes it.
 */
package ru.rustore.sdk.pay.internal

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.observable.subscribe

internal class PurchaseWithEripFragment : Fragment(R.layout.sdk_pay_purchase_with_erip_fragment) {

    /**
     * The factory runs on first access, which is the subscribe call in onViewCreated.
     * requireArguments throws if there are no arguments, and a missing or wrongly typed
     * "purchaseId" throws IllegalArgumentException.
     */
    private val viewModel: PurchaseDetailsViewModel by viewModels {
        @Suppress("DEPRECATION")
        val bundle: Bundle = requireArguments()
        // API 33 and above use the typed overload. Older levels use the untyped call with a safe
        // cast, so a value of another type becomes null rather than a ClassCastException.
        val purchaseId: PurchaseId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable("purchaseId", PurchaseId::class.java)
        } else {
            bundle.getSerializable("purchaseId") as? PurchaseId
        } ?: throw IllegalArgumentException("Required value was null.")
        PurchaseDetailsViewModelFactory(purchaseId)
    }

    /**
     * Kept so onDestroyView can stop state updates from reaching the views of a destroyed layout.
     */
    private var stateSubscription: Disposable? = null

    private var productImage: ImageView? = null
    private var productTitle: TextView? = null
    private var productSubtitle: TextView? = null

    private var rustoreLogo: ImageView? = null

    private var userInfo: LinearLayout? = null
    private var userName: TextView? = null
    private var userAvatar: ImageView? = null

    override fun onDestroyView() {
        super.onDestroyView()
        stateSubscription?.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        productImage = view.findViewById(R.id.sdk_pay_product_image)
        productTitle = view.findViewById(R.id.sdk_pay_product_title)
        productSubtitle = view.findViewById(R.id.sdk_pay_product_subtitle)

        rustoreLogo = view.findViewById(R.id.sdk_pay_rustore_logo)

        userInfo = view.findViewById(R.id.sdk_pay_user_info)
        // Name and avatar are looked up inside the user container. If that container is absent,
        // both stay null and their updates are skipped.
        userName = userInfo?.findViewById(R.id.sdk_pay_user_name)
        userAvatar = userInfo?.findViewById(R.id.sdk_pay_user_avatar)

        // The Loading branch changes nothing, so whatever the views last showed stays on screen
        // until a Product or Application state arrives.
        stateSubscription = viewModel.state.observe().subscribe { t: PurchaseScreenState ->
            when (t) {
                is PurchaseScreenState.Loading -> {}
                is PurchaseScreenState.Product -> {
                    val purchaseDetails: ProductInfo = t.purchase.purchaseInfo
                    val userProfile: UserInfo? = t.user

                    // Only the Product state can hide the logo, through its hidden flag. The
                    // Application state always shows it.
                    rustoreLogo?.visibility =
                        if (t.hidden) View.GONE else View.VISIBLE

                    productImage?.let {
                        ImageLoader.load(
                            imageView = it,
                            url = purchaseDetails.icon.value,
                            placeholder = R.drawable.sdk_pay_ic_product_image_placeholder,
                            radius = resources.getDimension(R.dimen.sdk_pay_bottom_sheet_image_product_radius)
                        )
                    }
                    productTitle?.text = purchaseDetails.title.value
                    // This when covers both ProductInfo cases. A subscription puts its amountLabel
                    // into the subtitle format string, while a one-time product gets fixed text.
                    productSubtitle?.text = when (purchaseDetails) {
                        is ProductInfo.ProductDetails -> getString(R.string.sdk_pay_product_purchase_subtitle)
                        is ProductInfo.SubscriptionDetails -> getString(R.string.sdk_pay_subscription_purchase_subtitle, purchaseDetails.amountLabel.value)
                    }

                    // The avatar is loaded only when avatarUrl is non-null. Otherwise the avatar
                    // view keeps whatever it showed before. The container is shown whenever a user
                    // is present.
                    userProfile?.let {
                        userName?.text = it.name
                        it.avatarUrl?.let { url ->
                            userAvatar?.let { imageView ->
                                ImageLoader.load(
                                    imageView = imageView,
                                    url = url.value,
                                    placeholder = R.drawable.sdk_pay_no_user_avatar,
                                )
                            }
                        }
                        userInfo?.visibility = View.VISIBLE
                    } ?: run {
                        userInfo?.visibility = View.GONE
                    }
                }
                is PurchaseScreenState.Application -> {
                    // This branch never touches userInfo, so its visibility stays as the layout or
                    // an earlier Product state left it.
                    val applicationDetails: ApplicationDetails = t.purchase.applicationDetails

                    rustoreLogo?.visibility = View.VISIBLE

                    productImage?.let {
                        ImageLoader.load(
                            imageView = it,
                            url = applicationDetails.icon.value,
                            placeholder = R.drawable.sdk_pay_ic_product_image_placeholder,
                            radius = resources.getDimension(R.dimen.sdk_pay_bottom_sheet_image_product_radius)
                        )
                    }
                    productTitle?.text = applicationDetails.title.value
                    productSubtitle?.text = getString(R.string.sdk_pay_application_purchase_subtitle)
                }
            }
        }
    }
}
