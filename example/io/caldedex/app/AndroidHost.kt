/*
 * Prepares a Robolectric application so that code checking for TV home support or opening videos
 * finds a device-like environment. Both methods act only through the shadow package manager of the
 * given context, so they must run before the activity under test is built, as StartApp does.
 */
package io.caldedex.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.media.tv.TvContract
import com.android.providers.tv.TvProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parts that an Android TV device plays under Robolectric: its TV provider and a video player. */
object AndroidHost {
    /**
     * Registers the TV provider stand-in and turns the leanback feature on. The launcher's icon of
     * the app, which Robolectric's package manager does not load from the manifest, is given too.
     */
    fun installTvProvider(context: Context) {
        // The drawable is loaded from the icon resource id in applicationInfo, so that id must
        // resolve in the test's resources or getDrawable throws.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(context.applicationInfo.icon))
        val info = ProviderInfo().apply {
            authority = TvContract.AUTHORITY
            name = TvProvider::class.java.name
            packageName = context.packageName
        }
        // The provider is registered with the package manager before it is created, so resolution
        // by TvContract.AUTHORITY finds it.
        shadowOf(context.packageManager).addOrUpdateProvider(info)
        // Code that checks FEATURE_LEANBACK now sees a TV device.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Building and creating the provider with the same info attaches the instance to the
        // authority, so content resolver calls on TvContract URIs reach it.
        Robolectric.buildContentProvider(TvProvider::class.java).create(info)
    }

    /** Installs a player whose activity resolves views of any video type. */
    fun installVideoPlayer(context: Context) {
        val player = ComponentName("org.example.player", "org.example.player.PlayerActivity")
        shadowOf(context.packageManager).addActivityIfNotPresent(player)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            player,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("video/*")
                // A matching intent needs both a video MIME type and one of these four schemes; a
                // video URI without a type, or with another scheme, resolves to no activity.
                listOf("http", "https", "content", "file").forEach(::addDataScheme)
            },
        )
    }
}
