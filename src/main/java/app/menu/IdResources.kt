/*
 * Gathers the app's generated resource ids into named objects, so screens refer to them without
 * importing the R class. Each object reads its values from R when it is first used, and they never
 * change.
 */
package app.menu

import com.ixtafen.tattoo.R

/**
 * View and menu item ids used by the screens, mapped to the app's resources.
 */
object IdResources {
    val navTattoo = R.id.nav_tattoo
    val navWorks = R.id.nav_works
    val navMenu = R.id.nav_menu
    val fragmentContainer = R.id.fragment_container
    val bannerContainer = R.id.banner_container
    /**
     * Returned by BaseShareActivity as its bannerViewId.
     */
    val bannerView = R.id.banner_view
    val tattooBanner = R.id.tattoo_banner
    val detailBanner = R.id.detail_banner
    val btnBack = R.id.btn_back
    val btnPay = R.id.btn_pay
    val btnRate = R.id.btn_rate
    val rateHint = R.id.rate_hint
    val starGroup = R.id.star_group
    val starPointer = R.id.star_pointer
    /**
     * saveButton, instagramButton and shareButton are the ids BaseShareActivity routes its clicks
     * by.
     */
    val saveButton = R.id.save_button
    val instagramButton = R.id.instagram_button
    val shareButton = R.id.share_button
    val shareItem = R.id.share_item
    val snap = R.id.snap
    val switchCamera = R.id.switch_camera
    val toggleAr = R.id.toggle_ar
    val tutorial = R.id.tutorial
    val startCamera = R.id.start_camera
    val feedback = R.id.feedback
    val back = R.id.back
    val close = R.id.close
    val pay = R.id.pay
    val lock = R.id.lock
    val image = R.id.image
    val highlight = R.id.highlight
}

/**
 * Layout resources for screens, dialogs and list items.
 */
object LayoutIds {
    val activityAbout = R.layout.activity_about
    val dialogPay = R.layout.dialog_pay
    val dialogRate = R.layout.dialog_rate
    val itemTattoo = R.layout.item_tattoo
    val itemWork = R.layout.item_work
    val nativeAd = R.layout.native_ad
    val splash = R.layout.splash
}

/**
 * String resources; appNotInstalled is formatted with a share target's name.
 */
object StringIds {
    val appNotInstalled = R.string.app_not_installed
    /**
     * Built into the content URI of a shared image, so it must equal the file provider's
     * authority.
     */
    val fileProviderAuthority = R.string.file_provider_authority
    val imageSaved = R.string.image_saved
    val shareChooserTitle = R.string.share_chooser_title
    val loadFailed = R.string.load_failed
    val markNotDetected = R.string.mark_not_detected
    val snapshotTitle = R.string.snapshot_title
    val tattoos = R.string.tattoos
    val works = R.string.works
}

/**
 * backIcon and navigationBack point to the same drawable.
 */
object DrawableIds {
    val backIcon = R.drawable.back_icon
    val navigationBack = R.drawable.back_icon
}

/**
 * Menu resources.
 */
object MenuIds {
    val shareMenu = R.menu.share
    val tattoo = R.menu.tattoo
    val tattoos = R.menu.tattoos
}

object RawIds {
    /**
     * The video played by the tutorial.
     */
    val tutorialVideo = R.raw.tutorial
}

object ThemeIds {
    /**
     * The style applied to the rate dialog.
     */
    val rateDialog = R.style.rate_dialog
}
