/*
 * Each instance exposes one slice of the app's React Native native libraries, chosen by the
 * constructor index. Both methods switch on that same index, so one index yields the native
 * modules and view managers that belong together. For example, index 6 gives the camera module and
 * devices manager plus the camera view manager. An index outside 0 to 24 gives no native modules
 * and only the masked view manager. Index 17 also fills the shared application context holder
 * before it creates the Firebase app modules.
 */
package app.modules

import android.content.Context
import com.BV.LinearGradient.LinearGradientManager
import com.NewRelic.NRMModularAgentModule
import com.NewRelic.SessionReplayReactNativeMaskViewManager
import com.NewRelic.SessionReplayReactNativeUnMaskViewManager
import com.agontuk.RNFusedLocation.RNFusedLocationModule
import com.airbnb.android.react.lottie.LottieAnimationViewManager
import com.babisoft.ReactNativeLocalization.ReactNativeLocalization
import com.brentvatne.exoplayer.ReactExoplayerViewManager
import com.brentvatne.react.VideoDecoderInfoModule
import com.brentvatne.react.VideoManagerModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.faizal.OtpVerify.OtpVerifyModule
import com.ismaeld.RNBuildConfig.RNBuildConfigModule
import com.learnium.RNDeviceInfo.RNDeviceModule
import com.mrousavy.camera.react.CameraDevicesManager
import com.mrousavy.camera.react.CameraViewManager
import com.mrousavy.camera.react.CameraViewModule
import com.talnovex.android.BuildConfig
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.proyecto26.inappbrowser.RNInAppBrowserModule
import com.reactnativecommunity.netinfo.NetInfoModule
import com.reactnativecommunity.slider.ReactSliderManager
import com.reactnativerestart.RestartModule
import com.rnziparchive.RNZipArchiveModule
import com.shopify.reactnative.flash_list.AutoLayoutViewManager
import com.shopify.reactnative.flash_list.CellContainerManager
import com.sparkfabrik.rnidfaaaid.ReactNativeIdfaAaidModule
import com.uerceg.play_install_referrer.PlayInstallReferrer
import com.zmxv.RNSound.RNSoundModule
import firebase.AppContextHolder
import io.invertase.firebase.analytics.ReactNativeFirebaseAnalyticsModule
import io.invertase.firebase.app.ReactNativeFirebaseAppModule
import io.invertase.firebase.crashlytics.ReactNativeFirebaseCrashlyticsModule
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingModule
import io.invertase.firebase.utils.ReactNativeFirebaseUtilsModule
import iyegoroff.RNColorMatrixImageFilters.ColorMatrixImageFilterManager
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import org.reactnative.maskedview.RNCMaskedViewManager
import org.wonday.orientation.OrientationModule
import player.ExoplayerConfig

// The index selects which library's native modules and view managers this package provides.
class ModulePackage(val index : Int) : ReactPackage {
    /**
     * Builds new module instances from the given React context on each call. Indexes 0, 5, 9, 20
     * and 23 and any unlisted index return an empty list here; every one of those indexes 0 to 24
     * supplies view managers instead.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return when(index){
             0 -> emptyList()
            1 -> Arrays.asList(NRMModularAgentModule(reactContext))
            2 -> Arrays.asList(RNBuildConfigModule(reactContext, BuildConfig::class.java))
            3 -> arrayListOf(RNDeviceModule(reactContext))
            4 -> Arrays.asList(RNFusedLocationModule(reactContext))
            5 -> emptyList()
            // The camera index returns two native modules, and CameraDevicesManager is registered
            // here as a native module, not as a view manager.
            6 -> listOf(CameraViewModule(reactContext),CameraDevicesManager(reactContext))
            7 -> Arrays.asList(RNInAppBrowserModule(reactContext))
            8 -> Arrays.asList(NetInfoModule(reactContext))
            9 ->  emptyList()
            10 ->  arrayListOf(PlayInstallReferrer(reactContext))
            11 ->  arrayListOf(ReactNativeLocalization(reactContext))
            12 ->  arrayListOf(RNSoundModule(reactContext))
            13 ->  arrayListOf(OtpVerifyModule(reactContext))
            14 ->  listOf(VideoDecoderInfoModule(reactContext),VideoManagerModule(reactContext))
            15 ->  arrayListOf(ReactNativeFirebaseMessagingModule(reactContext))
            16 ->  arrayListOf(ReactNativeFirebaseAnalyticsModule(reactContext))
            17 ->  {
                // The Firebase modules need the application context; it is stored only once.
                if (AppContextHolder.applicationContext == null) {
                    val applicationContext: Context = reactContext.applicationContext
                    LogInstrumentation.d("ReactNativeFirebaseApp", "received application context.")
                    AppContextHolder.applicationContext = applicationContext
                }
                // The app and utils modules are created on every call, whether or not the context
                // had already been stored.
                arrayListOf(ReactNativeFirebaseAppModule(reactContext),ReactNativeFirebaseUtilsModule(reactContext))
            }
            18 ->  Arrays.asList(OrientationModule(reactContext))
            19 ->  arrayListOf(ReactNativeFirebaseCrashlyticsModule(reactContext))
            20 ->  emptyList()
            21 -> arrayListOf(RestartModule(reactContext))
            22 ->  arrayListOf(RNZipArchiveModule(reactContext))
            23 ->  emptyList()
            24 ->  Arrays.asList(ReactNativeIdfaAaidModule(reactContext))
            else ->  emptyList()
        }
    }

    /**
     * Switches on the same index as createNativeModules, but the fallback differs: an unlisted
     * index yields the masked view manager, not an empty list. The empty results use several
     * builders (emptyList, Arrays.asList with no arguments, a new ArrayList), and each gives a
     * list with no view managers.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return when(index){
            0 -> Collections.singletonList(LinearGradientManager())
            1 -> Arrays.asList(SessionReplayReactNativeMaskViewManager(), SessionReplayReactNativeUnMaskViewManager())
            2 -> emptyList()
            3 -> emptyList()
            4 -> emptyList()
            5 -> listOf(LottieAnimationViewManager())
            6 -> listOf(CameraViewManager())
            7 -> emptyList()
            8 -> emptyList()
            9 -> Arrays.asList(ReactSliderManager())
            10 -> emptyList()
            11 -> Arrays.asList<ViewManager<*, *>>()
            12 -> emptyList()
            13 -> emptyList()
            // The video view manager gets an ExoplayerConfig built from the React context. It
            // pairs with index 14's decoder-info and video manager modules.
            14 ->  listOf(ReactExoplayerViewManager(ExoplayerConfig(reactContext)))
            15 -> emptyList()
            16 -> emptyList()
            17 ->  emptyList()
            18 ->  Arrays.asList<ViewManager<*, *>>()
            19 -> emptyList()
            // Unlike most view managers here, this one is constructed with the React context.
            20 ->  Collections.singletonList(ColorMatrixImageFilterManager(reactContext))
            21 ->   ArrayList<ViewManager<*, *>>()
            22 -> Arrays.asList<ViewManager<*, *>>()
            23 -> listOf(AutoLayoutViewManager(),CellContainerManager())
            24 -> emptyList()
            else -> Arrays.asList(RNCMaskedViewManager())
        }
    }
}
