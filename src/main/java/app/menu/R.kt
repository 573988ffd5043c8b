package app.menu

/**
 * The resources MenuFragment names, mapped to the app's resources.
 */
object R {
    object id {
        val payButton = com.ixtafen.tattoo.R.id.pay_button
        val consumeButton = com.ixtafen.tattoo.R.id.consume_button
        val aboutButton = com.ixtafen.tattoo.R.id.about_button
        val feedbackButton = com.ixtafen.tattoo.R.id.feedback_button
        val tutorialButton = com.ixtafen.tattoo.R.id.tutorial_button
        val termsButton = com.ixtafen.tattoo.R.id.terms_button
        val privacyButton = com.ixtafen.tattoo.R.id.privacy_button
        val toolbar = com.ixtafen.tattoo.R.id.toolbar
    }

    object layout {
        val menuLayout = com.ixtafen.tattoo.R.layout.fragment_menu
    }

    object string {
        val appName = com.ixtafen.tattoo.R.string.app_name
    }
}
