package dialog

import android.app.AlertDialog
import android.content.Context

/** A single-choice list under [title]; [onChoice] gets the index and text of the tapped item. */
fun Context.showChoiceDialog(title: String, items: List<String>, onChoice: (Int, CharSequence) -> Unit) {
    val texts = items.toTypedArray<CharSequence>()
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(texts) { dialog, which ->
            dialog.dismiss()
            onChoice(which, texts[which])
        }
        .create()
        .show()
}
