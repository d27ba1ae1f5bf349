package cn.gartaro.light.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class OptionListFragment(
    private val mTitle: String = "",
    private val mItems: List<String> = emptyList(),
    private val listener: DialogInterface.OnClickListener? = null
) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the fragment manager (after a rotation or a restore) it has no listener, so it
        // closes instead of showing a dialog whose answer goes nowhere.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity is null when the fragment is not attached, so no dialog can be built.
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            // The listener's which argument is the index into mItems of the tapped entry.
            builder.setTitle(mTitle)
                .setItems(mItems.toTypedArray(), listener)
                .create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
