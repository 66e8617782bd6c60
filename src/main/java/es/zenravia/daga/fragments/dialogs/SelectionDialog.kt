/*
 * Opens a full-screen dialog where the user narrows a list of professionals by typing words and
 * picks one. The caller fills items, sets listener, and supplies an arguments bundle before the
 * view is created. onViewCreated copies items into currentItems, the list the adapter shows. Each
 * text change rebuilds currentItems in place from items, re-sorts it, and switches between the
 * list and the empty view.
 */
package es.zenravia.daga.fragments.dialogs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import es.zenravia.daga.R
import es.zenravia.daga.model.DGProfessional

class SelectionDialog : DialogFragment() {
    interface SelectionDialogListener {
        fun onItemSelected(item: DGProfessional)
    }

    /**
     * When this is null, a selection still closes the dialog but reports nothing.
     */
    var listener: SelectionDialogListener? = null

    var items = ArrayList<DGProfessional>()
    /**
     * This is the same list instance the adapter reads. It must only be changed in place, with
     * clear and addAll, because a new list assigned here would never reach the adapter.
     */
    private var currentItems = ArrayList<DGProfessional>()
    /**
     * The adapter is built while currentItems is still empty, so its own sort has nothing to
     * order.
     */
    var adapter = ProfessionalRecyclerAdapter(this, currentItems)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_selection, container)

    override fun onResume() {
        super.onResume()

        // This runs on every resume and stretches the window to fill the screen. It assumes a
        // dialog and a window exist.
        val params: ViewGroup.LayoutParams = dialog!!.window!!.attributes
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog!!.window!!.attributes = params as WindowManager.LayoutParams
    }

    private var filter: EditText? = null
    private var list: RecyclerView? = null
    private var emptyView: TextView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filter = view.findViewById(R.id.selection_dialog_filter) as EditText
        list = view.findViewById(R.id.selection_dialog_list) as RecyclerView
        emptyView = view.findViewById(R.id.selection_dialog_empty) as TextView

        list?.let {
            it.layoutManager = LinearLayoutManager(view.context)
        }

        list?.let {
            it.adapter = adapter;
        }

        // The full set is copied in before any filtering, so the list opens unfiltered.
        currentItems.addAll(items);
        adapter.notifyDataSetChanged();

        // The arguments bundle must be present, or this throws. The default title is used only
        // when the "title" key is absent.
        val title = arguments!!.getString("title", "Select Professional")
        dialog?.setTitle(title)

        filter?.requestFocus()
        // The filter gets focus and the keyboard opens, so the user can type straight away.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        checkViewsVisibility()

        view.findViewById<ImageView>(R.id.selection_dialog_close).setOnClickListener({
            dismiss()
        })

        filter?.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Keep the professionals whose search name contains every typed word
                val filterText = s.toString().split(" ")
                val filteredArray = ArrayList<DGProfessional>()
                items.forEach{
                    val nameToCheck = it.searchName
                    if (filterText.all { nameToCheck.contains(it, true) }) {
                        filteredArray.add(it)
                    }
                }

                currentItems.clear()
                currentItems.addAll(filteredArray)
                // The filtered result is sorted again by searchName, matching the order the
                // adapter applies when it is built.
                currentItems.sortWith(Comparator { a, b -> a.searchName.compareTo(b.searchName) })
                adapter.notifyDataSetChanged()

                checkViewsVisibility()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * The empty view and the list are never both visible. This is called after the first load and
     * after each filter change.
     */
    private fun checkViewsVisibility() {
        if (currentItems.size > 0) {
            emptyView?.visibility = View.GONE
            list?.visibility = View.VISIBLE
        } else {
            list?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
    }
}
