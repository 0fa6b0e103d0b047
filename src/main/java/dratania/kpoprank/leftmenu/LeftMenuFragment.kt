/*
 * Hosts the navigation drawer list: onCreateView inflates the layout and fills the shared adapter
 * from the left_menu_list string array, and setItems can swap the titles later. A tapped row tells
 * MainActivity to show its photo icon and to replace its fragment, using the row position stored
 * in the view's tag as the menu index.
 */
package dratania.kpoprank.leftmenu

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.ArrayList

import dratania.kpoprank.MainActivity
import dratania.kpoprank.R

class LeftMenuFragment : Fragment() {

    /**
     * Built on first use, so the fragment must be attached by then, or the !! on activity throws.
     */
    val adapter by lazy {
        LeftMenuAdapter(activity!!, View.OnClickListener { view ->
            if(activity is MainActivity)
            {
                (activity as MainActivity).showPhotoIcon()
                (activity as MainActivity).replaceFragment(view.tag as Int)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)

        setAdapter(view)

        return view
    }

    private fun setAdapter(view: View)
    {
        // Copied into an ArrayList because addMenus takes an ArrayList, not an array.
        val temp = resources.getStringArray(R.array.left_menu_list)
        val list = ArrayList<String>()
        temp.forEach { item ->
            list.add(item) }

        view.findViewById<RecyclerView>(R.id.rvNavigation).layoutManager = LinearLayoutManager(activity)
        view.findViewById<RecyclerView>(R.id.rvNavigation).adapter = adapter.apply {
            addMenus(list)
            notifyDataSetChanged()
        }
    }

    fun setItems(items: ArrayList<String>)
    {
        adapter.apply {
            addMenus(items)
            notifyDataSetChanged()
        }
    }

    companion object {
        fun newInstance() = LeftMenuFragment().apply {
            arguments = Bundle()
        }
    }
}
