package ru.rustore.sdk.pay.internal.presentation.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** The pay sheet's on/off switch; its listener hears the user's toggles. */
internal class SdkPaySwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwitchCompat(context, attrs) {

    fun setListener(listener: ((Boolean) -> Unit)?) {
        // Passing null removes the listener. CompoundButton fires this on every change of checked
        // state, including setChecked called from code.
        setOnCheckedChangeListener(listener?.let { onToggle -> OnCheckedChangeListener { _, checked -> onToggle(checked) } })
    }
}
