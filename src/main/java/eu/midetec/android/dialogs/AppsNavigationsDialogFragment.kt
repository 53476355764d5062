/*
 * Builds a single-choice dialog listing navigation apps from a fixed one-entry list, with a cancel
 * button and no confirm button; the choice is kept in a local variable that the item listener
 * updates.
 */
package eu.midetec.android.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import eu.midetec.android.R

class AppsNavigationsDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val installedApps: ArrayList<String> = arrayListOf()
        installedApps.add("BALTIC MAPS")

        // Starts at index 0, so the first entry is checked when the dialog opens; each tap writes
        // the tapped index here.
        var selectedApp: Int = 0

        val dialog: AlertDialog? = activity?.let { activity: FragmentActivity ->
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(activity, R.style.AlertDialogTheme)


            builder.setTitle(getString(R.string.select_navigator))
                .setSingleChoiceItems(
                    installedApps.toTypedArray(),
                    selectedApp
                ) { dialog: DialogInterface, which: Int ->
                    selectedApp = which; }
                .setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, which: Int -> }
            builder.create()
        }

        // With no activity the let block is skipped and dialog is null, so this throws
        // IllegalStateException instead of returning.
        return dialog?.let { dialog -> dialog }
            ?: throw IllegalStateException("Activity cannot be null")
    }
}
