/*
 * Builds the consent UI objects. createPlatform returns the UMP-based controller, and
 * createBottomSheet assembles a Material bottom sheet dialog only through reflection, so those
 * classes are looked up at call time.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.velvovik.sdk.android.R

internal object ConsentDialogFactory {

    fun createPlatform(context: Context): ConsentFlow2 {
        return UmpConsentController(context)
    }

    fun createBottomSheet(activity: Activity): Dialog {
        // Class.forName throws when the class is absent, and no reflective failure here is caught,
        // so the caller receives the exception.
        val bottomSheetDialogClass = Class.forName(
            "com.google.android.material.bottomsheet.BottomSheetDialog"
        )
        val dialog = bottomSheetDialogClass
            .getConstructor(Context::class.java)
            .newInstance(activity) as Dialog
        // getMethod matches exact parameter types, so the primitive boolean and int classes are
        // required to find these setters.
        val booleanParam = Boolean::class.javaPrimitiveType
        bottomSheetDialogClass
            .getMethod("setCancelable", booleanParam)
            .invoke(dialog, false)
        bottomSheetDialogClass
            .getMethod("setDismissWithAnimation", booleanParam)
            .invoke(dialog, true)
        val intParam = Int::class.javaPrimitiveType
        bottomSheetDialogClass
            .getMethod("setContentView", intParam)
            .invoke(dialog, R.layout.cas_consent_layout)

        val behavior = bottomSheetDialogClass
            .getMethod("getBehavior")
            .invoke(dialog)
        // The behavior's setters are resolved on its runtime class. Dragging is turned off and
        // state value 3 is requested.
        val sheetBehaviorClass: Class<*> = behavior.javaClass

        /*	par1 flag True to enable dragging, false to disable it */
        sheetBehaviorClass
            .getMethod("setDraggable", booleanParam)
            .invoke(behavior, false)

        /*	par1 state one of [STATE_COLLAPSED], [STATE_EXPANDED], [STATE_HIDDEN], or [STATE_SETTLING] */
        sheetBehaviorClass
            .getMethod("setState", intParam)
            .invoke(behavior, 3)

        return dialog
    }
}
