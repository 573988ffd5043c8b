/*
 * A base screen that saves or shares an image the subclass prepares into outputFile. The save,
 * instagramButton and share clicks each run prepareImage first. Save then copies the file into a
 * new image file, after the storage permission where one is needed. Share sends the file as a
 * content URI to a pinned app or to the system chooser. outputFile is shared by all these paths
 * and deleted when the activity is destroyed.
 */
package app.menu

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import java.io.File

abstract class BaseShareActivity : BannerActivity() {
    /**
     * Read with !! by saveImage and shareTo after prepareImage, and deleted in onDestroy.
     */
    protected var outputFile: File? = null
    /**
     * Matched in onRequestPermissionsResult to pick out this screen's storage request.
     */
    private val permissionRequestCode = 1002

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The activity is the listener itself; onClick routes by view id and passes unknown ids to
        // the parent class.
        findViewById<View>(IdResources.saveButton).setOnClickListener(this)
        findViewById<View>(IdResources.instagramButton).setOnClickListener(this)
        findViewById<View>(IdResources.shareButton).setOnClickListener(this)
    }

    override val bannerViewId: Int
        get() = IdResources.bannerView

    override fun onClick(v: View) {
        if (v.id == IdResources.saveButton) {
            // prepareImage must run first: saveImage and shareTo both read outputFile with !!.
            prepareImage()
            // From API 33 no storage permission is requested; the image is saved directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                saveImage()
            } else {
                // Below API 33 the write permission is checked first; the save may then run later,
                // from the permission result, using the file prepared here.
                requestStoragePermission()
            }
        } else if (v.id == IdResources.instagramButton) {
            shareTo(SocialMedia.INSTAGRAM)
        } else if (v.id == IdResources.shareButton) {
            shareTo(SocialMedia.COMMON)
        } else {
            super.onClick(v)
        }
    }

    /**
     * 保存图片到相册
     */
    fun saveImage() {
        try {
            val filename: File = AppRateHelper.createImageFile(".jpg")
            // copyTo throws if the target exists. Every failure here, including a null outputFile,
            // is swallowed and no toast is shown.
            outputFile!!.copyTo(filename)

            // Asks the media scanner to index the copy so it appears in the gallery.
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = Uri.fromFile(filename)
            // Broadcast so the new copy shows up in the gallery.
            sendBroadcast(intent)

            Toast.makeText(this, StringIds.imageSaved, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) {
        }
    }

    private fun requestStoragePermission() {

        if (PermissionHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveImage()
        } else {
            // Below API M the request goes through ActivityCompat; from M it goes through
            // PermissionHelper.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val permissions = mutableListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), this.permissionRequestCode)
            } else {
                PermissionHelper.requestPermissions(this, permissionRequestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Other request codes are handled only by the super call.
        if (requestCode == this.permissionRequestCode) {
            if (PermissionHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveImage()
            } else {
                // A refusal sends the user to this app's settings page instead of asking again.
                openAppSettings()
            }
        }
    }

    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // A package URI of this app's name selects its own details page.
        val uri: Uri = Uri.fromParts("package", this.packageName, null)
        intent.setData(uri)
        startActivity(intent)
    }

    /**
     * Must leave outputFile set; it runs again on every save and share click.
     */
    protected abstract fun prepareImage()
    /**
     * 分享图片
     */
    fun shareTo(socialMedia: SocialMedia) {
        prepareImage()

        // The authority must match the declared file provider, or receivers cannot open the URI.
        val authority = resources.getString(StringIds.fileProviderAuthority)
        // Only the file name goes into the URI, so outputFile must lie in the directory the
        // provider maps to "share".
        val uri = Uri.parse("content://" + authority + "/share/" + outputFile!!.name)
        var intent = Intent(Intent.ACTION_SEND)
        intent.setType("image/jpeg")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // A named app gets the intent pinned to its package; COMMON shows a chooser.
        if (socialMedia !== SocialMedia.COMMON) {
            intent.setPackage(socialMedia.packageName)
        } else {
            intent = Intent.createChooser(intent, getString(StringIds.shareChooserTitle))
        }
        // An empty match means the target app is missing; the toast shows the enum name.
        if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            startActivity(intent)
        } else {
            // The enum name fills the message, so a missing target shows as INSTAGRAM.
            Toast.makeText(this, getString(StringIds.appNotInstalled, socialMedia.name), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The prepared image does not outlive the activity; a copy made by saveImage stays.
        if (outputFile != null) {
            outputFile!!.delete()
        }
    }
}
