/*
 * Turns a tab-menu selection into a TabSelectedEvent sent to React with the chosen tab's key, and
 * returns false in every case, reporting the selection as unhandled.
 */
package app.tabs

import android.annotation.SuppressLint
import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import app.callbacks.MultiCallback
import com.facebook.react.uimanager.UIManagerHelper
import app.navigation.ScreenContainer
import app.tabhost.TabsView
import app.tabevents.TabSelectedEvent

class TabsMenuCallback(val host: ScreenContainer) : MenuBuilder.Callback {

  @SuppressLint("RestrictedApi")
  override fun onMenuItemSelected(builder: MenuBuilder, item: MenuItem): Boolean {
    // Without a current screen container, no event is sent.
    val screen = host.screenContainer ?: return false

    // Both casts assume the container is a MultiCallback whose owner is a TabsView; any other type
    // throws ClassCastException.
    val tabsView = (screen as MultiCallback).owner as TabsView
    // Menu item ids are tab indices; an unknown index reports "undefined".
    val tabKey = tabsView.tabEntries.getOrNull(item.itemId)?.screen?.tabKey ?: "undefined"
    val emitter = tabsView.eventEmitter
    emitter.eventDispatcher.dispatchEvent(
      TabSelectedEvent(UIManagerHelper.getSurfaceId(emitter.reactContext), emitter.viewTag, tabKey)
    )
    return false
  }

  override fun onMenuModeChange(menu: MenuBuilder) { }
}
