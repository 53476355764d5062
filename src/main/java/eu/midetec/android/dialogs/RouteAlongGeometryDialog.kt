/*
 * Shows a dialog that starts navigation along a stored geometry, where the user picks driving,
 * walking or cargo mode and whether to route to the geometry's origin first. The geometry is
 * looked up by its file name from the arguments each time it is read. The chosen mode lives in
 * selectedMode; each mode button sets it and calls setModeButtonStates, which redraws all three
 * buttons and writes the mode back to the current route. The start button passes geometry,
 * checkbox state and mode to the main activity's navigation module and then dismisses the dialog.
 */
package eu.midetec.android.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import eu.midetec.android.JSBMResourceManager
import eu.midetec.android.MainActivity
import eu.midetec.android.R
import eu.midetec.android.databinding.DialogRouteAlongGeometryBinding
import eu.midetec.android.geometry.JSGeometry
import eu.midetec.engine.localization.JSLocalizer

class RouteAlongGeometryDialog() : DialogFragment() {

    // The geometry goes by its file name in the arguments, so the fragment system can re-create
    // the dialog, as it does when the screen turns.
    constructor(geometry: JSGeometry) : this() {
        arguments = Bundle().apply { putString("geometry", geometry.fileName) }
    }

    /**
     * Cast on every read, so the host must be a MainActivity; requireActivity throws when the
     * fragment has no activity.
     */
    private val mainActivity get() = requireActivity() as MainActivity
    /**
     * Resolved on every access; the two !! throw if the argument is absent or the manager has no
     * geometry for that name.
     */
    private val geometry get() = JSBMResourceManager.sharedInstance().geometryManager.getGeometry(requireArguments().getString("geometry")!!)!!

    private lateinit var binding: DialogRouteAlongGeometryBinding
    /**
     * This is read when the dialog is built. It takes the current route's mode at that moment, or
     * "driving" when there is no route manager or no route.
     */
    private var selectedMode = "driving"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Set anew on every build, so after re-creation the mode comes from the current route
        // again rather than from the earlier pick.
        selectedMode = mainActivity.routeManager?.currentRoute?.mode ?: "driving"
        binding = DialogRouteAlongGeometryBinding.inflate(layoutInflater)

        val builder = AlertDialog.Builder(context)
        builder.setView(binding.root)

        // Hidden when cargo routing is disabled in settings, so only driving and walking can be
        // tapped then.
        binding.buttonCargo.visibility = if (JSBMResourceManager.sharedInstance().settings.cargoRoutingEnabled) View.VISIBLE else View.GONE
        binding.title.text = JSLocalizer.L("geometry_route_along")
        binding.routeToStartCheckbox.text = JSLocalizer.L("geometry_route_to_origin")

        binding.startButton.text = JSLocalizer.L("geometry_route_start")
        binding.startButton.setOnClickListener {
            // Reads the checkbox and selectedMode at tap time, so the last mode button pressed
            // decides the mode.
            mainActivity.navigationModuleKotlin.prepareAndStartNavigationAlongGeometry(geometry, binding.routeToStartCheckbox.isChecked, selectedMode)
            dialog?.dismiss()
        }

        binding.cancelButton.text = JSLocalizer.L("geometry_route_cancel")
        binding.cancelButton.setOnClickListener {
            dialog?.dismiss()
        }

        binding.buttonDriving.setOnClickListener {
            selectedMode = "driving"
            setModeButtonStates()
        }

        binding.buttonWalking.setOnClickListener {
            selectedMode = "walking"
            setModeButtonStates()
        }

        binding.buttonCargo.setOnClickListener {
            selectedMode = "cargo"
            setModeButtonStates()
        }

        // Run once before the dialog shows so the buttons match the initial mode; this also writes
        // that mode to the current route.
        setModeButtonStates()

        return builder.create()
    }

    private fun setModeButtonStates() {
        binding.buttonDriving.background = AppCompatResources.getDrawable(mainActivity,
            if (selectedMode == "driving") R.drawable.routemanager_car_blue_circle
            else R.drawable.routemanager_car_blue_no_circle
        )
        binding.buttonWalking.background = AppCompatResources.getDrawable(mainActivity,
            if (selectedMode == "walking") R.drawable.routemanager_pedestrian_blue_circle
            else R.drawable.routemanager_pedestrian_blue_no_circle
        )

        binding.buttonCargo.background = AppCompatResources.getDrawable(mainActivity,
            if (selectedMode == "cargo") R.drawable.routemanager_cargo_blue_circle
            else R.drawable.routemanager_cargo_blue_no_circle
        )

        // Every mode change, and the initial call, updates the current route's mode at once, not
        // only on start; with no route manager or route the ?. chain skips it.
        mainActivity.routeManager?.currentRoute?.mode = selectedMode
    }
}
