/*
 * Supplies objects by kind through the Provider interface. Kinds 0 and 1 build new gesture handler
 * root and button view managers, which ModuleFactory kind 0 wraps in view manager specs. Kinds 2
 * to 18 return the results of MainReactPackage static helpers. Every other kind returns
 * DebugCorePackage.c(). Nothing is cached, so each get() call asks again.
 */
package app.factories;

import com.facebook.react.DebugCorePackage;
import com.facebook.react.shell.MainReactPackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerButtonViewManager;
import com.swmansion.gesturehandler.react.RNGestureHandlerRootViewManager;

import javax.inject.Provider;

public final class PackageProvider implements Provider {
    public final int kind;

    @Override
    public final Object get() {
        switch(kind) {
            case 0:
                // A new view manager object is built on every get(), so two calls never share one.
                return new RNGestureHandlerRootViewManager();
            case 1:
                return new RNGestureHandlerButtonViewManager();
            case 2:
                return MainReactPackage.d();
            case 3:
                return MainReactPackage.m();
            case 4:
                return MainReactPackage.q();
            case 5:
                return MainReactPackage.e();
            case 6:
                return MainReactPackage.k();
            case 7:
                return MainReactPackage.n();
            case 8:
                return MainReactPackage.p();
            case 9:
                return MainReactPackage.a();
            case 10:
                return MainReactPackage.h();
            case 11:
                return MainReactPackage.g();
            case 12:
                return MainReactPackage.o();
            case 13:
                return MainReactPackage.b();
            case 14:
                return MainReactPackage.r();
            case 15:
                return MainReactPackage.j();
            case 16:
                return MainReactPackage.c();
            case 17:
                return MainReactPackage.f();
            case 18:
                return MainReactPackage.i();
            // Catches every kind not listed above, not just 19.
            default:
                return DebugCorePackage.c();
        }
    }

    public PackageProvider(int kind) {
        this.kind = kind;
    }
}
