package cn.gartaro.light.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import cn.gartaro.light.R

class PromptInputDialog(name: String = "", private val listener:PromptDialogListener? = null) : DialogFragment() {
    interface PromptDialogListener {
        /**
         * which is the button constant passed by AlertDialog (positive or negative); text is the
         * field's text at click time.
         */
        fun onClicked(which: Int, text: String)
    }

    private var mName = name
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rebuilt by the fragment manager (after a rotation or a restore) it has no listener, so it
        // closes instead of showing a dialog whose answer goes nowhere.
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dlgView: View =
            LayoutInflater.from(context)
                .inflate(R.layout.dialog_input_text, null)
        val nameField: EditText = dlgView.findViewById(R.id.mTvNewName)
        // Prefills the field with the given name so the user edits rather than retypes it.
        nameField.setText(mName)
        return AlertDialog.Builder(requireActivity())
            .setView(dlgView)
            .setCancelable(false)
            .setPositiveButton("OK") { _, which ->
                // Both buttons report the current text; callers tell them apart only by which.
                listener?.onClicked(which, nameField.text.toString())
            }
            .setNegativeButton("Cancel") { _, which ->
                listener?.onClicked(which, nameField.text.toString())
            }
            .create()
    }
}
