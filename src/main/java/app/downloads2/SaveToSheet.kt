/*
 * Asks where the downloaded records given under "ids" are saved, the gallery or the public
 * Downloads folder, then hands them to GalleryExport; below Android 10 it first asks for
 * storage write access.
 */
package app.downloads2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.sellania.mobile.GalleryExport
import com.sellania.movies.tv.R

class SaveToSheet : BottomSheetDialogFragment() {

    enum class Target { GALLERY, DOWNLOADS }

    /**
     * Kept between the tap and the permission result, because the launcher callback receives only
     * the grant result. It defaults to the gallery.
     */
    private var target = Target.GALLERY
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the fragment is started. The grant result goes to DispatchingCallback kind 1 with
     * this sheet.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), DispatchingCallback(this, 1))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.sheet_save_to, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.saveGallery)!!.setOnClickListener { save(Target.GALLERY) }
        view.findViewById<View>(R.id.saveDownloads)!!.setOnClickListener { save(Target.DOWNLOADS) }
    }

    private fun save(choice: Target) {
        target = choice
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // The version check comes first, so from Android 10 no permission is checked or requested
        // and the save runs at once. Below that, an already granted permission also skips the
        // prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED
        ) permissionLauncher.launch(permission) else onSavePermissionGranted()
    }

    fun onSavePermissionGranted() {
        // A missing "ids" entry gives an empty list instead of throwing. requireArguments still
        // throws when no arguments bundle was set.
        val ids = requireArguments().getLongArray("ids")?.toList().orEmpty()
        // The ids are read before dismissing, and the export then runs with the target chosen by
        // the last tap.
        dismiss()
        GalleryExport.open(ids, target)
    }
}
