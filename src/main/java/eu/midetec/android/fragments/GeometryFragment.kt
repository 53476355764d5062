/*
 * Shows a collapsible panel that lists the geometries held by the shared resource manager's
 * geometryManager. Each row has controls to focus the map camera, delete, toggle visibility,
 * recolor, and route along the geometry, and an import button opens the system document picker.
 * Each row's root view is tagged with the geometry's fileName, and every row listener reads that
 * tag from the clicked view's parent to look the geometry up. loadGeometryLayout rebuilds every
 * row from scratch after creation, import, deletion, a failed load and a language change.
 */
package eu.midetec.android.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import eu.midetec.android.JSBMResourceManager
import eu.midetec.android.MainActivity
import eu.midetec.android.R
import eu.midetec.android.databinding.FragmentGeometryBinding
import eu.midetec.android.databinding.GeometryListItemBinding
import eu.midetec.android.dialogs.RouteAlongGeometryDialog
import eu.midetec.engine.localization.JSLocalizer

class GeometryFragment : JSFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so code that can run outside that window
     * must check it for null.
     */
    private var binding: FragmentGeometryBinding? = null

    private val onItemClick = View.OnClickListener { view ->
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        // Row controls sit directly inside the row's root LinearLayout, which carries the fileName
        // tag set in loadGeometryLayout. A missing tag ends the click silently.
        val name = (view.parent as LinearLayout).tag as String? ?: return@OnClickListener
        val geometry = geometryManager.getGeometry(name) ?: return@OnClickListener
        // The camera only moves for a visible geometry, but the panel collapses in either case.
        if (geometry.isVisible) {
            val map = JSBMResourceManager.sharedInstance().jsMapboxMap!!
            geometry.moveCameraToGeometry(map)
        }
        collapsePanel()
    }

    private val onItemDeleteClick = View.OnClickListener { view ->
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        val name = (view.parent as LinearLayout).tag as String? ?: return@OnClickListener
        // After deletion the list is rebuilt so the removed row disappears.
        geometryManager.deleteGeometry(name, requireContext(), JSBMResourceManager.sharedInstance().jsMapboxMap!!)
        loadGeometryLayout()
    }

    private val onItemVisibilityClick = View.OnClickListener { view ->
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        val name = (view.parent as LinearLayout).tag as String? ?: return@OnClickListener
        val geometry = geometryManager.getGeometry(name) ?: return@OnClickListener
        // A geometry that is not yet initialized is loaded on its first visibility toggle. If
        // loading fails, the geometry is deleted, a toast is shown, the list is rebuilt and its
        // visibility is left unchanged.
        if (!geometry.isInitialized) {
            if (!geometryManager.loadUninitializedGeometry(name, requireContext())) {
                geometryManager.deleteGeometry(name, requireContext(), JSBMResourceManager.sharedInstance().jsMapboxMap!!)
                Toast.makeText(requireContext(), JSLocalizer.L("geometry_failed_to_load"), Toast.LENGTH_SHORT).show()
                loadGeometryLayout()
                return@OnClickListener
            }
        }
        // Flip the flag first so that the icon below reflects the new state, then persist it
        // through updatePreferences.
        geometry.isVisible = !geometry.isVisible
        (view as ImageButton).setImageDrawable(AppCompatResources.getDrawable(requireContext(), if (geometry.isVisible) R.drawable.eye_open else R.drawable.eye_closed))
        geometryManager.updatePreferences()
    }

    private val onItemNavigationClick = View.OnClickListener { view ->
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        val name = (view.parent as LinearLayout).tag as String? ?: return@OnClickListener
        val geometry = geometryManager.getGeometry(name) ?: return@OnClickListener
        val mainActivity = activity as MainActivity? ?: return@OnClickListener
        // This is the same condition that decides whether loadGeometryLayout shows the navigation
        // button, so a hidden button and this check agree.
        if (JSBMResourceManager.sharedInstance().settings.cargoRoutingEnabled && geometry.getCanBeNavigated()) {
            // Pops the activity's back stack before the dialog is shown on the activity's fragment
            // manager rather than this fragment's own.
            activity?.supportFragmentManager?.popBackStack()
            val dialog = RouteAlongGeometryDialog(geometry)
            dialog.show(mainActivity.supportFragmentManager, "GEOM_ROUTE_DIALOG")
        }
    }

    private val onItemColorClick = View.OnClickListener { view ->
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        val name = (view.parent as LinearLayout).tag as String? ?: return@OnClickListener
        val geometry = geometryManager.getGeometry(name) ?: return@OnClickListener
        // The picker opens at the geometry's current color. Only the positive button writes the
        // chosen color and persists it; cancel changes nothing.
        ColorPickerDialogBuilder
            .with(requireContext())
            .setTitle(JSLocalizer.L("geometry_color_choose"))
            .initialColor(geometry.colorValue)
            .wheelType(ColorPickerView.WHEEL_TYPE.CIRCLE)
            .density(8)
            .setPositiveButton(JSLocalizer.L("geometry_color_ok")) { _, selectedColor, _ ->
                geometry.colorValue = selectedColor
                geometryManager.updatePreferences()
            }
            .setNegativeButton(JSLocalizer.L("geometry_color_cancel")) { _, _ -> }
            .build()
            .show()
    }

    private val importButtonClicked = View.OnClickListener {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type is narrowed by the EXTRA_MIME_TYPES list below, which offers several
        // alternative types to the picker.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
            "application/json",
            "application/geo+json",
            "application/gpx+xml",
            "application/octet-stream",
            "application/vnd.google-earth.kml+xml",
            "application/vnd.google-earth.kmz",
            "application/vnd",
            "application/xml"
        ))
        resultLauncher.launch(intent)
    }

    /**
     * Registered as a property initializer so registration happens while the fragment is being
     * created, which the Activity Result API requires before the fragment is started.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val data: Intent = result.data ?: return@registerForActivityResult
        val uri: Uri = data.data ?: return@registerForActivityResult
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        geometryManager.importGeometry(uri, requireContext())
        // Rebuild after importing so the new geometry shows up as a row.
        loadGeometryLayout()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentGeometryBinding.inflate(inflater, container, false)

        binding!!.importGeometryTitle.text = JSLocalizer.L("menu_geometryManager")
        binding!!.importButton.text = JSLocalizer.L("geometry_choose_file")
        binding!!.importButton.setOnClickListener(importButtonClicked)

        // The scroll view's visibility is the single record of whether the panel is expanded, so
        // the title toggles between the two states based on it.
        binding!!.listTitle.setOnClickListener {
            if (binding!!.geometryListScrollview.visibility == View.VISIBLE) {
                collapsePanel()
            } else {
                expandPanel()
            }
        }

        // Closes the panel by popping the activity's back stack.
        binding!!.closePanelButton.setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        // Rows are built before the root is returned, so the list is populated on first display.
        loadGeometryLayout()
        return binding!!.root
    }

    /**
     * Hides the list, the import button and both dividers, resets the arrow to 0 degrees and
     * removes the bottom margin. It does nothing if the view has been destroyed.
     */
    private fun collapsePanel() {
        if (binding != null) {
            binding!!.geometryListScrollview.visibility = View.GONE
            binding!!.importButton.visibility = View.GONE
            binding!!.dividerTitleScroll.visibility = View.GONE
            binding!!.dividerScrollImportButton.visibility = View.GONE

            binding!!.expandListButtonImage.rotation = 0f

            val panelParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            panelParams.setMargins(0, 0, 0, 0)
            binding!!.mainPanel.layoutParams = panelParams
        }
    }

    private fun expandPanel() {
        // Converts 48 dp to pixels. For example, at a display density of 2.0 this gives 96 px. It
        // runs before the binding check, and requireContext throws if the fragment is detached.
        val bottomMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, requireContext().resources.displayMetrics).toInt()

        if (binding != null) {
            binding!!.geometryListScrollview.visibility = View.VISIBLE
            binding!!.importButton.visibility = View.VISIBLE
            binding!!.dividerTitleScroll.visibility = View.VISIBLE
            // The lower divider stays hidden when the list has no rows.
            binding!!.dividerScrollImportButton.visibility = if (binding != null && binding?.geometryList != null && binding?.geometryList?.childCount == 0) View.GONE else View.VISIBLE

            // Rotated 180 degrees while expanded. collapsePanel sets it back to 0.
            binding!!.expandListButtonImage.rotation = 180f

            val panelParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The expanded panel keeps a bottom margin of the computed size, while the collapsed
            // panel has none.
            panelParams.setMargins(0, 0, 0, bottomMargin)
            binding!!.mainPanel.layoutParams = panelParams
        }
    }

    override fun onLanguageChanged(language: JSLocalizer.Language) {
        super.onLanguageChanged(language)
        // Safe calls let this run even when no view exists. The rows are rebuilt as well, which
        // reapplies the current settings and state to each row.
        binding?.importGeometryTitle?.text = JSLocalizer.L("menu_geometryManager")
        binding?.importButton?.text = JSLocalizer.L("geometry_choose_file")
        loadGeometryLayout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the binding does not outlive the destroyed view.
        binding = null
    }

    private fun loadGeometryLayout() {
        // Old rows are cleared first; without this, each rebuild would append duplicates.
        binding?.geometryList?.removeAllViews()
        val geometryManager = JSBMResourceManager.sharedInstance().geometryManager
        val inflater = LayoutInflater.from(context)
        // Read once per rebuild. Toggling the setting only affects the navigation buttons on the
        // next rebuild.
        val cargoGeometries = JSBMResourceManager.sharedInstance().settings.cargoRoutingEnabled
        for (geometry in geometryManager.geometries) {
            // The list is passed for layout parameters but not attached here; the row is added
            // explicitly at the end of the loop.
            val listItemBinding = GeometryListItemBinding.inflate(inflater, binding?.geometryList, false)

            // The fileName, not the display name, is the lookup key that every row listener reads
            // back.
            listItemBinding.root.tag = geometry.fileName
            listItemBinding.name.setOnClickListener(onItemClick)
            listItemBinding.name.text = geometry.name

            listItemBinding.deleteButton.setOnClickListener(onItemDeleteClick)
            listItemBinding.colorButton.setOnClickListener(onItemColorClick)
            listItemBinding.navigationButton.setOnClickListener(onItemNavigationClick)
            listItemBinding.visibilityToggle.setOnClickListener(onItemVisibilityClick)
            // The icon starts from the stored visibility; onItemVisibilityClick updates it
            // afterwards.
            listItemBinding.visibilityToggle.setImageDrawable(AppCompatResources.getDrawable(requireContext(), if (geometry.isVisible) R.drawable.eye_open else R.drawable.eye_closed))

            if (cargoGeometries && geometry.getCanBeNavigated()) {
                listItemBinding.navigationButton.visibility = View.VISIBLE
            } else {
                listItemBinding.navigationButton.visibility = View.GONE
            }

            binding?.geometryList?.addView(listItemBinding.root)
        }
        // The divider is shown only while the list has items and is expanded
        binding?.dividerScrollImportButton?.visibility = if (binding?.geometryList?.childCount != 0 && binding?.geometryListScrollview?.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }
}
