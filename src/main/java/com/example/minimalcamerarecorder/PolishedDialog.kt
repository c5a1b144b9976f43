/*
 * Builds and shows a dark, rounded modal card entirely in code, with a title, an optional message,
 * an optional single-line text field and a vertical column of action buttons. show creates the
 * views, wires each button to its Action callback (passing the dialog and the field, or null),
 * sizes the window, and, once the dialog appears, animates the card in and focuses the field. The
 * dialog is already showing when show returns, and the returned reference lets callers dismiss it
 * later.
 */
package com.example.minimalcamerarecorder

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

object PolishedDialog {
    /**
     * In every color choice, primary is checked before destructive, so a primary action is styled
     * as primary even when it is also marked destructive. Setting dismissAfterClick to false keeps
     * the dialog open after onClick, for example while input is being checked.
     */
    data class Action(
        val label: String,
        val primary: Boolean = false,
        val destructive: Boolean = false,
        val dismissAfterClick: Boolean = true,
        val onClick: (Dialog, EditText?) -> Unit = { _, _ -> }
    )

    fun show(
        context: Context,
        title: String,
        message: String? = null,
        actions: List<Action>,
        inputText: String? = null,
        inputHint: String? = null,
        cancelable: Boolean = true
    ): Dialog {
        val density = context.resources.displayMetrics.density
        // The result is truncated, not rounded: at density 2.75, dp(9) gives 24.75, which becomes
        // 24 px.
        fun dp(value: Int) = (value * density).toInt()

        // The border is always 1 dp wide. Passing a null stroke draws no border.
        fun background(fill: Int, radius: Int, stroke: Int? = null) =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(fill)
                cornerRadius = dp(radius).toFloat()
                if (stroke != null) setStroke(dp(1), stroke)
            }

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(cancelable)
        // The one flag controls both cancelling with the back button and cancelling by touching
        // outside the dialog.
        dialog.setCanceledOnTouchOutside(cancelable)

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(23), dp(24), dp(20))
            background = background(0xFF171A20.toInt(), 24, 0xFF353C48.toInt())
            elevation = dp(18).toFloat()
        }

        card.addView(TextView(context).apply {
            text = title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 21f)
            setTextColor(Color.WHITE)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // A null or blank message adds no view, so the title sits directly above the field or the
        // buttons.
        if (!message.isNullOrBlank()) {
            card.addView(TextView(context).apply {
                text = message
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f)
                setTextColor(0xFFB6BECA.toInt())
                setLineSpacing(dp(3).toFloat(), 1f)
                setPadding(0, dp(12), 0, 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        var inputView: EditText? = null
        // The field is created when either inputText or inputHint is non-null. A hint with a null
        // inputText gives an empty field.
        if (inputText != null || inputHint != null) {
            inputView = EditText(context).apply {
                setText(inputText ?: "")
                hint = inputHint ?: ""
                setHintTextColor(0xFF778291.toInt())
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setSingleLine(true)
                setPadding(dp(14), 0, dp(14), 0)
                background = background(0xFF0E1116.toInt(), 13, 0xFF3A4351.toInt())
                // This places the cursor after any prefilled text.
                if (text.isNotEmpty()) setSelection(text.length)
            }
            card.addView(inputView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
                topMargin = dp(18)
            })
        }

        val actionColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(18), 0, 0)
        }
        // index is used only to add a 9 dp gap above every button except the first.
        actions.forEachIndexed { index, action ->
            actionColumn.addView(TextView(context).apply {
                text = action.label
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setTextColor(
                    when {
                        action.primary -> Color.WHITE
                        action.destructive -> 0xFFFF776F.toInt()
                        else -> 0xFFD6DCE5.toInt()
                    }
                )
                background = background(
                    fill = when {
                        action.primary -> 0xFFE03C31.toInt()
                        action.destructive -> 0xFF2A1A1C.toInt()
                        else -> 0xFF252A33.toInt()
                    },
                    radius = 13,
                    stroke = when {
                        action.primary -> 0xFFFF7067.toInt()
                        action.destructive -> 0xFF633036.toInt()
                        else -> 0xFF3B4350.toInt()
                    }
                )
                // onClick runs before the dismiss check. The isShowing test skips dismissing a
                // dialog that the callback has already dismissed.
                setOnClickListener {
                    action.onClick(dialog, inputView)
                    if (action.dismissAfterClick && dialog.isShowing) dialog.dismiss()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)).apply {
                if (index > 0) topMargin = dp(9)
            })
        }
        // When the list is empty, the column is built but never attached. The dialog can then be
        // closed only by cancelling, if cancelable is true, or through the returned reference.
        if (actions.isNotEmpty()) {
            card.addView(actionColumn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun configureWindow() {
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                attributes = attributes.also {
                    // The window is 88% of the screen width: on a 1080 px screen, 1080 × 0.88 =
                    // 950.4, which becomes 950 px.
                    it.width = (context.resources.displayMetrics.widthPixels * 0.88f).toInt()
                    it.height = WindowManager.LayoutParams.WRAP_CONTENT
                    it.dimAmount = 0.72f
                    it.gravity = Gravity.CENTER
                }
            }
        }

        dialog.setContentView(card)
        // The window settings are applied here and again in the show listener, so they are in
        // place both before and after the window appears.
        configureWindow()
        dialog.setOnShowListener {
            configureWindow()
            // The card starts transparent, at 93% scale and 18 dp lower, then eases to its resting
            // state over 260 ms.
            card.alpha = 0f
            card.scaleX = 0.93f
            card.scaleY = 0.93f
            card.translationY = dp(18).toFloat()
            card.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setDuration(260L)
                .setInterpolator(DecelerateInterpolator())
                .start()
            inputView?.requestFocus()
            // The soft keyboard is requested only when a text field exists.
            if (inputView != null) dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
        // show is called after the listener is set, so the listener runs for this display.
        dialog.show()
        return dialog
    }
}
