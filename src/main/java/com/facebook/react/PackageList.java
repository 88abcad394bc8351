package com.facebook.react;

import android.app.Application;

import com.clevertap.react.CleverTapPackage;
import com.facebook.react.shell.MainReactPackage;

import org.wonday.orientation.OrientationPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list of linked React Native packages that React Native's Gradle plugin generates from
 * node_modules (autolinking). Its plainest form here: the core package and the packages of the
 * React Native libraries whose Android sources this build compiles (clevertap-react-native and
 * react-native-orientation-locker, which tools/npm-sources.sh fetches from the npm registry).
 */
public class PackageList {
  private final Application application;
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
    this.application = null;
  }

  public PackageList(Application application) {
    this.reactNativeHost = null;
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new CleverTapPackage(),
      new OrientationPackage()
    ));
  }
}
