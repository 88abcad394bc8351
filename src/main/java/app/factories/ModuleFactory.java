/*
 * Serves as a zero-argument factory whose invoke() returns a different object for each kind. The
 * results include view manager spec maps, lists built from fixed single-item iterators, a random
 * delay, React Native feature flag and helper instances, fixed error messages, reflective lookups,
 * a disk cache sized from free storage, a bitmap pool and an HTTP-backed object. Kinds 0 to 22
 * have their own cases; any other value builds a new OkHttpClient wrapper. Most cases create a new
 * object on each call.
 */
package app.factories;

import O7.p_2;
import O7.s_2;

import Q7.N_2;

import android.os.StatFs;
import android.view.MotionEvent;

import androidx.core.util.Pools;

import com.facebook.imageutils.BitmapUtil;
import com.facebook.react.DebugCorePackage;
import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.uimanager.JSPointerDispatcher;
import com.facebook.react.uimanager.ReactYogaConfigProvider;
import com.facebook.react.uimanager.YogaNodePool;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.talnovex.android.MainApplication;

import h1.i_2;

import java.io.File;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ServiceConfigurationError;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.K_2;
import kotlin.jvm.functions.Function0;

import o.j;

import okhttp3.OkHttpClient;

import okio.FileSystem;
import okio.Path;

public final class ModuleFactory implements Function0 {
    public final int kind;

    @Override
    public final Object invoke() {
        switch(kind) {
            case 0:
                // Maps the two gesture handler view names to specs backed by PackageProvider kinds
                // 0 and 1, which return the matching view managers.
                return K_2.f(new Pair[]{new Pair("RNGestureHandlerRootView", ModuleSpec.Companion.viewManagerSpec(new PackageProvider(0))), new Pair("RNGestureHandlerButton", ModuleSpec.Companion.viewManagerSpec(new PackageProvider(1)))});
            case 1: {
                Iterator iterator;
                try {
                    // Any failure while building the single item is rethrown as
                    // ServiceConfigurationError, the error type used by java.util.ServiceLoader.
                    iterator = Arrays.asList(new x.c_2[]{new x.c_2()}).iterator();
                } catch (Throwable e) {
                    throw new ServiceConfigurationError(e.getMessage(), e);
                }
                return i_2.q(s_2.j(p_2.b(iterator)));
            }
            case 2: {
                Iterator iterator;
                try {
                    iterator = Arrays.asList(new B.a_2[]{new B.a_2()}).iterator();
                } catch (Throwable e) {
                    throw new ServiceConfigurationError(e.getMessage(), e);
                }
                return i_2.q(s_2.j(p_2.b(iterator)));
            }
            case 3:
                // nextInt(10) yields 0 to 9, so the result is one of 1000, 2000 and so on up to
                // 10000.
                return (new SecureRandom().nextInt(10) + 1) * 1000;
            case 4:
                return ReactNativeFeatureFlags.a();
            case 5:
                return ReactNativeFeatureFlagsForTests.a();
            case 6:
                return "[RNScreens] Context was null-ed before dummy layout was initialized";
            case 7:
                return "[RNScreens] ReactContext missing in onHostResume! This should not happen.";
            case 8:
                return "[RNScreens] Attempt to require missing react context";
            case 9:
                try {
                    // Returns null when the Play review class is not on the classpath, so callers
                    // can test for the library without linking to it.
                    return Class.forName("com.google.android.play.core.review.ReviewManagerFactory");
                } catch (ClassNotFoundException e) {
                    return null;
                }
            case 10:
                return null;
            case 11:
                return new LinkedList();
            case 12:
                return new c2.d();
            case 13:
                return DebugCorePackage.b();
            case 14:
                return UiThreadUtil.a();
            case 15:
                return ReactYogaConfigProvider.a();
            case 16:
                return YogaNodePool.a();
            case 17:
                return MainApplication.getApplicationScope2();
            case 18:
                return Pattern.compile("[-/ ]");
            case 19: {
                FileSystem system = FileSystem.SYSTEM;
                X7.e scheduler = N_2.a;
                X7.d dispatcher = X7.d.a;
                // The cache directory sits under the system temporary directory, and a null path
                // fails fast with IllegalStateException.
                Path path = FileSystem.SYSTEM_TEMPORARY_DIRECTORY.resolve("coil3_disk_cache");
                if (path == null) {
                    throw new IllegalStateException("directory == null");
                }
                // 2% of the volume, clamped between 10 MB and 250 MB
                long maxSize = 10485760L;
                try {
                    File directory = path.toFile();
                    // mkdir's result is ignored. An exception anywhere in this block, for example
                    // from StatFs, leaves maxSize at 10485760.
                    directory.mkdir();
                    StatFs stats = new StatFs(directory.getAbsolutePath());
                    long blockCount = stats.getBlockCountLong();
                    // With 4096-byte blocks and 1,000,000 blocks the volume is 4,096,000,000
                    // bytes, and 2% gives 81,920,000. The bounds 10485760 and 262144000 are passed
                    // to M7.p_2.c with that figure.
                    maxSize = M7.p_2.c((long) (0.02 * (stats.getBlockSizeLong() * blockCount)), 10485760L, 262144000L);
                } catch (Exception e) {
                    // keep the minimum size
                }
                return new j(maxSize, dispatcher, system, path);
            }
            case 20:
                try {
                    Class[] parameterTypes = new Class[]{MotionEvent.class, EventDispatcher.class, Boolean.TYPE};
                    // Looks up the three-argument overload first, then the two-argument one, and
                    // returns null if neither exists, so the result works with either signature.
                    return JSPointerDispatcher.class.getMethod("handleMotionEvent", parameterTypes);
                } catch (NoSuchMethodException e) {
                    try {
                        Class[] parameterTypes = new Class[]{MotionEvent.class, EventDispatcher.class};
                        return JSPointerDispatcher.class.getMethod("handleMotionEvent", parameterTypes);
                    } catch (NoSuchMethodException e2) {
                        return null;
                    }
                }
            case 21:
                return u.c_2.a;
            case 22:
                BitmapUtil util = BitmapUtil.INSTANCE;
                // The pool holds at most 12 released objects, and its access is synchronized.
                return new Pools.SynchronizedPool<>(12);
            default:
                // Reached for kind 23 and any other unlisted value, including negatives.
                OkHttpClient client = new OkHttpClient();
                return new x.b(client);
        }
    }

    public ModuleFactory(int kind) {
        this.kind = kind;
    }
}
