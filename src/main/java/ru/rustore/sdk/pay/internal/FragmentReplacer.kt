/*
 * Swaps the pay container's content for the given fragment. Applied to a transaction, it sets
 * enter and exit animations and then replaces whatever fragment occupies that container under the
 * tag "bi".
 */
package ru.rustore.sdk.pay.internal

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import ru.rustore.sdk.pay.R

internal class FragmentReplacer(
    val fragment: Fragment
) : (FragmentTransaction) -> Unit {

    override fun invoke(transaction: FragmentTransaction) {
        with(transaction) {
            // The four ids are the enter, exit, pop-enter and pop-exit animations, and they must
            // be set before replace so that they apply to it.
            setCustomAnimations(
                R.anim.sdk_pay_anim_fade_in_move_up,
                R.anim.sdk_pay_anim_fade_out,
                R.anim.sdk_pay_anim_fade_out,
                R.anim.sdk_pay_anim_fade_out
            )
            replace(R.id.sdk_pay_pay_container, fragment, "bi")
        }
    }
}
