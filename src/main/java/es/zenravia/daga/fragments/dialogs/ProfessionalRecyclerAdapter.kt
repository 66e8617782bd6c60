/*
 * Shows each professional as a row with its full name and city and reports a tapped row to the
 * owning SelectionDialog. The adapter sorts the list it is given in place by searchName when it is
 * built, then reads that same list on every bind. SelectionDialog changes the list afterwards and
 * calls notifyDataSetChanged, so the adapter holds no copy of its own.
 */
package es.zenravia.daga.fragments.dialogs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import es.zenravia.daga.R
import es.zenravia.daga.model.DGProfessional

class ProfessionalRecyclerAdapter(private val dialog: SelectionDialog, private val items: ArrayList<DGProfessional>)
    : RecyclerView.Adapter<ProfessionalRecyclerAdapter.ProfessionalViewHolder>() {

    init {
        items.sortWith(Comparator { a, b -> a.searchName.compareTo(b.searchName) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfessionalViewHolder {
        return ProfessionalViewHolder(
                dialog,
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.dialog_selection_item, parent, false))
    }

    /**
     * The bound professional is stored on the holder because the click handler has no other way to
     * know which item the row shows.
     */
    override fun onBindViewHolder(holder: ProfessionalViewHolder, position: Int) {
        val text1 = holder.itemView.findViewById(R.id.selection_text1) as TextView
        val text2 = holder.itemView.findViewById(R.id.selection_text2) as TextView

        items[position].let { professional ->
            holder.item = professional

            text1.text = professional.fullName
            text2.text = professional.city
        }
    }

    override fun getItemCount() = items.size

    /**
     * The holder keeps a reference to the dialog so a click can reach its listener and close it.
     */
    class ProfessionalViewHolder(var dialog: SelectionDialog, var view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var item: DGProfessional? = null

        init {
            view.setOnClickListener(this)
        }

        /**
         * A row that has not been bound yet has a null item, so the tap is ignored. Otherwise the
         * listener is told first and the dialog is then dismissed, even when no listener is set.
         */
        override fun onClick(v: View?) {
            item?.let { item ->
                dialog.listener?.onItemSelected(item)
                dialog.dismiss()
            }
        }
    }
}
