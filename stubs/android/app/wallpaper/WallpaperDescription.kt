// Stand-in for the Android framework: android.app.wallpaper.WallpaperDescription is an API 36 class
// that Robolectric 4.18.1's ShadowWallpaperManager names and android-all 15 lacks. Without a class of
// this name on the test class path, the first touch of WallpaperManager throws NoClassDefFoundError.
package android.app.wallpaper

class WallpaperDescription
