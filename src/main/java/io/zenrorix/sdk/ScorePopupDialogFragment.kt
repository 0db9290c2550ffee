package io.zenrorix.sdk

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows a 1 to 10 scale. A tap submits the score at once, then switches to a feedback field, and
 * Submit reports the score and text through didSelectScore.
 */
class ScorePopupDialogFragment : DialogFragment() {

    // Callback: Called when user finishes (passes score and feedback)
    var didSelectScore: ((score: Int, feedback: String) -> Unit)? = null

    /**
     * Stays null until a score button is tapped.
     */
    private var selectedScore: Int? = null
    private var scoreJob: Job? = null
    private var themeColor: Int = Color.parseColor("#3baad9") // Default blue

    // Inflate View
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Remove Default Title and Background
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // attachToRoot is false because DialogFragment attaches the returned view itself.
        return inflater.inflate(R.layout.layout_score_popup, container, false)
    }

    // Configure Dimensions (Device Width - 48dp)
    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return

        // Calculate padding: 24dp on left + 24dp on right = 48dp total
        // We use 24dp as the inset in the Drawable
        val insetPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics
        ).toInt()

        // Transparent background inset on both sides
        val insetDrawable = InsetDrawable(ColorDrawable(Color.TRANSPARENT), insetPx, 0, insetPx, 0)
        // This replaces the transparent background set in onCreateView. With MATCH_PARENT width, a
        // 360dp screen shows a 312dp dialog.
        window.setBackgroundDrawable(insetDrawable)

        // Set Dimensions (Use MATCH_PARENT width so the Inset shrinks it correctly)
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(Gravity.CENTER)
    }

    // Setup Logic
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Useful references
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
        val submitButton = view.findViewById<Button>(R.id.submitButton)

        // --- Apply Dynamic Colors & Text ---
        val config = GrowthConfig.initResponse?.nps

        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so a
        // malformed buttoncolor keeps the default color.
        try {
            themeColor = Color.parseColor(config?.buttoncolor ?: "#3baad9")
        } catch (e: IllegalArgumentException) {
        }

        // displayQuestion is already URL-decoded, so a "+" here is a real plus sign.
        val question = config?.displayQuestion ?: "How likely are you to recommend us?"
        titleLabel.text = question

        val notLikelyLabel = view.findViewById<TextView>(R.id.notLikelyLabel)
        notLikelyLabel.text = config?.scaletags?.notlikely ?: "Not Likely"

        val likelyLabel = view.findViewById<TextView>(R.id.likelyLabel)
        likelyLabel.text = config?.scaletags?.likely ?: "Very Likely"

        // Setup Scores (Inner Method)
        setupScores(view)

        // Close Button
        val closeButton = view.findViewById<Button>(R.id.closeButton)
        closeButton.setOnClickListener { dismiss() }

        // setBackgroundColor replaces the button's whole background drawable with a flat color.
        submitButton.setBackgroundColor(themeColor)

        submitButton.setOnClickListener {
            val feedbackText = view.findViewById<EditText>(R.id.feedbackTextView).text.toString()
            // Reports 0 when no score was tapped.
            didSelectScore?.invoke(selectedScore ?: 0, feedbackText)
            dismiss()
        }
    }

    // Background drawable of a score button for the given state and shape
    private fun getScoreButtonDrawable(isSelected: Boolean, shapeStyle: String): GradientDrawable {
        // Unknown shape names get square corners. The 1dp stroke is the theme color in every
        // state.
        return GradientDrawable().apply {
            // Fill Color (If selected, filled with Theme; else Transparent)
            if (isSelected) {
                setColor(themeColor)
            } else {
                setColor(Color.TRANSPARENT)
            }

            // Border Color (Always Theme Color)
            setStroke(1.dpToPx(), themeColor)

            // Shape / Corner Radius
            when (shapeStyle.lowercase()) {
                "circle" -> cornerRadius = 1000f // High number creates a perfect circle
                "square" -> cornerRadius = 0f
                "rounded" -> cornerRadius = 6.dpToPx().toFloat()
                else -> cornerRadius = 0f
            }
        }
    }

    private fun setupScores(view: View) {
        val scoreContainer = view.findViewById<LinearLayout>(R.id.scoresContainer)
        scoreContainer.removeAllViews() // Clear existing

        val customFont: Typeface? = ResourcesCompat.getFont(requireContext(), R.font.inter_font_family)

        val shapeStyle = GrowthConfig.initResponse?.nps?.buttonshape?.lowercase() ?: "circle"

        // Force the container to a fixed height of 40dp
        val containerParams = scoreContainer.layoutParams
        // The params object is changed in place, and the new height applies on the container's
        // next layout pass. The 36dp buttons leave 4dp spare.
        containerParams.height = 40.dpToPx()

        // Loop 1 to 10
        for (i in 1..10) {

            // Create Themed Button
            val contextThemeWrapper = ContextThemeWrapper(context, androidx.appcompat.R.style.Widget_AppCompat_Button_Borderless)
            // A defStyleAttr of 0 skips the theme's buttonStyle, so the look comes from the
            // settings below.
            val btn = Button(contextThemeWrapper, null, 0)

            // Layout Params: Width shared equally (weight 1), 36dp Height
            val params = LinearLayout.LayoutParams(
                0,
                36.dpToPx(),
                1.0f,
            )
            // These margins are raw pixels, not dp.
            params.setMargins(4, 0, 4, 0)
            btn.layoutParams = params

            // Text Styling
            btn.text = i.toString()
            btn.typeface = customFont
            btn.textSize = 14f // Smaller text size for the smaller button
            // Zero padding and zero minimum sizes let the label fit inside a 36dp-tall button that
            // shares the row with nine others.
            btn.setPadding(0,0,0,0) // Remove internal padding so text centers perfectly
            btn.includeFontPadding = false
            btn.minHeight = 0
            btn.minWidth = 0

            // Store score in tag
            btn.tag = i

            // The tag holds the score from 1 to 10 as an Int, and onScoreTapped casts it back.
            btn.background = getScoreButtonDrawable(false, shapeStyle)
            btn.setTextColor(themeColor)

            // Set Listener
            btn.setOnClickListener { clickedBtn ->
                onScoreTapped(clickedBtn as Button, scoreContainer)
            }

            // Buttons are added in score order, so child index i holds score i + 1.
            scoreContainer.addView(btn)
        }
    }

    private fun onScoreTapped(selectedBtn: Button, container: LinearLayout) {
        val score = selectedBtn.tag as Int
        selectedScore = score

        val shapeStyle = GrowthConfig.initResponse?.nps?.buttonshape?.lowercase() ?: "circle"

        // Update Visuals (Fill buttons up to selected score)
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i) as Button
            // Fills every button up to and including the tapped one. Tapping 7 fills 1 to 7 and
            // leaves 8 to 10 outlined.
            val isSelected = (child.tag as Int) <= score

            // Update Drawable instead of Color
            child.background = getScoreButtonDrawable(isSelected, shapeStyle)

            // Update Text Color (White if selected, Theme if not)
            child.setTextColor(if (isSelected) Color.WHITE else themeColor)
        }

        // Submit the score and switch to Feedback UI after delay; a newer tap replaces a pending one
        scoreJob?.cancel()
        scoreJob = lifecycleScope.launch {
            // The 300 ms pause lets the filled selection show before the view switches. The
            // coroutine is cancelled when the fragment is destroyed.
            delay(300)

            // The score is sent now with null feedback. The feedback text only goes out later
            // through didSelectScore.
            SubmitAPI.submitSurvey(score, null)

            val view = requireView() // Get current view
            showFeedbackUI(view)
        }
    }

    // --- Helpers ---
    private fun Int.dpToPx(): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), resources.displayMetrics
    ).toInt()

    /**
     * Feedback UI
     */
    fun showFeedbackUI(view: View) {
        // Hide score buttons, labels, and footer
        view.findViewById<LinearLayout>(R.id.scoresContainer).visibility = View.GONE
        view.findViewById<RelativeLayout>(R.id.legendContainer).visibility = View.GONE
        view.findViewById<TextView>(R.id.footerLabel).visibility = View.GONE

        // Prepare Title for Feedback State
        val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
        val feedback = GrowthConfig.initResponse?.nps?.feedbackquestion ?: "Any feedback for us?"
        titleLabel.text = feedback
        // Left-aligned for the feedback state. The score state keeps the gravity set in the
        // layout.
        titleLabel.gravity = Gravity.START

        // Show the TextField and Submit Button
        view.findViewById<EditText>(R.id.feedbackTextView).apply {
            visibility = View.VISIBLE
            requestFocus()
        }
        view.findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
    }
}
