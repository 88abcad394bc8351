// Android source of the npm package react-native-orientation-locker 1.7.0 (MIT), copied unchanged
// below this line; React Native's autolinking would compile it into the app.
package org.wonday.orientation;

interface OrientationListeners {
    void start();

    void stop();

    void release();
}
