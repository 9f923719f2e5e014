/*
 * Builds and shows a themed single-choice dialog for picking a sort order. Callers pass a State
 * with the selectable Ordering values, the current one and a callback. show maps each option to
 * its localized title and pre-checks the current one. On a tap it reports the chosen Ordering,
 * then closes the dialog 200 ms later.
 */
package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R

/**
 * Simple dialog with a list of options, with accessible selected option.
 **/

object SortItemsDialogFactory {

    /**
     * Each entry pairs a display string with the sort parameter it stands for; Default carries a
     * null parameter.
     */
    enum class Ordering (
            @StringRes val titleRes: Int,
            val param: String?
    ) {
        Default(R.string.item_details_filters_default_text, null),
        ReleaseDate(R.string.item_details_filters_date_released_text, "release_date"),
        ScheduledDate(R.string.item_details_filters_date_released_text, "scheduled_date"),
        Alphabetical(R.string.item_details_filters_alphabetical_az_text, "alphabetical")
    }

    data class State (
            val selectedOption: Ordering = Ordering.Default,
            val options: List<Ordering>,
            val onSelectedOptionChanged: (Ordering) -> Unit
    )

    fun show(context: Context, state: State): AlertDialog {

        val options = state.options.map { context.getString(it.titleRes) }.toTypedArray()
        /**
         * indexOf gives -1 when the selected option is not in the list, which leaves no row
         * checked.
         */
        val checked = state.options.indexOf(state.selectedOption)

        return AlertDialog.Builder(context, R.style.ThemedDialog)
                .setTitle(R.string.item_details_dialog_filters_title_text)
                .setSingleChoiceItems(options, checked) { dialog, which ->

                    val selectedOption = state.options[which]
                    // which is the tapped row index; it maps back to state.options because the
                    // titles array was built from that list in the same order.
                    state.onSelectedOptionChanged(selectedOption)

                    // Dismisses the dialog after a short delay
                    AndroidSchedulers.mainThread().scheduleDirect({
                        dialog.dismiss()
                    }, 200, TimeUnit.MILLISECONDS)
                }
                .show()
    }

}
