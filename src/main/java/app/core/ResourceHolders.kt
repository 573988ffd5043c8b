/*
 * Collects the policy dialogs' resource ids into objects grouped by resource kind. Each property
 * is a val read from R once, when its object is first used.
 */
package app.core

import com.ixtafen.tattoo.R

/**
 * ConsentDialog uses the Cn dialog layout for area 1 and the other dialog layout for every other
 * area.
 */
object LayoutIds {
    val policyDialog = R.layout.policy_consent_dialog
    val policyDialogCn = R.layout.policy_consent_dialog_cn
    val publishAreaDialog = R.layout.policy_publish_area_dialog
    val toastText = R.layout.policy_toast_text
}

/**
 * Ids looked up inside those layouts. The OnLeft placement needs agree and disagree to sit in a
 * ConstraintLayout.
 */
object ViewIds {
    val agree = R.id.policy_agree
    val disagree = R.id.policy_disagree
    val content = R.id.policy_content
    val scroll = R.id.policy_scroll
    val bottomAnchor = R.id.policy_bottom_anchor
    val checkbox = R.id.policy_checkbox
    val checkboxText = R.id.policy_checkbox_text
    val checkboxHint = R.id.policy_checkbox_hint
    val titleView = R.id.policy_area_title
    val descriptionView = R.id.policy_area_description
    val leftButton = R.id.policy_area_left
    val closeButton = R.id.policy_area_close
}

/**
 * Both properties name the same style, so either id gives the same dialog theme.
 */
object ThemeIds {
    val policyDialog = R.style.policy_dialog_theme
    val dialog = R.style.policy_dialog_theme
}

/**
 * ConsentDialog shows policyContentCn for area 1 and policyContent for other areas.
 */
object StringIds {
    val policyContent = R.string.policy_content
    val policyContentCn = R.string.policy_content_cn
    val policyCheckboxText = R.string.policy_checkbox_text
    val policyCheckHint = R.string.policy_check_hint
    val policyDisagreeHint = R.string.policy_disagree_hint
    val titleDomestic = R.string.policy_area_title_domestic
    val titleOverseas = R.string.policy_area_title_overseas
    val descriptionDomestic = R.string.policy_area_description_domestic
    val descriptionOverseas = R.string.policy_area_description_overseas
    val leftDomestic = R.string.policy_area_left_domestic
    val leftOverseas = R.string.policy_area_left_overseas
    val rightDomestic = R.string.policy_area_right_domestic
    val rightOverseas = R.string.policy_area_right_overseas
}

object DrawableIds {
    val disagreeButtonBackground = R.drawable.policy_disagree_button_background
}

/**
 * ConsentDialog reads dialogWidth when it measures the landscape scroll height.
 */
object DimenIds {
    val dialogWidth = R.dimen.policy_dialog_width
    val dialogWidthPortrait = R.dimen.policy_dialog_width_portrait
}
