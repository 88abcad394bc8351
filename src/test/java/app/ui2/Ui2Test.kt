/*
 * Robolectric tests of view helpers. They cover the RoutingMode lookup table,
 * ViewLayoutFrameCallback's relayout of views marked pending, SearchViewHelper finding the search
 * text field, and FocusSafeFrameLayout keeping focus while invisible.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.View.MeasureSpec
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Ui2Test {
  private val app: Context = RuntimeEnvironment.getApplication()

  @Test
  fun routingModeMapSendsPushToCaseOne() {
    // The table is indexed by the enum's ordinal, and PUSH must give case 1.
    assertEquals(1, RoutingModeMap.`$SwitchMap$app$ui2$RoutingMode`[RoutingMode.PUSH.ordinal])
  }

  @Test
  fun frameCallbackRelaysOutPendingContainerAtMostAndShapeTrimExactly() {
    val specs = ArrayList<Int>()
    val container = object : ContainerLayout(app) {
      // Each override records the width MeasureSpec mode the view receives. The container reports
      // a fixed 10 by 5, while the trim takes whatever size it is given.
      override fun onMeasure(w: Int, h: Int) { specs += MeasureSpec.getMode(w); setMeasuredDimension(10, 5) }
      override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
    }
    val trim = object : ShapeTrim(app) {
      override fun onMeasure(w: Int, h: Int) { specs += MeasureSpec.getMode(w); setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h)) }
      override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
    }
    // Both views are laid out at 100 by 50 first, so the callback has a current size to measure
    // against.
    for (v in listOf(container, trim)) v.layout(0, 0, 100, 50)
    container.layoutPending = true
    trim.layoutPending = true

    // One frame each must measure the container with AT_MOST and the trim with EXACTLY and clear
    // layoutPending. The trim's width of 100 shows that its exact spec carried its laid-out width.
    ViewLayoutFrameCallback(container, 0).doFrame(0)
    ViewLayoutFrameCallback(trim, 1).doFrame(0)

    assertFalse(container.layoutPending)
    assertFalse(trim.layoutPending)
    assertEquals(listOf(MeasureSpec.AT_MOST, MeasureSpec.EXACTLY), specs)
    assertEquals(100, trim.measuredWidth)
  }

  @Test
  fun searchViewHelperFindsTheSearchText() {
    val helper = SearchViewHelper()
    // The AppCompat theme lets the AppCompat search view inflate, and the helper must then find
    // its text field by the search_src_text id.
    helper.searchView = SearchViewHost(ContextThemeWrapper(app, androidx.appcompat.R.style.Theme_AppCompat))
    val text = helper.findSearchEditText()
    assertNotNull(text)
    assertEquals(androidx.appcompat.R.id.search_src_text, text!!.id)
  }

  @Test
  fun focusSafeFrameLayoutKeepsFocusOnlyWhileInvisible() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val layout = FocusSafeFrameLayout(activity)
    val other = View(activity)
    // Both views are made focusable in touch mode, so requestFocus can succeed in the set-up
    // activity.
    for (v in listOf(other, layout)) { v.isFocusable = true; v.isFocusableInTouchMode = true }
    val root = android.widget.LinearLayout(activity)
    root.addView(other)
    root.addView(layout)
    activity.setContentView(root)
    assertTrue(layout.requestFocus())

    // While INVISIBLE, clearFocus leaves the layout focused. Once it is VISIBLE again, clearFocus
    // drops focus as usual.
    layout.visibility = View.INVISIBLE
    layout.clearFocus()
    assertTrue(layout.isFocused)

    layout.visibility = View.VISIBLE
    layout.clearFocus()
    assertFalse(layout.isFocused)
  }
}
