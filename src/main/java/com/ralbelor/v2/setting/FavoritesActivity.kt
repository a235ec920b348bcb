/*
 * Shows the logged-in user's favorites and lets them be removed through a context menu registered
 * on the list. loadData queries the favorites on the io scheduler and, back on the main thread,
 * either installs a new FavoriteAdapter or hides the list behind an empty-state text. The
 * adapter's callback stores the chosen item in selectedFavorite, which the remove action deletes
 * before reloading; any menu choice or menu close clears it.
 */
package com.ralbelor.v2.setting

import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.app.UserInfo
import com.ralbelor.db.model.Favorite
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import android.os.Bundle
import android.widget.TextView

class FavoritesActivity : BaseActivity() {
    private var selectedFavorite: Favorite? = null

    /**
     * Holds the current load subscription so onDestroy can dispose it, stopping the result
     * callback from touching views of a destroyed activity.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)
        setActionBarTitle(getString(R.string.favorites))

        findViewById<RecyclerView>(R.id.rcvItems).layoutManager = LinearLayoutManager(this)
        registerForContextMenu(findViewById<RecyclerView>(R.id.rcvItems))
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onCreateContextMenu(
        menu: ContextMenu?,
        v: View?,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        // Item id 0 is the only one onContextItemSelected acts on; id 1 just falls through to
        // clearing the selection.
        menu?.add(0, 0, 0, R.string.remove_from_favorite)
        menu?.add(0, 1, 0, R.string.cancel)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            0 -> {
                // remove favorite
                // remove from database,
                // refresh
                selectedFavorite?.delete()
                // When nothing was selected the null check skips the delete, but the list is still
                // reloaded.
                loadData()
            }
        }
        selectedFavorite = null
        return true
    }

    override fun onContextMenuClosed(menu: Menu) {
        super.onContextMenuClosed(menu)
        selectedFavorite = null
    }

    private fun loadData() {
        // defer postpones the getFavorites query until subscription, so it runs on the io
        // scheduler instead of the calling main thread.
        disposable = Observable.defer {
            Observable.just(Favorite.getFavorites(UserInfo.getUserLoggedIn().userId))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.isNotEmpty()){
                    findViewById<RecyclerView>(R.id.rcvItems).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvEmpty).visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rcvItems).adapter = FavoriteAdapter(it, onItemSelectedListener={
                        selectedFavorite = it
                    })
                } else {
                    findViewById<RecyclerView>(R.id.rcvItems).visibility = View.GONE
                    findViewById<TextView>(R.id.tvEmpty).visibility = View.VISIBLE
                }
            },{
               // Errors are only printed; the views keep whatever state they had.
               it.printStackTrace()
            })
    }
}
