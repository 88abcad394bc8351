/*
 * Exposes one React Native library's native modules and view managers per instance, with the
 * integer packageType choosing the library. getModule answers lookups by module name and returns
 * null for names outside the selected library. createNativeModules and createViewManagers build
 * eager lists for a few types and otherwise defer to TurboReactPackage. getReactModuleInfoProvider
 * supplies the matching metadata provider. The date-picker paths also store the React context in a
 * shared static.
 */
package app.modules2

import app.factories.ModuleInfoFactory
import cl.json.RNShare
import com.alpha0010.fs.FileAccessModule
import com.betomorrow.rnfilelogger.FileLoggerModule
import com.clevertap.react.CleverTapModule
import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager
import com.github.wumke.RNExitApp.RNExitApp
import com.henninghall.date_picker.DatePickerManager
import com.henninghall.date_picker.DatePickerModule
import com.imagepicker.ImagePickerModule
import com.mrousavy.mmkv.MmkvPlatformContextModule
import com.reactcommunity.rndatetimepicker.TimePickerModule
import com.reactnative.ivpusic.imagepicker.PickerModule
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewModule
import com.reactnativegooglesignin.RNGoogleSigninButtonViewManager
import com.reactnativegooglesignin.RNGoogleSigninModule
import com.sayem.keepawake.KCKeepAwake
import com.zoontek.rnpermissions.RNPermissionsModule
import io.sentry.react.RNSentryModule
import io.sentry.react.RNSentryOnDrawReporterManager
import io.sentry.react.replay.RNSentryReplayMaskManager
import io.sentry.react.replay.RNSentryReplayUnmaskManager
import java.util.Arrays
import java.util.Collections
import app.providers.DefaultModuleInfoProvider

// packageType selects which library's modules and view managers this package exposes.
class ModulePackage(val packageType: Int) : TurboReactPackage() {
  /**
   * The static context is shared by every instance and the last write wins; it stays null until a
   * date-picker branch runs, so readers must handle null.
   */
  companion object {
    @JvmField
    var reactContext: ReactApplicationContext? = null
  }

  /**
   * Only types 2 and 14 build their modules eagerly here; every other type falls through to the
   * base class.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
    return when (packageType) {
      2 -> mutableListOf<NativeModule>(PickerModule(reactContext))
      14 -> mutableListOf<NativeModule>(DatePickerModule(reactContext))
      else -> super.createNativeModules(reactContext)
    }
  }

  /**
   * The list kinds differ: type 11 is unmodifiable, types 6 and 14 are fixed-size Arrays.asList
   * views, and type 4 is fully mutable, so callers must not assume they can add to the result.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
    return when (packageType) {
      11 -> Collections.unmodifiableList(
        arrayListOf<ViewManager<*, *>>(
          RNSentryOnDrawReporterManager(reactContext),
          RNSentryReplayMaskManager(),
          RNSentryReplayUnmaskManager(),
        )
      )
      4 -> mutableListOf<ViewManager<*, *>>(RNCWebViewManager())
      6 -> Arrays.asList(RNGoogleSigninButtonViewManager()) as MutableList<ViewManager<*, *>>
      14 -> {
        // getModule also sets the static context for RNDatePicker, so whichever of these two paths
        // runs first fills it.
        ModulePackage.reactContext = reactContext
        Arrays.asList(DatePickerManager()) as MutableList<ViewManager<*, *>>
      }
      else -> super.createViewManagers(reactContext)
    }
  }

  /**
   * Each type answers only its own names: type 3 asked for "RNShare" returns null, while type 12
   * returns a new RNShare.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (packageType) {
      0 -> {
        if (name == "MmkvPlatformContext") {
          MmkvPlatformContextModule(reactContext)
        } else {
          null
        }
      }
      1 -> {
        // This DatePickerModule is fully qualified because the imported DatePickerModule belongs
        // to a different library and is used by the else branch.
        when (name) {
          "RNCDatePicker" -> com.reactcommunity.rndatetimepicker.DatePickerModule(reactContext)
          "RNCTimePicker" -> TimePickerModule(reactContext)
          else -> null
        }
      }
      2 -> {
        if (name == "RNCImageCropPicker") {
          PickerModule(reactContext)
        } else {
          null
        }
      }
      3 -> {
        if (name == "FileAccess") {
          FileAccessModule(reactContext)
        } else {
          null
        }
      }
      4 -> {
        if (name == "RNCWebViewModule") {
          RNCWebViewModule(reactContext)
        } else {
          null
        }
      }
      5 -> {
        if (name == "CleverTapReact") {
          CleverTapModule(reactContext)
        } else {
          null
        }
      }
      6 -> {
        if (name == "RNGoogleSignin") {
          RNGoogleSigninModule(reactContext)
        } else {
          null
        }
      }
      7 -> {
        if (name == "FileLogger") {
          FileLoggerModule(reactContext)
        } else {
          null
        }
      }
      8 -> {
        if (name == "ImagePicker") {
          ImagePickerModule(reactContext)
        } else {
          null
        }
      }
      9 -> {
        if (name == "RNExitApp") {
          RNExitApp(reactContext)
        } else {
          null
        }
      }
      10 -> {
        if (name == "RNPermissions") {
          RNPermissionsModule(reactContext)
        } else {
          null
        }
      }
      // Two of the three names return the same replay manager classes that createViewManagers
      // lists, and each call constructs a new instance.
      11 -> {
        when (name) {
          "RNSentry" -> RNSentryModule(reactContext)
          "RNSentryReplayMask" -> RNSentryReplayMaskManager()
          "RNSentryReplayUnmask" -> RNSentryReplayUnmaskManager()
          else -> null
        }
      }
      12 -> {
        if (name == "RNShare") {
          RNShare(reactContext)
        } else {
          null
        }
      }
      13 -> {
        if (name == "ReactNativeKCKeepAwake") {
          KCKeepAwake(reactContext)
        } else {
          null
        }
      }
      else -> {
        // The else branch covers type 14 and also any unlisted value, so an unknown packageType
        // behaves as the date-picker package.
        if (name == "RNDatePicker") {
          ModulePackage.reactContext = reactContext
          DatePickerModule(reactContext)
        } else {
          null
        }
      }
    }
  }

  /**
   * The factory argument is not the packageType itself (type 5 maps to 9, type 8 maps to 13), so
   * adding a type means updating this table as well as getModule. Every other value gets
   * DefaultModuleInfoProvider(1).
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return when (packageType) {
      0 -> ModuleInfoFactory(3)
      1 -> ModuleInfoFactory(4)
      2 -> ModuleInfoFactory(5)
      3 -> ModuleInfoFactory(6)
      4 -> ModuleInfoFactory(7)
      5 -> ModuleInfoFactory(9)
      6 -> ModuleInfoFactory(10)
      7 -> ModuleInfoFactory(11)
      8 -> ModuleInfoFactory(13)
      9 -> ModuleInfoFactory(15)
      10 -> ModuleInfoFactory(16)
      11 -> ModuleInfoFactory(17)
      12 -> ModuleInfoFactory(18)
      13 -> ModuleInfoFactory(19)
      else -> DefaultModuleInfoProvider(1)
    }
  }
}
