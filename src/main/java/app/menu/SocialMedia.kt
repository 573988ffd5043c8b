/*
 * Share targets; shareTo pins its intent to packageName for every target but COMMON.
 */
package app.menu

/**
 * Share targets: an app pinned by its package, or COMMON for the system chooser.
 */
enum class SocialMedia(val packageName: String) {
    INSTAGRAM("com.instagram.android"),
    COMMON(""),
}
