/*
 * Builds and shows a dark-styled form dialog for creating or editing a project's four text values,
 * and hands the entered values to a callback. The show method assembles a vertical layout inside a
 * ScrollView. A local field helper appends a label and an input to that shared layout, so the
 * fields appear in the order they are created. Existing project values prefill the inputs, and a
 * null project switches the title and positive-button text to the create wording. The positive
 * button's click handler is attached only after the dialog is shown, so a blank name keeps the
 * dialog open with an error, while a valid entry calls onSave and then dismisses.
 */
package com.example.minimalcamerarecorder

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object ProjectInfoDialog {
    /**
     * When produced by show, name is trimmed and non-blank, while city, site and owner are passed
     * exactly as typed, untrimmed and possibly empty.
     */
    data class Values(
        val name: String,
        val city: String,
        val site: String,
        val owner: String
    )

    fun show(
        activity: Activity,
        project: ProjectStore.Project? = null,
        onSave: (Values) -> Unit
    ) {
        val density = activity.resources.displayMetrics.density
        /**
         * Converts dp to pixels by truncating. For example, at density 2.75, dp(24) gives 66.
         */
        fun dp(value: Int) = (value * density).toInt()

        /**
         * Returns a rounded rectangle in the fill color. A 1dp border is added only when a stroke
         * color is given.
         */
        fun background(fill: Int, radius: Int, stroke: Int? = null): GradientDrawable {
            return GradientDrawable().apply {
                setColor(fill)
                cornerRadius = dp(radius).toFloat()
                stroke?.let { setStroke(dp(1), it) }
            }
        }

        val page = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(18), dp(24), dp(12))
            // Uses the same fill, radius and stroke as the window background set in the show
            // listener, so the page and the window edges match.
            background = background(0xFF171A20.toInt(), 24, 0xFF353C48.toInt())
        }

        TextView(activity).apply {
            text = if (project == null) "新建留档项目" else "编辑项目资料"
            textSize = 22f
            setTextColor(Color.WHITE)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(0, dp(8), 0, dp(6))
            page.addView(this)
        }

        TextView(activity).apply {
            text = "资料只保存在本机，并会自动写入交付压缩包。"
            textSize = 13f
            setTextColor(0xFFB6BECA.toInt())
            setPadding(0, 0, 0, dp(10))
            page.addView(this)
        }

        /**
         * Adds a label, with " *" when required, followed by a fixed-height input to page. It
         * returns the input so the click handler can read its text later.
         */
        fun field(label: String, value: String, required: Boolean = false): EditText {
            TextView(activity).apply {
                text = label + if (required) " *" else ""
                textSize = 13f
                setTextColor(0xFFD6DCE5.toInt())
                setPadding(0, dp(9), 0, dp(4))
                page.addView(this)
            }
            val input = EditText(activity).apply {
                setText(value)
                hint = "请输入$label"
                textSize = 15f
                setTextColor(Color.WHITE)
                setHintTextColor(0xFF778291.toInt())
                setSingleLine(true)
                inputType = InputType.TYPE_CLASS_TEXT
                // Vertical padding is zero because the input's height is fixed at 48dp by its
                // layout params.
                setPadding(dp(12), 0, dp(12), 0)
                background = background(0xFF0E1116.toInt(), 12, 0xFF3A4351.toInt())
            }
            page.addView(input, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48)
            ))
            return input
        }

        /**
         * orEmpty turns a missing project into empty text, so the same call serves both the create
         * and the edit case.
         */
        val nameField = field("项目名称", project?.name.orEmpty(), required = true)
        val cityField = field("城市", project?.city.orEmpty())
        val siteField = field("场地 / 商场", project?.site.orEmpty())
        val ownerField = field("现场负责人", project?.owner.orEmpty())

        /**
         * The positive listener is null here because a listener given to the builder makes
         * AlertDialog dismiss on every click, which would bypass the name check.
         */
        val dialog = AlertDialog.Builder(activity)
            .setView(ScrollView(activity).apply { addView(page) })
            .setNegativeButton("取消", null)
            .setPositiveButton(if (project == null) "创建项目" else "保存修改", null)
            .create()

        /**
         * The dialog's buttons exist only once it is shown, so they are styled and wired inside
         * this listener.
         */
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                setTextColor(0xFFE83B2B.toInt())
                setOnClickListener {
                    // Only the name is trimmed, so a whitespace-only name counts as blank and is
                    // rejected.
                    val name = nameField.text.toString().trim()
                    if (name.isBlank()) {
                        nameField.error = "请输入项目名称"
                        return@setOnClickListener
                    }
                    onSave(
                        Values(
                            name = name,
                            city = cityField.text.toString(),
                            site = siteField.text.toString(),
                            owner = ownerField.text.toString()
                        )
                    )
                    // Dismiss runs after onSave, so if the callback throws, the dialog stays open.
                    dialog.dismiss()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFD6DCE5.toInt())
            dialog.window?.apply {
                setBackgroundDrawable(background(0xFF171A20.toInt(), 24, 0xFF353C48.toInt()))
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                val attrs = attributes
                // Sets the width to 90% of the screen width, for example 972 px on a 1080 px
                // screen.
                attrs.width = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
                attrs.height = WindowManager.LayoutParams.WRAP_CONTENT
                attrs.dimAmount = 0.72f
                attrs.gravity = Gravity.CENTER
                attributes = attrs
                // The dialog starts invisible at 94% scale, then fades and grows to full size over
                // 240 ms, slowing as it ends.
                decorView.alpha = 0f
                decorView.scaleX = 0.94f
                decorView.scaleY = 0.94f
                decorView.animate().alpha(1f).scaleX(1f).scaleY(1f)
                    .setDuration(240).setInterpolator(DecelerateInterpolator()).start()
            }
        }
        /**
         * Showing the dialog fires the OnShowListener above, which finishes the styling and
         * wiring.
         */
        dialog.show()
    }
}
